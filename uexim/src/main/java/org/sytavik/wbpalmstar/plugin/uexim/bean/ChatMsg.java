/*
 * Carries one chat message as plain fields with getters and setters, plus Android Parcelable
 * support so a message can be written to a Parcel and rebuilt from one. writeToParcel and the
 * Parcel constructor must handle the same fields in the same order, and three status fields are
 * left out of that round trip. Identity rests on msgId alone, through equals and hashCode.
 * getFileLocalPath turns the content field into a path under a folder the caller gives, and
 * returns an empty string for any result that resolves outside that folder.
 */
package org.sytavik.wbpalmstar.plugin.uexim.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.io.IOException;

public class ChatMsg implements Parcelable{
	
	/**
	 * Values stored in type. The codes are not one contiguous range, because TYPE_REVOKED is -1.
	 */
	public static final int TYPE_UNKNOWN = 0;
	public static final int TYPE_TEXT = 1;
	public static final int TYPE_PHOTO = 2;
	public static final int TYPE_VOICE = 3;
	public static final int TYPE_LOCATION = 4;
	public static final int TYPE_BIZ_CARD = 5;
	public static final int TYPE_GIF = 6;
	public static final int TYPE_FILE = 7;
	public static final int TYPE_CHANGEGROUPNAME = 8;
	public static final int TYPE_MAX = 9;
	public static final int TYPE_PIC_TEXT_MIX = 10;
	public static final int TYPE_ELEVEN = 11;
	public static final int TYPE_CUSTOM = 12;
	public static final int TYPE_REVOKED = -1;           // 消息撤回 
	
	/**
	 * These read states reuse 1 and 2, the same numbers as STATE_SENDING and STATE_SENDED below;
	 * the read states go in voiceStatus and the send states in sendState, so a bare number only
	 * has meaning together with its field.
	 */
	public static final int STATE_UNREAD = 1; // 录音未读
	public static final int STATE_READ = 2; // 录音已读
	
	public static final int STATE_SENDING = 1;
	public static final int STATE_SENDED = 2;
	public static final int STATE_SEND_FAIL = 3;
	public static final int STATE_SEND_TO_SERVICE = 4;
	public static final int STATE_SEND_RECEIVED = 5;
	
    /**
     * Values for fileDownloadStatus. That field is not written to a Parcel, so a rebuilt copy
     * starts again at IM_FILE_STATUS_DOWNLOAD_NONE.
     */
    public static final int IM_FILE_STATUS_DOWNLOAD_NONE = 0;
    public static final int IM_FILE_STATUS_DOWNLOAD_DLING = 1;
    public static final int IM_FILE_STATUS_DOWNLOAD_FINISH = 2;
    public static final int IM_FILE_STATUS_DOWNLOAD_FAIL = 3;
    
    /**
     * 消息ID ，每条消息唯一
     */
	private String msgId;
	
	private String fileName;// 文本原始名，文件名不含后缀名
	/**
	 * 消息体，不同类型的Message，Content中包含的信息也不一样
	 */
	private String content;
	
	/**
	 * 消息发送的时间
	 */
	private long createTime;
	
	/**
	 * 当消息类型为地图时，需要该字段来保存经度
	 */
	private double longitude;
	
	/**
	 * 当消息类型为地图时，需要该字段来保存纬度
	 */
	private double latitude;
	
	/**
	 * 当消息类型为语音时，需要该字段来保存时长
	 */
	private int duration;
	
	/**
	 * 消息类型
	 */
	private int type = TYPE_TEXT;
	
	/**
	 * 音频准备状态
	 */
	private int voiceStatus = STATE_READ;

	/**
	 * 是否发出去的消息
	 */
	private boolean isSendMsg;
	
	/**
	 * 消息接收方
	 */
	private String receiver;
	
	/**
	 * 消息状态
	 */
	private int sendState = STATE_SENDING;
	
	/**
	 * 图片、音频的唯一标识
	 */
    private String bizCardUid; 
    
    private String fileKey; 
	
	private int msgStatus;      // 0 成功 1发送 ,默认 0
	
	/**
	 * 消息起源:通讯录、群聊等
	 * 如果为群ID，则是群Id，如果其他情况则为service name
	 */
	private String chatName;
	
	/*是否是原图，默认不是*/
	private boolean isOriginalImage = false;
	

	// 对于音频的下载
    private int fileDownloadStatus = IM_FILE_STATUS_DOWNLOAD_NONE;
    
    /*extra 扩展字段*/
    private String extraInfo = "";
    
    /**
     * The path and URL strings start out empty rather than null, but a null passed to their
     * setters is written and read back as null by the Parcel round trip.
     */
    private String srcPath = "";
    
    private String cachePath = "";
    private String thumbnailPath = "";
    
    /*MD5*/
    private String fileMD5 = "";
    
    /*文件大小*/
    private long fileSize;

    private String uploadUrl = "";
    private String downloadUrl = "";
    
    /*是否延时消息*/
    private boolean isDelayMessage = false;
    
    /**
     * Leaves type as TYPE_TEXT, sendState as STATE_SENDING and voiceStatus as STATE_READ, as the
     * field initialisers set them.
     */
    public ChatMsg () {
	}
	
