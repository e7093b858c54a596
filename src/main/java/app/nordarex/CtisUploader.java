/*
 * Uploads a log file in four steps: it gets a support ID/token pair over SOAP, registers the
 * upload start to get an upload ID, sends the file with SftpUploader using the token as the SFTP
 * username, then reports completion over SOAP. upload() drives the whole sequence and stops at the
 * first step that fails. The Record passed in carries every SOAP argument and also takes the start
 * and completion timestamps from now(). setContext and setUploadSession must be called before
 * upload(), because every SoapClient gets the context and the SFTP step writes into the session.
 */
package app.nordarex;

import android.content.Context;
import android.text.TextUtils;

import com.pelsavio.android.base.util.Log;
import com.pelsavio.tmmssuite.zenvoria.util.LogUtil;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import model.ConfigData;
import model.KeyValue;
import model.Record;
import net.seltara.SftpUploader;
import zenvoria.SoapClient;
import zenvoria.TagUtil;

public class CtisUploader {
    public final String logTag = TagUtil.tagFor(CtisUploader.class);
    /**
     * Holds the SFTP settings; upload() writes the support token into it as the username and then
     * hands it to SftpUploader, so it must be set through setUploadSession before upload() runs.
     */
    public ConfigData uploadSession;
    /**
     * Four-digit year and 24-hour clock in the default time zone; one SimpleDateFormat instance is
     * shared by every now() call.
     */
    public DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
    /**
     * Passed to every SoapClient this class creates; set it with setContext before any SOAP call.
     */
    public Context context;


    public void setUploadSession(ConfigData uploadSession) {
        this.uploadSession = uploadSession;
    }

    /**
     * Returns the support ID as key and the token as value, or null when the reply is empty, lacks
     * either part, or any step throws. The third argument goes out under the sP_ProductVersion
     * key.
     */
    public KeyValue getSupportToken(String sP_EntpointIdentification
            , String sP_ProductName, String sP_KBArticleId) {
        final String nm = "CTIS_GetSupportTokenWithoutGuid";
        LogUtil.log(logTag, nm + "...");
        KeyValue kv = null;
        try {
            Map<String, String> props = new HashMap<String, String>();
            props.put("sP_EntpointIdentification", sP_EntpointIdentification);
            props.put("sP_ProductName", sP_ProductName);
            props.put("sP_ProductVersion", sP_KBArticleId);

            String result = new SoapClient(context).callSoap("GetSupportTokenWithoutGuid", props);
            // The result carries the support token, so only its presence is logged
            LogUtil.log(logTag, "result: " + (TextUtils.isEmpty(result) ? "empty" : "received"));
            if (!TextUtils.isEmpty(result)) {
                // The reply is expected as "id,token": for example "17,abc" yields key 17 and
                // value abc. A reply with no comma makes arrUser[1] throw, and the catch below
                // turns that into a null result.
                String arrUser[] = result.split(",");
                String supportID = "";
                String supportToken = "";
                if (arrUser != null && arrUser.length > 0) {
                    supportID = arrUser[0];
                    supportToken = arrUser[1];
                }
                if (!TextUtils.isEmpty(supportID) && !TextUtils.isEmpty(supportToken)) {
                    kv = new KeyValue();
                    kv.setValue(supportToken);
                    kv.setKey(supportID);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return kv;
    }

    public final String productLogToStart(String sP_EntpointIdentification
            , String P_LogFileName, String P_LogFileLength, String ULTimeStart
            , String sP_OSName, String sP_OSVersion, String sP_ProductName
            , String sP_ProductVersion, String sP_AddtinalInfo) {
        final String nm = "CTIS_ProductLogToStartWithoutGuid";
        LogUtil.log(logTag, nm + "...");
        String log_ID = "";
        try {
            // LinkedHashMap keeps the parameters in insertion order when iterated, unlike the
            // HashMap used by the other two calls.
            Map<String, String> props = new LinkedHashMap<>();
            props.put("sP_EntpointIdentification", sP_EntpointIdentification);
            props.put("P_LogFileName", P_LogFileName);
            props.put("P_LogFileLength", P_LogFileLength);
            props.put("Upload_Datetime_start", ULTimeStart);
            props.put("sP_OSName", sP_OSName);
            props.put("sP_OSVersion", sP_OSVersion);
            props.put("sP_ProductName", sP_ProductName);
            props.put("sP_ProductVersion", sP_ProductVersion);
            props.put("sP_AddtinalInfo", sP_AddtinalInfo);

            SoapClient client = new SoapClient(context);
            // The raw reply is used as the upload ID; upload() treats an empty string as a failed
            // start, and any exception also leaves it empty.
            log_ID = client.callSoap("ProductLogToStartWithoutGuid", props);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return log_ID;
    }

    public String productLogToComplete(String sP_EntpointIdentification
            , String P_CompleteIndex, String ULTimeCompleted
            , String sP_ProductName, String sP_ProductVersion) {

        // Unlike the other two calls, the same name serves both for the log line and as the SOAP
        // method name.
        final String nm = "ProductLogToCompleteWithoutGuid";
        LogUtil.log(logTag, nm + "...");
        String uploadToken = "";
        try {
            Map<String, String> props = new HashMap<>();
            props.put("sP_EntpointIdentification", sP_EntpointIdentification);
            props.put("P_CompleteIndex", P_CompleteIndex);
            props.put("Upload_Datetime_Completed", ULTimeCompleted);
            props.put("sP_ProductName", sP_ProductName);
            props.put("sP_ProductVersion", sP_ProductVersion);
            SoapClient client = new SoapClient(context);
            uploadToken = client.callSoap(nm, props);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return uploadToken;
    }

    /**
     * Returns null if no token was obtained. Otherwise it returns the token pair, which carries
     * the completion reply as its label only when the start ID, the SFTP transfer and completion
     * all succeeded.
     */
    public KeyValue upload(Record record) {
        KeyValue kv = null;
        try {
            String time = now();
            // The record doubles as the parameter carrier: content holds the start time and type
            // later holds the completion time, while its other getters fill unrelated SOAP fields
            // such as log file name, length and OS name.
            record.setContent(time);
            kv = getSupportToken(record.getTitle(), record.getAuthor(), record.getSummary());
            if (kv != null) {
                String uploadId = productLogToStart(record.getTitle(),
                        record.getCategory(), record.getUrl(),
                        record.getContent(), record.getTag(),
                        record.getSource(), record.getAuthor(),
                        record.getSummary(), record.getDate());

                if (!TextUtils.isEmpty(uploadId)) {
                    SftpUploader uploader = new SftpUploader();
                    String username = kv.getValue();
                    // The token value becomes the SFTP username; a null uploadSession throws here,
                    // and the catch returns kv without a label.
                    uploadSession.setUsername(username);
                    uploader.setConfig(uploadSession);

                    boolean isUploaded = uploader.upload();

                    if (isUploaded) {
                        Log.debug(logTag, "upload successful");
                        String completedAt = now();
                        record.setType(completedAt);
                        String uploadToken = productLogToComplete(record.getTitle(),
                                uploadId, record.getType(), record.getAuthor(), record.getSummary());
                        kv.setLabel(uploadToken);
                    } else {
                        Log.debug(logTag, "upload failed");
                    }

                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return kv;
    }

    public final String now() {
        return dateFormat.format(new Date());
    }

    public void setContext(Context value) {
        this.context = value;
    }

}
