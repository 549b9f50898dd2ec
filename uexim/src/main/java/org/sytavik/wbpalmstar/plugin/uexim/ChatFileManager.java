/*
 * Resolves the chat cache folder on external storage, tries to create it along with a thumbnail
 * subfolder and a .nomedia marker, and hands out File paths inside it for photos, thumbnails,
 * voice clips, location images and business-card images. Every getter and create* method first
 * calls ensureFolder, which rebuilds chatFolder only when it is null or no longer on disk, so a
 * deleted folder comes back on next use. The base directory is the static CHAT_CACHEDIR_PATH when
 * it is non-empty, otherwise the app's external cache directory. The create* methods only build
 * paths; they write no file data.
 */
package org.sytavik.wbpalmstar.plugin.uexim;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.util.UUID;

import org.sytavik.wbpalmstar.plugin.uexim.util.LogUtils;

public class ChatFileManager {

	private static ChatFileManager fileManager;

	private File chatFolder;

	/**
	 * Static, so every folder rebuild reads the current value; empty selects the system cache
	 * directory.
	 */
	public static String CHAT_CACHEDIR_PATH = "";// 存放图片路径

	public final static String CHAT_FOLDER = "chat";
	public final static String CHAT_NO_MEDIA = ".nomedia";
	public final static String PIC_THUMBNAIL = "ThumbnailPic";
	public final static String PHOTO_SUFFIX = ".png";
	public final static String VOICE_SUFFIX = ".amr";
	public final static String JPG_SUFFIX = ".jpg";

	private Context context;

	private ChatFileManager(Context context) {
		this.context = context.getApplicationContext();
		ensureFolder();
	}

	/**
	 * The first caller's context is kept; later calls return that instance whatever context they
	 * pass.
	 */
	public static ChatFileManager getInstance(Context context) {
		if (fileManager == null) {
			fileManager = new ChatFileManager(context);
		}
		return fileManager;
	}
	
	/**
	 * 设置缓存路径
	 * @param imgCacheDirPath 图片存放路径.绝对路径.未指定则使用默认路径
	 */
	public void setCacheDirPath(String imgCacheDirPath){
		CHAT_CACHEDIR_PATH = imgCacheDirPath;
		// Clearing chatFolder is required because ensureFolder does nothing while the old folder
		// still exists, so the new path would otherwise be ignored.
		chatFolder = null;
		ensureFolder();
	}
	
	public void reSet(){
		// Forces a fresh resolution of the base directory even when the current folder exists.
		chatFolder = null;
		ensureFolder();
	}

	/**
	 * 确保聊天缓存文件夹、缩略图文件夹及.nomedia文件存在
	 */
	@SuppressLint("NewApi")
	private void ensureFolder() {
		if (chatFolder == null || !chatFolder.exists()) {
			File extCacheDir = null;
			boolean isDefaultPath = TextUtils.isEmpty(CHAT_CACHEDIR_PATH);
			if (!isDefaultPath) {//使用自定义路径
				try {
					extCacheDir = new File(CHAT_CACHEDIR_PATH);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			//没有自定义路径则使用操作系统缓存路径
			if(extCacheDir == null){
				extCacheDir = getExternalCacheDir(context);
			}
			if (extCacheDir != null) {
				try {
					chatFolder = new File(extCacheDir, CHAT_FOLDER);
					if (!chatFolder.exists() && !chatFolder.mkdirs()) {
						// A custom path that can't be made falls back to context.getExternalCacheDir().
						if(!isDefaultPath){
							extCacheDir = context.getExternalCacheDir();
							chatFolder = new File(extCacheDir, CHAT_FOLDER);
							if(!chatFolder.mkdirs()){
								LogUtils.o("缓存路径创建失败: mkdirs fail");
							}
						}
					} 
					// Runs whichever branch set chatFolder, even when mkdirs failed for the
					// default path; any exception here is printed and chatFolder stays set.
					File thumbnailFolder = new File(chatFolder, PIC_THUMBNAIL);
					thumbnailFolder.mkdirs();
					
					File noMediaFile = new File(chatFolder,CHAT_NO_MEDIA);
					if(!noMediaFile.exists()){
						noMediaFile.createNewFile();//.nomedia文件，阻止多媒体软件扫描该文件夹下的图片
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				LogUtils.o("缓存路径创建失败: getExternalCacheDir() == null");
			}
		}
	}

	private static File getExternalCacheDir(Context context) {
		// On API 8 and above the platform's getExternalCacheDir is used; when it returns null, or
		// on older APIs, the path is built by hand as <external storage>/Android/data/<package
		// name>/cache/.
		if (Build.VERSION.SDK_INT >= 8) {
			File cacheFile = context.getExternalCacheDir();
			if(cacheFile != null){
				return cacheFile;
			}
		}
		final String cacheDir = "/Android/data/" + context.getPackageName()
				+ "/cache/";
		File cacheFile = new File(Environment.getExternalStorageDirectory().getPath() + cacheDir);
		return cacheFile;
	}

	public File getChatFolder() {
		ensureFolder();
		return chatFolder;
	}

	public String getChatPath() {
		ensureFolder();
		return chatFolder.getAbsolutePath();
	}
	public String getChatThumbnailPicPath() {
		ensureFolder();
		// Only a string is built, so unlike createThumbnailPicFile this does not recreate a
		// missing thumbnail folder.
		return chatFolder.getAbsolutePath()+ File.separator + PIC_THUMBNAIL;
	}

	public File createSpecificateFile(String name) {
		ensureFolder();
		File photoFile = new File(chatFolder, name);
		return photoFile;
	}

	public File createRandomPhotoFile() {
		ensureFolder();
		File photoFile = new File(chatFolder, getUUString() + PHOTO_SUFFIX);
		
		return photoFile;
	}
	public File createThumbnailPicFile(String fileName) {
		ensureFolder();
		File thumbnailFolder = new File(chatFolder, PIC_THUMBNAIL);
		if(!thumbnailFolder.exists()){
			thumbnailFolder.mkdirs();
		}
		File photoFile = new File(thumbnailFolder, fileName);
		return photoFile;
	}

	public File createRandomVoiceFile(int duration) {
		ensureFolder();
		StringBuffer sb = new StringBuffer(getUUString());
		// A duration of 5 gives "<id>(5).amr", where <id> comes from getUUString.
		sb.append("(").append(duration).append(")").append(VOICE_SUFFIX);
		File voiceFile = new File(chatFolder, sb.toString());
		return voiceFile;
	}

	public File createRandomLocationFile(double longitude, double latitude) {
		ensureFolder();
		StringBuffer sb = new StringBuffer(getUUString());
		// The doubles use their default text form, so longitude 116.4 and latitude 39.9 give
		// "<id>(116.4,39.9).png".
		sb.append("(").append(longitude).append(",").append(latitude)
				.append(")").append(PHOTO_SUFFIX);
		File locationFile = new File(chatFolder, sb.toString());
		return locationFile;
	}

	public File createRandomBizCardFile(String bizcardName) {
		ensureFolder();
		StringBuffer sb = new StringBuffer(getUUString());
		sb.append("(").append(bizcardName).append(")").append(PHOTO_SUFFIX);
		File cardFile = new File(chatFolder, sb.toString());
		return cardFile;
	}

	public String getUUString() {
		// Hashes a fresh random UUID string with IMUtility.getMD5Code, so each create* call gets a
		// new base name.
		return IMUtility.getMD5Code(UUID.randomUUID().toString());
	}

}