    /**
     * Reads fields in exactly the order writeToParcel writes them; adding, removing or reordering
     * one on either side without the other shifts every later read onto the wrong data. Booleans
     * travel as ints, where 1 means true and any other value false. voiceStatus, msgStatus and
     * fileDownloadStatus are not read, so they keep their initial values of STATE_READ, 0 and
     * IM_FILE_STATUS_DOWNLOAD_NONE.
     */
    public ChatMsg (Parcel in) {
    	msgId = in.readString();
    	content = in.readString();
    	createTime = in.readLong();
    	longitude = in.readDouble();
    	latitude = in.readDouble();
    	duration = in.readInt();
    	type = in.readInt();
    	isSendMsg = in.readInt() == 1;
    	receiver = in.readString();
    	sendState = in.readInt();
    	bizCardUid = in.readString();
    	fileKey = in.readString();
    	chatName = in.readString();
    	isOriginalImage = in.readInt() == 1;
    	extraInfo = in.readString();
    	// fileName comes after extraInfo here, not where it is declared, because that is its place
    	// in writeToParcel.
    	fileName = in.readString();
    	srcPath = in.readString();
    	cachePath = in.readString();
    	thumbnailPath = in.readString();
    	fileMD5 = in.readString();
    	uploadUrl = in.readString();
    	downloadUrl = in.readString();
    	fileSize = in.readLong();
    	isDelayMessage = in.readInt() == 1;
    }
    
    
	public int getFileDownloadStatus() {
		return fileDownloadStatus;
	}

	public void setFileDownloadStatus(int fileStatus) {
		this.fileDownloadStatus = fileStatus;
	}
    
    public String getFileKey() {
		return fileKey;
	}

	public void setFileKey(String fileKey) {
		this.fileKey = fileKey;
	}
    
	public int getVoiceStatus() {
		return voiceStatus;
	}

	public void setVoiceStatus(int voiceStatus) {
		this.voiceStatus = voiceStatus;
	}
    
	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public void setReceiver(String receiver) {
		this.receiver = receiver;
	}

	public String getReceiver() {
		return receiver;
	}

	public void setSendState(int sendState) {
		this.sendState = sendState;
	}

	public int getSendState() {
		return sendState;
	}

	public String getMsgId() {
		return msgId;
	}

	public void setMsgId(String msgId) {
		this.msgId = msgId;
	}
		

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public long getCreateTime() {
		return createTime;
	}

	public void setCreateTime(long createTime) {
		this.createTime = createTime;
	}

	public double getLongitude() {
		return longitude;
	}
	
	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public int getDuration() {
		return duration;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public boolean isSendMsg() {
		return isSendMsg;
	}

	public void setSendMsg(boolean isSendMsg) {
		this.isSendMsg = isSendMsg;
	}

	public String getBizCardUid() {
		return bizCardUid;
	}
	
	/**
	 * Returns the same bizCardUid field as getBizCardUid; there is no separate URL field.
	 */
	public String getBizCardUrl() {
        return bizCardUid;
    }

	public void setBizCardUid(String bizCardUid) {
		this.bizCardUid = bizCardUid;
	}
	
	/**
	 * True only when receiver is non-null and non-empty; no other field is checked, so a message
	 * with empty content still passes.
	 */
	public boolean isBasicCorrect() {
		if (receiver == null || receiver.length() <= 0) {
			return false;
		}
		return true;
	}

	public int getMsgStatus() {
		return msgStatus;
	}

	public void setMsgStatus(int msgStatus) {
		this.msgStatus = msgStatus;
	}
	
	public String getChatName() {
		return chatName;
	}

	public void setChatName(String chatName) {
		this.chatName = chatName;
	}
	
	public boolean isOriginalImage() {
	    return isOriginalImage;
	}
	
	public void setOriginalImage(boolean isOriginalImage) {
	    this.isOriginalImage = isOriginalImage;
	}
	
	public String getExtraInfo() {
        return extraInfo;
    }

    public void setExtraInfo(String extraInfo) {
        this.extraInfo = extraInfo;
    }

    public boolean isDelayMessage() {
        return isDelayMessage;
    }

    public void setDelayMessage(boolean isDelayMessage) {
        this.isDelayMessage = isDelayMessage;
    }
    
	/**
	 * Android looks up this field by the name CREATOR to rebuild messages from a Parcel;
	 * createFromParcel hands the Parcel to the Parcel constructor.
	 */
	public static final Creator<ChatMsg> CREATOR = new Creator<ChatMsg>() {

		@Override
		public ChatMsg[] newArray(int size) {
			return new ChatMsg[size];
		}
		@Override
		public ChatMsg createFromParcel(Parcel source) {
			return new ChatMsg(source);
		}
	};

	
public String getSrcPath() {
        return srcPath;
    }

    public void setSrcPath(String srcPath) {
        this.srcPath = srcPath;
    }

    public String getCachePath() {
        return cachePath;
    }

    public void setCachePath(String cachePath) {
        this.cachePath = cachePath;
    }

    public String getThumbnailPath() {
        return thumbnailPath;
    }

    public void setThumbnailPath(String thumbnailPath) {
        this.thumbnailPath = thumbnailPath;
    }

	public String getFileMD5() {
        return fileMD5;
    }

    public void setFileMD5(String fileMD5) {
        this.fileMD5 = fileMD5;
    }
	
	public String getUploadUrl() {
        return uploadUrl;
    }
	
	public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }
	
