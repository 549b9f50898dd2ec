/*
 * Uploads a chat message's cached file to the message's upload URL as a multipart/form-data POST,
 * then stores the server-assigned file path on the message. The constructor registers the message
 * id with its MD5 in the static UploadWorkTask map, and workFinish and workError both remove it,
 * so the map holds only uploads still running. doInBackground writes the file part first and
 * streams it in 4 KB chunks, while uploadPercentage throttles progress reports. It then appends
 * the text fields through writeStringParams and the closing boundary before reading the JSON
 * reply.
 */
package org.sytavik.wbpalmstar.plugin.uexim.worker;

import android.content.Context;
import android.webkit.URLUtil;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.sytavik.wbpalmstar.plugin.uexim.Constant.ErrorCode;
import org.sytavik.wbpalmstar.plugin.uexim.IMConfig;
import org.sytavik.wbpalmstar.plugin.uexim.IMUtility;
import org.sytavik.wbpalmstar.plugin.uexim.bean.ChatMsg;
import org.sytavik.wbpalmstar.plugin.uexim.bean.ChaterInfo;
import org.sytavik.wbpalmstar.plugin.uexim.bean.GroupMsg;
import org.sytavik.wbpalmstar.plugin.uexim.dao.ChaterInfoDao;
import org.sytavik.wbpalmstar.plugin.uexim.util.CloseUtils;
import org.sytavik.wbpalmstar.plugin.uexim.util.HttpUtils;
import org.sytavik.wbpalmstar.plugin.uexim.util.InputStreamUtils;
import org.sytavik.wbpalmstar.plugin.uexim.util.LogUtils;
import org.sytavik.wbpalmstar.widgetone.dataservice.WWidgetData;

public class UploaderWorker extends BaseWorker {

    private final static String TAG = "uexIM_" + UploaderWorker.class.getName();
    private static final String CHARSET = "utf-8";
    private static final String PREFIX = "--";
    private static final String LINE_END = "\r\n";
    private static final String INPUT_NAME_DEFAULT = "filename";
    /**
     * Five minutes in milliseconds, used for both the connect and the read timeout.
     */
    private static final int TIME_OUT = 5 * 60 * 1000;
    private static final String KEY_APP_VERIFY = "appverify";
    /**
     * Shared by all instances and threads, hence the concurrent map. Keys are message ids; values
     * are the MD5 at construction time.
     */
    public static final Map<String, String> UploadWorkTask = new ConcurrentHashMap<String, String>();

    private Context mContext;
    private WWidgetData curWData;

    public UploaderWorker(Context context, ChatMsg msg, WWidgetData curWData) {
        super(msg);
        this.curWData = curWData;
        mContext = context.getApplicationContext();
        UploadWorkTask.put(msg.getMsgId(), msg.getFileMD5());
    }

    public static Map<String, String> getUploadWorkTask() {
        return UploadWorkTask;
    }

