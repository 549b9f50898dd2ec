/*
 * For one transferred file, holds the digest of its content, its upload time, state and size, the
 * paths it is found at, and its key. The setters store each value unchanged, null included.
 */
package org.sytavik.wbpalmstar.plugin.uexim.bean;

/**
 * One uploaded or downloaded file, found again by the MD5 of its content.
 */
public class FileMD5Bean {

	/**
	 * Identifies the file by content, so two copies with the same bytes share this value while
	 * their paths differ.
	 */
	private String fileMD5;
	private long uploadTime;
	/**
	 * This class defines no values for the state; any int is accepted.
	 */
	private int uploadState;
	private String uploadPath;
	private String cachePath;
	private String srcPath;
	private String fileKey;
	private long fileSize;

	public String getFileMD5() {
		return fileMD5;
	}

	public void setFileMD5(String fileMD5) {
		this.fileMD5 = fileMD5;
	}

	public long getUploadTime() {
		return uploadTime;
	}

	public void setUploadTime(long uploadTime) {
		this.uploadTime = uploadTime;
	}

	public int getUploadState() {
		return uploadState;
	}

	public void setUploadState(int uploadState) {
		this.uploadState = uploadState;
	}

	public String getUploadPath() {
		return uploadPath;
	}

	public void setUploadPath(String uploadPath) {
		this.uploadPath = uploadPath;
	}

	public String getCachePath() {
		return cachePath;
	}

	public void setCachePath(String cachePath) {
		this.cachePath = cachePath;
	}

	public String getSrcPath() {
		return srcPath;
	}

	public void setSrcPath(String srcPath) {
		this.srcPath = srcPath;
	}

	public String getFileKey() {
		return fileKey;
	}

	public void setFileKey(String fileKey) {
		this.fileKey = fileKey;
	}

	public long getFileSize() {
		return fileSize;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

}
