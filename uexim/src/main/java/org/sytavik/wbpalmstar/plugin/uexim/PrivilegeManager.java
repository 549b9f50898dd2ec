/*
 * Keeps the server-sent privilege and setting flags in a single shared instance. The raw message
 * is stored as a string in the "xmpp_privilege_info" preferences. The constructor reads that
 * string and parses it with combineMessageJson into fields that start with permissive defaults:
 * true, -1, null, and the file size limit switched off. savePrivilegeMessage only stores a new
 * string, so combineMessageJson must be called to apply it. The setters change only the in-memory
 * values. isEnableLogin and isLimitFileSize combine several fields into one answer.
 */
package org.sytavik.wbpalmstar.plugin.uexim;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

public class PrivilegeManager {
    private static final String TAG = "uexIM_PrivilegeMagager";

    /**
     * Created on the first getInstance call; later calls return it and ignore their context.
     */
    private static PrivilegeManager mInstance;
    /**
     * Opened from the application context, so the singleton does not hold on to the caller's
     * context.
     */
    private SharedPreferences sp = null;

    private static final String SP_PRIVILEGE_INFO_NAME = "xmpp_privilege_info";
    private static final String SP_KEY_PRIVILEGE_MESSAGE = "PrivilegeMessage";

    private boolean enableNotice = true;
    private boolean enableUpdatePwd = true;
    private boolean enableSaveMessage = true;
    private boolean enableHyperlink = true;
    private boolean enableOffLine = true;
    private boolean enableAutomaticLeave = true;
    /**
     * Stays -1 unless client.automaticLeave supplies a duration.
     */
    private int duration = -1;
    private boolean moreEquipmentOnline = true;
    private boolean enablePush = true;
    private boolean enableFileSizeLimit = false;
    /**
     * Held in bytes. A limitSize of 5 gives 5 * 1024 * 1024 = 5242880. A missing limitSize gives
     * -1 * 1048576 = -1048576, which isLimitFileSize treats as no limit because it is not
     * positive.
     */
    private long limitSize = -1;
    private boolean enableEditUser = true;
    private boolean enableAcceptFile = true;
    private boolean enableSendFile = true;
    private boolean enableAcceptVoice = true;
    private boolean enableSendVoice = true;
    private boolean enableAcceptVideo = true;
    private boolean enableSendVideo = true;
    /**
     * Taken from accessPrivilege.groupIds; null when that key is absent or is not an array.
     */
    private JSONArray groups = null;
    private boolean enableLogin = true;
    /**
     * Holds strings that isEnableLogin compares with IMConfig.SERVER_IP.
     */
    private JSONArray ipRange = null;

    private PrivilegeManager(Context cxt) {
        sp = cxt.getApplicationContext().getSharedPreferences(
                SP_PRIVILEGE_INFO_NAME, Context.MODE_PRIVATE);

        // When nothing has been saved, the message is null; parsing then throws inside
        // combineMessageJson and is caught, so every field keeps its default.
        String msg = getPrivilegeMessage();
        combineMessageJson(msg);
    }

    public static PrivilegeManager getInstance(Context cxt) {
        if (mInstance == null) {
            mInstance = new PrivilegeManager(cxt);
        }
        return mInstance;
    }

    /**
     * 保存服务器返回的消息
     */
    public boolean savePrivilegeMessage(String privilegeMessage) {
        // Returns false if the write fails. The parsed fields are not updated until
        // combineMessageJson is called with the new text.
        return sp.edit().putString(SP_KEY_PRIVILEGE_MESSAGE, privilegeMessage)
                .commit();
    }

    /**
     * 获取对应的服务器信息或者null
     */
    public String getPrivilegeMessage() {
        // Returns null when no message has been saved yet.
        return sp.getString(SP_KEY_PRIVILEGE_MESSAGE, null);
    }

    public boolean isEnableNotice() {
        return enableNotice;
    }

    public void setEnableNotice(boolean enableNotice) {
        this.enableNotice = enableNotice;
    }

    public boolean isEnableUpdatePwd() {
        return enableUpdatePwd;
    }

    public void setEnableUpdatePwd(boolean enableUpdatePwd) {
        this.enableUpdatePwd = enableUpdatePwd;
    }

    public boolean isEnableSaveMessage() {
        return enableSaveMessage;
    }

    public void setEnableSaveMessage(boolean enableSaveMessage) {
        this.enableSaveMessage = enableSaveMessage;
    }