    @Override
    protected boolean doInBackground() {
        InputStream is = null;
        DataOutputStream dos = null;
        HttpURLConnection conn = null;
        File uploadFile;
        String errorMsg;
        try {
            uploadFile = new File(msg.getCachePath());
            // The file must already exist at the cache path; a directory or a missing file fails
            // at once, with the path as the message.
            if (!uploadFile.exists() || !uploadFile.isFile()) {
                workError(ErrorCode.ERROR_CODE_FILE_NOT_FOUND, msg.getCachePath());
                return false;
            }
            String inputName = INPUT_NAME_DEFAULT;
            // A random UUID as the boundary makes it very unlikely that the delimiter appears
            // inside the file bytes.
            String boundary = UUID.randomUUID().toString();
            String CONTENT_TYPE = "multipart/form-data";
            String uploadUrl = msg.getUploadUrl();
            // Certificate setup runs only for HTTPS URLs, and before the connection is created.
            if (URLUtil.isHttpsUrl(uploadUrl)) {
                HttpUtils.initHttpCertificateStatus(mContext, curWData.m_appId);
            }
            conn = HttpUtils.getHttpURLConnection(mContext, uploadUrl);
            String cookie = HttpUtils.getCookie(uploadUrl);
            if (cookie != null) {
                conn.setRequestProperty("Cookie", cookie);
            }
            long verifyTime = System.currentTimeMillis();
            // The verify value is computed from the widget data and the current time, so each
            // upload gets a fresh one.
            String verifyValue = HttpUtils.getAppVerifyValue(curWData, verifyTime);
            conn.setRequestProperty(KEY_APP_VERIFY, verifyValue);
            conn.setRequestProperty("x-mas-app-id", curWData.m_appId);
            conn.setReadTimeout(TIME_OUT);
            conn.setConnectTimeout(TIME_OUT);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            // Chunked mode sends the body without a known total length, so the file is never held
            // in memory as a whole.
            conn.setChunkedStreamingMode(4096);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Charset", CHARSET);
            conn.setRequestProperty("connection", "keep-alive");
            conn.setRequestProperty("Content-Type", CONTENT_TYPE + ";boundary=" + boundary);
            dos = new DataOutputStream(conn.getOutputStream());
            StringBuffer sb = new StringBuffer();
            sb.append(PREFIX).append(boundary).append(LINE_END);
            sb.append("Content-Disposition: form-data; name=\"" + inputName + "\"; filename=\""
                    + uploadFile.getName() + "\"" + LINE_END);
            sb.append("Content-Type: application/octet-stream; charset=" + CHARSET + LINE_END);
            sb.append(LINE_END);
            dos.write(sb.toString().getBytes());
            is = new FileInputStream(uploadFile);
            byte[] buffer = new byte[4096];
            int upload = 0;
            // available() before any read serves as the progress total. An empty file never enters
            // the loop, so no progress is computed.
            int fileSize = is.available();
            int len = 0;
            try {
                while ((len = is.read(buffer)) != -1) {
                    dos.write(buffer, 0, len);
                    upload += len;
                    uploadPercentage(fileSize, upload);
                }
            } catch (OutOfMemoryError error) {
                workError(ErrorCode.ERROR_CODE_FILE_UPLOAD_FAIL, error.getMessage());
                error.printStackTrace();
                return false;
            }
            // CRLF ends the file part before the text fields begin.
            dos.write(LINE_END.getBytes());
            ChaterInfoDao chaterInfoDao = new ChaterInfoDao(mContext
                    .getApplicationContext());
            ChaterInfo chaterInfo = chaterInfoDao.getChaterInfo();
            // With no stored chatter info, CurrentUser is sent as an empty string.
            String userId = "";
            if (chaterInfo != null) {
                userId = chaterInfo.getImid();
            }
            writeStringParams("appidandkey", IMConfig.SERVER_NAME, boundary,
                    dos);
            writeStringParams("appId", curWData.m_appId, boundary, dos);
            writeStringParams("softToken",
                    IMUtility.getSoftToken(mContext), boundary, dos);
            writeStringParams("tenantID", IMConfig.IM_TENANT_ID,
                    boundary, dos);
            writeStringParams("token", IMUtility.getAccessTokenByAppId(mContext, curWData.m_appId), boundary,
                    dos);
            writeStringParams("CurrentUser", userId, boundary, dos);
            writeStringParams("ContactsUser", msg.getReceiver(), boundary, dos);
            // isgroup depends on the message's runtime class, not on a field.
            writeStringParams("isgroup", msg instanceof GroupMsg ? "true" : "false", boundary, dos);
            writeStringParams("Screenshot", msg.getType() == 2 ? "true" : "false", boundary, dos);

            // The closing delimiter is two dashes, the boundary, two dashes and CRLF, which ends
            // the multipart body.
            byte[] endData = (PREFIX + boundary + PREFIX + LINE_END).getBytes();
            dos.write(endData);
            // getResponseCode completes sending the body and waits for the server's reply.
            int res = conn.getResponseCode();
            LogUtils.i(TAG, "result res ===> " + res + " url: " + uploadUrl);
            String result = null;
            if (res == 200) {
                result = InputStreamUtils.InputStreamTOString(conn.getInputStream(), "UTF-8");
                JSONObject re = new JSONObject(result);
                // Success needs both HTTP 200 and status "success". The first entry of
                // msg.filelist supplies filepath, which becomes the file key. A missing key throws
                // JSONException, which is handled below as an upload failure.
                if ("success".equals(re.optString("status"))) {
                    LogUtils.i(TAG, "success !!! " + uploadUrl);
                    JSONObject mObj = re.getJSONObject("msg");
                    JSONArray array = mObj.getJSONArray("filelist");
                    JSONObject fileItem = array.getJSONObject(0);
                    String serviceKey = fileItem.getString("filepath");
                    msg.setFileKey(serviceKey);
                    return true;
                }
            }
            // For a 200 reply without success, result already holds the body and becomes the error
            // message. Otherwise any available body is read.
            if (result == null && conn.getInputStream().available() > 0) {
                result = InputStreamUtils.InputStreamTOString(conn.getInputStream(), "UTF-8");
            }
            errorMsg = result;
            workError(ErrorCode.ERROR_CODE_FILE_UPLOAD_FAIL, result);
            LogUtils.o("result res ===> " + res + " url : " + uploadUrl + " errorMsg : " + errorMsg);
            is.close();
            dos.flush();
            dos.close();
        } catch (MalformedURLException e) {
            workError(ErrorCode.ERROR_CODE_FILE_UPLOAD_FAIL, e.getMessage());
            e.printStackTrace();
        } catch (Exception e) {
            workError(ErrorCode.ERROR_CODE_FILE_UPLOAD_FAIL, e.getMessage());
            e.printStackTrace();
        } catch (Error e) {
            workError(ErrorCode.ERROR_CODE_FILE_UPLOAD_FAIL, e.getMessage());
            e.printStackTrace();
        } finally {
            // These closes also run after the success return and on every failure path.
            CloseUtils.close(is);
            CloseUtils.close(dos);
            if (conn != null) {
                conn.disconnect();
            }
        }
        return false;
    }