	public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setUploadUrl(String uploadUrl) {
        this.uploadUrl = uploadUrl;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    /**
     * Returns 0 because the parcel holds no file descriptors.
     */
    @Override
	public int describeContents() {
		return 0;
	}

	/**
	 * writeString accepts null, and the constructor's readString gives that null back, so null
	 * fields survive the round trip as null.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(msgId);
		dest.writeString(content);
		dest.writeLong(createTime);
		dest.writeDouble(longitude);
		dest.writeDouble(latitude);
		dest.writeInt(duration);
		dest.writeInt(type);
		dest.writeInt(isSendMsg ? 1 : 0);
		dest.writeString(receiver);
		dest.writeInt(sendState);
		dest.writeString(bizCardUid);
		dest.writeString(fileKey);
		dest.writeString(chatName);
		dest.writeInt(isOriginalImage ? 1:0);
		dest.writeString(extraInfo);
		dest.writeString(fileName);
		dest.writeString(srcPath);
		dest.writeString(cachePath);
		dest.writeString(thumbnailPath);
		dest.writeString(fileMD5);
		dest.writeString(uploadUrl);
		dest.writeString(downloadUrl);
		dest.writeLong(fileSize);
		dest.writeInt(isDelayMessage ? 1 : 0);
	}
	   /**
	    * Hashes msgId when one is set; without one it falls back to identity hashing, which agrees
	    * with equals, where a message without an id is equal only to itself.
	    */
	   @Override
	    public int hashCode() {
	        return null == msgId ? super.hashCode() : msgId.hashCode();
	    }

	    /**
	     * Two messages with the same msgId are equal whatever their other fields hold, so a set
	     * keeps only one of them. Example: msgId a with content x equals msgId a with content y,
	     * while two messages whose msgId is null are equal only when they are the same object.
	     */
	    @Override
	    public boolean equals(Object o) {
	        if (this == o) {
	            return true;
	        } else if (!(o instanceof ChatMsg)) {
	            return false;
	        } else {
	            ChatMsg other = (ChatMsg) o;
	            return msgId != null && msgId.equals(other.msgId);
	        }
	    }
	    
	    /**
	     * Shows only receiver and content; a null in either prints as null.
	     */
	    @Override
	    public String toString() {
	        return "MSG-->  receiver:" + receiver + "  content:" + content;
	    }
	    
	    /**
	     * 获取文件本地路径
	     * 
	     * @param uexIMFilesPath 路径
	     * @return 文件full路径
	     */

	    public String getFileLocalPath(String uexIMFilesPath) {
	        // Only photo, voice, file and location types get a path, built as folder plus
	        // separator plus content; text, biz card, GIF and every other type leave it empty.
	        // Example: folder /data/im and content a.jpg give /data/im/a.jpg. A null content turns
	        // into the text null inside the path.
	        String localPath = "";
	        switch (type) {
	            case ChatMsg.TYPE_TEXT:
	                break;
	            case ChatMsg.TYPE_PHOTO:
	                localPath = uexIMFilesPath + File.separatorChar + content;
	                break;
	            case ChatMsg.TYPE_VOICE:
	                localPath = uexIMFilesPath + File.separatorChar + content;
	                break;
	            case ChatMsg.TYPE_FILE:
	                localPath = uexIMFilesPath + File.separatorChar + content;
	                break;
	            case ChatMsg.TYPE_BIZ_CARD:
	                
	                break;
	            case ChatMsg.TYPE_GIF:
	                
	                break;
	            case ChatMsg.TYPE_LOCATION:
	                localPath = uexIMFilesPath + File.separatorChar + content;
	                break;
	        }
	        // The containment check turns away content that climbs out of the folder: content ../b
	        // resolves to /data/b, which does not start with /data/im/, so the method returns an
	        // empty string. An empty content also fails, because /data/im lacks the trailing
	        // separator.
	        if (localPath.length() > 0 && !isInsideFolder(uexIMFilesPath, localPath)) {
	            return "";
	        }
	        return localPath;
	    }

	    /**
	     * Compares canonical paths, which resolve .. segments and symbolic links first; any
	     * IOException counts as outside the folder.
	     */
	    private static boolean isInsideFolder(String folder, String path) {
	        try {
	            String base = new File(folder + File.separatorChar).getCanonicalPath();
	            String target = new File(path).getCanonicalPath();
	            // getCanonicalPath drops a trailing separator, so one is added back; without it a
	            // sibling such as /data/im2/x would pass the prefix test against /data/im.
	            if (!base.endsWith(File.separator)) {
	                base += File.separator;
	            }
	            return target.startsWith(base);
	        } catch (IOException e) {
	            return false;
	        }
	    }
}