    public boolean isEnableHyperlink() {
        return enableHyperlink;
    }

    public void setEnableHyperlink(boolean enableHyperlink) {
        this.enableHyperlink = enableHyperlink;
    }

    public boolean isEnableOffLine() {
        return enableOffLine;
    }

    public void setEnableOffLine(boolean enableOffLine) {
        this.enableOffLine = enableOffLine;
    }

    public boolean isEnableAutomaticLeave() {
        return enableAutomaticLeave;
    }

    public void setEnableAutomaticLeave(boolean enableAutomaticLeave) {
        this.enableAutomaticLeave = enableAutomaticLeave;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public boolean isMoreEquipmentOnline() {
        return moreEquipmentOnline;
    }

    public void setMoreEquipmentOnline(boolean moreEquipmentOnline) {
        this.moreEquipmentOnline = moreEquipmentOnline;
    }

    public boolean isEnablePush() {
        return enablePush;
    }

    public void setEnablePush(boolean enablePush) {
        this.enablePush = enablePush;
    }

    public boolean isEnableFileSizeLimit() {
        return enableFileSizeLimit;
    }

    public void setEnableFileSizeLimit(boolean enableFileSizeLimit) {
        this.enableFileSizeLimit = enableFileSizeLimit;
    }

    public long getLimitSize() {
        return limitSize;
    }

    public void setLimitSize(long limitSize) {
        this.limitSize = limitSize;
    }

    public boolean isEnableEditUser() {
        return enableEditUser;
    }

    public void setEnableEditUser(boolean enableEditUser) {
        this.enableEditUser = enableEditUser;
    }

    public boolean isEnableAcceptFile() {
        return enableAcceptFile;
    }

    public void setEnableAcceptFile(boolean enableAcceptFile) {
        this.enableAcceptFile = enableAcceptFile;
    }

    public boolean isEnableSendFile() {
        return enableSendFile;
    }

    public void setEnableSendFile(boolean enableSendFile) {
        this.enableSendFile = enableSendFile;
    }

    public boolean isEnableAcceptVoice() {
        return enableAcceptVoice;
    }

    public void setEnableAcceptVoice(boolean enableAcceptVoice) {
        this.enableAcceptVoice = enableAcceptVoice;
    }

    public boolean isEnableSendVoice() {
        return enableSendVoice;
    }

    public void setEnableSendVoice(boolean enableSendVoice) {
        this.enableSendVoice = enableSendVoice;
    }

    public boolean isEnableAcceptVideo() {
        return enableAcceptVideo;
    }

    public void setEnableAcceptVideo(boolean enableAcceptVideo) {
        this.enableAcceptVideo = enableAcceptVideo;
    }

    public boolean isEnableSendVideo() {
        return enableSendVideo;
    }

    public void setEnableSendVideo(boolean enableSendVideo) {
        this.enableSendVideo = enableSendVideo;
    }

    public JSONArray getGroups() {
        return groups;
    }

    public void setGroups(JSONArray groups) {
        this.groups = groups;
    }

    public boolean isEnableLogin() {
        // When the flag is on, the IP list is not consulted at all.
        if (enableLogin) {
            return enableLogin;
        }
        // Login is still allowed when the configured server IP is in the allowed range
        boolean hasEnableIPLogin = false;
        try {
            if (ipRange != null) {
                int length = ipRange.length();
                for (int i = 0; i < length; i++) {
                    String ip = ipRange.getString(i);
                    // An entry must equal the server IP string exactly; no range or prefix
                    // matching is done.
                    if(ip.equals(IMConfig.SERVER_IP)){
                        hasEnableIPLogin = true;
                        break;
                    }
                }
            }
        } catch (Exception e) {
            // A failure while reading the array ends the search and keeps whatever match was found
            // before it.
            e.printStackTrace();
        }
        // Reached only with enableLogin false, so the result is just whether the server IP was
        // listed.
        return enableLogin || hasEnableIPLogin;
    }

    public void setEnableLogin(boolean enableLogin) {
        this.enableLogin = enableLogin;
    }

    public JSONArray getIpRange() {
        return ipRange;
    }

    public void setIpRange(JSONArray ipRange) {
        this.ipRange = ipRange;
    }

    /**
     * Parses a privilege message and overwrites the fields it finds. An absent optional object
     * (baseSetting, automaticLeave, basePrivilege, fileSizeLimit, accessPrivilege, loginPrivilege)
     * leaves its fields untouched. A missing key inside a present object resets that field to its
     * default. Every step runs inside one try, so a failure ends parsing and keeps all fields
     * assigned before it.
     */
    public void combineMessageJson(String message) {
        try {
            JSONObject msg = new JSONObject(message);

            JSONObject baseSetting = msg.optJSONObject("baseSetting");
            if (baseSetting != null) {
                // Once baseSetting is present, server, client and thirdPart are read with
                // getJSONObject, so a missing one throws and ends parsing. For example, a
                // baseSetting without client keeps the new enableNotice but never reaches
                // priviSetting.
                JSONObject server = baseSetting.getJSONObject("server");
                if (server != null) {
                    enableNotice = server.optBoolean("enableNotice", true);
                    enableUpdatePwd = server
                            .optBoolean("enableUpdatePwd", true);
                }

                JSONObject client = baseSetting.getJSONObject("client");
                if (client != null) {
                    enableSaveMessage = client.optBoolean("enableSaveMessage",
                            true);
                    enableHyperlink = client
                            .optBoolean("enableHyperlink", true);
                    enableOffLine = client.optBoolean("enableOffLine", true);
                }

                // automaticLeave is nested inside client, and moreEquipmentOnline below is read
                // from client as well.
                JSONObject automaticLeave = client
                        .optJSONObject("automaticLeave");
                if (automaticLeave != null) {
                    enableAutomaticLeave = automaticLeave.optBoolean(
                            "enableAutomaticLeave", true);
                    duration = automaticLeave.optInt("duration", -1);
                }

                moreEquipmentOnline = client.optBoolean("moreEquipmentOnline",
                        true);

                JSONObject thirdPart = baseSetting.getJSONObject("thirdPart");
                if (thirdPart != null) {
                    enablePush = thirdPart.optBoolean("enablePush", true);
                }
            }

            // priviSetting is required: a message without it throws here, after the baseSetting
            // values have already been applied.
            JSONObject priviSetting = msg.getJSONObject("priviSetting");
            if (priviSetting != null) {
                JSONObject basePrivilege = priviSetting
                        .optJSONObject("basePrivilege");
                if (basePrivilege != null) {
                    JSONObject fileSizeLimit = basePrivilege
                            .optJSONObject("fileSizeLimit");
                    if (fileSizeLimit != null) {
                        enableFileSizeLimit = fileSizeLimit.optBoolean(
                                "enableLimit", false);
                        // limitSize is given in MB
                        limitSize = fileSizeLimit.optInt("limitSize", -1) * 1024L * 1024;
                    }

                    enableEditUser = basePrivilege.optBoolean("enableEditUser",
                            true);
                    enableAcceptFile = basePrivilege.optBoolean(
                            "enableAcceptFile", true);
                    enableSendFile = basePrivilege.optBoolean("enableSendFile",
                            true);
                    // The key is read as spelled here, "enableAcceptVioce"; a message using any
                    // other spelling yields true.
                    enableAcceptVoice = basePrivilege.optBoolean(
                            "enableAcceptVioce", true);
                    enableSendVoice = basePrivilege.optBoolean(
                            "enableSendVoice", true);
                    enableAcceptVideo = basePrivilege.optBoolean(
                            "enableAcceptVideo", true);
                    enableSendVideo = basePrivilege.optBoolean(
                            "enableSendVideo", true);
                }

                JSONObject accessPrivilege = priviSetting
                        .optJSONObject("accessPrivilege");
                if (accessPrivilege != null) {
                    // Replaced even when groupIds is missing, which sets groups back to null.
                    groups = accessPrivilege.optJSONArray("groupIds");
                }

                JSONObject loginPrivilege = priviSetting
                        .optJSONObject("loginPrivilege");
                if (loginPrivilege != null) {
                    enableLogin = loginPrivilege.optBoolean("enableLogin", true);
                    // Becomes null when ipRange is absent, leaving isEnableLogin with no addresses
                    // to match.
                    ipRange = loginPrivilege.optJSONArray("ipRange");
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Example with the limit enabled and set to 5 MB (5242880 bytes): a 6000000-byte file returns
     * true and a 5242880-byte file returns false. With the limit disabled or a limitSize of zero
     * or less, every file returns false.
     */
    public boolean isLimitFileSize(long fileSize) {
        return isEnableFileSizeLimit() && (limitSize > 0) && fileSize > limitSize;
    }
}