    /**
     * Time of the last sent progress report for this worker, used to throttle uploadPercentage.
     */
    private long lastPercentageTime = 0;

    /**
     * Overflow example: a total of 30,000,000 makes total*100 wrap below zero, so 15,000,000
     * uploaded gives 15,000,000 / 300,000 = 50. Reports are sent at most once per second, and
     * since lastPercentageTime starts at 0 the first call always reports.
     */
    private void uploadPercentage(int total, int numIndex) {
        int percentageInteger = -1;
        // total * 100 溢出时先缩小除数
        if (total * 100 < 0) {
            percentageInteger = numIndex / (total / 100);
        } else {
            // Long arithmetic keeps numIndex*100 from overflowing; for example, 1,024,000 of
            // 4,096,000 bytes gives 25.
            percentageInteger = (int) (numIndex * 100L / total);
        }
        long currentTime = System.currentTimeMillis();
        // Progress computed within a second of the last report is dropped, and this includes the
        // final chunk.
        if (currentTime - lastPercentageTime >= 1000) {
            lastPercentageTime = currentTime;
            super.workPercentage(total, percentageInteger);
        }
    }

    @Override
    protected void workFinish() {
        // Removing the entry on both finish and error limits the map to uploads still running.
        UploadWorkTask.remove(msg.getMsgId());
        super.workFinish();
    }

    @Override
    protected void workError(int errorCode, String errorMsg) {
        UploadWorkTask.remove(msg.getMsgId());
        super.workError(errorCode, errorMsg);
    }

    private void writeStringParams(String paramName, String paramValue,
                                   String boundary, DataOutputStream ds) throws Exception {
        // Each field is a boundary line, a disposition header, a blank line, then the value and
        // CRLF. writeBytes emits one byte per char.
        ds.writeBytes(PREFIX + boundary + LINE_END);
        ds.writeBytes("Content-Disposition: form-data; name=\"" + paramName
                + "\"\r\n");
        ds.writeBytes(LINE_END);
        ds.writeBytes(paramValue + LINE_END);
    }

}
