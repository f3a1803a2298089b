/*
 * A static client for the survey server's HTTP endpoints. Each method builds a form-encoded or
 * JSON request, sends it through its own HttpClient with the profile's cookie store, and either
 * hands back the raw reply or reduces it to a boolean or a parsed object. Many methods send the
 * profile's username and password in the body; the build* methods configure an HttpClient and
 * return it unsent for the caller to run. uploadAttachment works in two steps: one request returns
 * an upload URL and form data, and then the file is posted to that URL in numbered chunks. The
 * only shared state is the two static templates used by getAttachments, plus the profile's cookie
 * store; getInbox resets that store on the profile before using it.
 */
package app.sync;

import com.google.gson.reflect.TypeToken;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.TrafficStats;
import android.os.Build;

import com.cylara.mobiaudit.MobiAuditBaseApplication;
import com.cylara.mobiaudit.dao.InboxAPIAttachment;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.dao.Resource;
import com.cylara.mobiaudit.dao.Survey;
import com.cylara.mobiaudit.model.AuditLog;
import com.cylara.mobiaudit.sync.EmptyFileException;
import com.cylara.mobiaudit.sync.dao.MHUploadAttachmentResponse;
import com.cylara.mobiaudit.sync.dao.UploadAttachmentResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import lombok.SneakyThrows;

import org.apache.http.client.CookieStore;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONObject;

import app.auth.EmptyResponseException;
import app.auth.MalformedResponseException;
import app.auth.ServerStatusException;
import app.download.ProgressCallback;
import app.storage.HttpClient;
import app.storage.StorageRouter;
import app.storage.UrlEncoder;

/**
 * Every member is static, and each method that contacts the server creates a fresh HttpClient, so
 * calls carry state between each other only through the profile's cookie store.
 */
public class ServerApi {
    
    /**
     * One %s, filled by getAttachments with the profile's base URL; the compressed and utfnobom
     * flags go in the query string, not the body.
     */
    private static String dataSetUrlFormat = "%s/mobiaudit/getDataSet.asp?compressed=true&utfnobom=true";
    /**
     * JSON getdata request with exactly one %s, the SurveyInstanceIDs value; getAttachments fills
     * it with the already URL-encoded ID and then form-encodes the whole JSON again into a single
     * post field.
     */
    private static String datasetRequestTemplate = "{\"action\":\"getdata\","
        + "\"dataset\":{\"datasetname\":\"/Apps/SM/Mailbox/MailboxApiGetSurveysAttachments"
        + "\",\"DataCacheDurationInSeconds\":\"1\",\"schemacompression\":{\"removedefaults\":true,"
        + "\"blankrowsetremoveschemadata\":false},\"datafieldproperties\":{\"columns\":[]},"
        + "\"dataformat\":\"json\"},\"parameters\":[{\"name\":\"SecurityObjectUserID\",\"value\":null},"
        + "{\"name\":\"SurveyInstanceIDs\",\"value\":\"%s\"},{\"name\":\"MiscSettings\",\"value\":null}]}";


    /**
     * Sends one history event for a survey instance, URL-encoding every argument; seconds and hits
     * travel as intParam1 and intParam2. The reply is returned as is, with no check of its
     * content.
     */
    public static String addHistoryEvent(Profile profile, String surveyServerId, String eventType, String description,
            String seconds, String hits){
        String path = String.format(Locale.US, "%s/mobiaudit/addHistoryEvent.asp", profile.getUrl());
        String request = String.format(
                Locale.US,
                "username=%s&password=%s&SurveyInstanceID=%s&eventType=%s&description=%s&intParam1=%s&intParam2=%s",
                UrlEncoder.encode(profile.getUsername()), UrlEncoder.encode(profile.getPassword()),
                UrlEncoder.encode(surveyServerId), UrlEncoder.encode(eventType),
                UrlEncoder.encode(description), UrlEncoder.encode(seconds), UrlEncoder.encode(hits));
        HttpClient client = new HttpClient();
        client.setCookieStore(profile.getCookieStore());
        client.setUrl(path);
        client.setPostData(request);
        return client.post();
    }

    /**
     * Sends dataset changes as a getdata JSON request and returns true only when the first row of
     * the reply has Status "OK". Each value is escaped and then quoted, so all four land as JSON
     * strings; syncType 2, for example, is sent as "2", not as the number 2.
     */
    public static boolean uploadDataset(Profile profile, String identityAlias,
                String dsGUID, int syncType, String columnIds, String serializedString){
        HttpClient client = new HttpClient();

        String url = String.format(Locale.US, "%s/mobiaudit/getDataSet.asp?IdentityAlias=%s&compressed=true&utfnobom=true",
                profile.getUrl(), identityAlias);
                
        String requestParams = String
                .format(Locale.US, "{\"action\":\"getdata\",\"dataset\":{ \"datasetname\" : \"/Apps/com.OpenDataPlatform/Data/RawDataCollection/RawDatasets_SyncData"
                		+ "\" }, \"parameters\": [ {\"name\": \"SecurityObjectUserID\",\"value\": null}, "
                                + "{ \"name\": \"RawDataSetGUID\", \"value\": %s }, "
                                + "{ \"name\": \"RawDataSetDataSyncTypeID\", \"value\": %s },"
                                + " { \"name\": \"RawDataSetDataColumnIDsString\", \"value\": %s },"
                                + " { \"name\": \"RawDataSetDataString\", \"value\": %s },"
                                + "{\"name\": \"MiscSettings\",\"value\": null} ] }",
                        UrlEncoder.quoteJson(UrlEncoder.escapeJson(dsGUID)),
                        UrlEncoder.quoteJson(UrlEncoder.escapeJson(syncType + "")),
                        UrlEncoder.quoteJson(UrlEncoder.escapeJson(columnIds)),
                        UrlEncoder.quoteJson(UrlEncoder.escapeJson(serializedString)));

        // The whole JSON request goes in one form field named post, URL-encoded so its quotes and
        // braces survive form encoding.
        String post = "post="+UrlEncoder.encode(requestParams);
        client.setUrl(url);
        client.setPostData(post);
        client.setCookieStore(profile.getCookieStore());
        String result = client.post();

        try {
            // Reads dataset.data[0][0], the first row of the first rowset; if any of these levels
            // is missing, a JSONException is thrown and handled by the catch below.
            JSONObject results = new JSONObject(result)
                    .getJSONObject("dataset")
                    .getJSONArray("data")
                    .getJSONArray(0)
                    .getJSONObject(0);

            if("OK".equals(results.getString("Status"))){
                return true;
            }

            // A well-formed reply with a status other than OK is logged with the full response,
            // and the method returns false instead of throwing.
            AuditLog.log(profile.getId(), "", "ERROR DSU", "Error uploading dataset changes: " + dsGUID + " Result: " + result);
            return false;
        }
        catch (Exception e) {
        	// Any failure while reading the reply is logged with the raw response and rethrown
        	// unchecked, so callers see an exception here rather than false.
        	AuditLog.log(profile.getId(), "", "ERROR DSU", "Error uploading dataset changes: " + dsGUID + " Result: " + result);
            throw new RuntimeException(e);
        }
    }
    
    
    
    /**
     * Uploads a file in 2 MB chunks to the URL given by a first request. It stops early and
     * returns the response when a chunk's response carries an error. It returns null when a
     * non-200 error body has no error, or when a failure is not a JsonSyntaxException.
     */
    public static MHUploadAttachmentResponse uploadAttachment(Profile profile, String instanceId, String questionId, boolean isAttachment, String fileName, String referenceName, String requestedFileName, boolean isDeviceTemp) throws IOException, MediaHubResponseException {
	    
    	MHUploadAttachmentResponse ret = null;                     
        // The local file is found by StorageRouter from isAttachment and fileName before any
        // request is made.
        File file = StorageRouter.fileFor(isAttachment, fileName);
        
        String url = String.format(Locale.US, "%s/mobiaudit/UploadAttachmentToMediaHub.asp", profile.getUrl());

        // First-step body: credentials, instance ID and question ID, with output=uploadJson; its
        // reply is parsed as JSON just below.
        String body = String.format(Locale.US,
                "username=%s&password=%s&InstanceID=%s&output=uploadJson&QuestionID=%s",
                UrlEncoder.encode(profile.getUsername()),
                UrlEncoder.encode(profile.getPassword()), UrlEncoder.encode(instanceId), UrlEncoder.encode(questionId));

        
        HttpClient client = new HttpClient();
        client.setCookieStore(profile.getCookieStore());
        client.setUrl(url);
        client.setPostData(body);

        String result = client.post();
        
        // The parsed first-step reply supplies the upload URL used for every chunk and the
        // uploadProperties form value repeated in each chunk.
        UploadAttachmentResponse response = new Gson().fromJson(result, UploadAttachmentResponse.class);	
        
        // the server accepts names of at most 70 characters; shorten the base name and keep the extension
        if(referenceName.length() > 70){
            
            String extension = "";
            
            // Requiring lastDotPos > 0 means a name that only starts with a dot, such as
            // ".profile", is treated as having no extension and is shortened as a whole.
            int lastDotPos = referenceName.lastIndexOf('.');
            
            if(lastDotPos > 0){
                extension = referenceName.substring(referenceName.lastIndexOf('.'));
            }
            
            // 67 is the 70-character limit minus the three characters of the "..." marker, so the
            // result is at most 70 characters.
            int allowedlen = 67 - extension.length();
            
            String fileNameNoExt = referenceName;
            
            if(lastDotPos > 0){
                fileNameNoExt = referenceName.substring(0, lastDotPos);
            }
            
            if(fileNameNoExt.length() > allowedlen){
                fileNameNoExt = fileNameNoExt.substring(0, allowedlen);
            }
            
            // Example: an 80-character name ending in ".jpeg" has a 75-character base; allowedlen
            // is 67 - 5 = 62, so the base is cut to 62 characters, and 62 + 3 + 5 gives exactly
            // 70.
            referenceName = fileNameNoExt + "..." + extension;
        }
        
        // The stream is opened before the length check, so the empty-file branch closes it before
        // throwing EmptyFileException.
        FileInputStream fis = new FileInputStream(file);
        
        long length = file.length();
        
        if (length <= 0) {
            fis.close();
            throw new EmptyFileException("Empty file: " + fileName);
        }
        
        int maxBufferSize = 2 * 1024 * 1024; // 2 MB
        
        byte[] buffer = new byte[maxBufferSize];
        
        // Ceiling division gives the total chunk count. Example: a 5 MB file (5,242,880 bytes)
        // over 2,097,152-byte chunks gives 2 full chunks plus a remainder of 1,048,576, so chunks
        // = 3 and the indices sent are 0, 1 and 2.
        long chunks = length / maxBufferSize;
        if(length % maxBufferSize > 0){
            chunks = chunks + 1;
        }
        long chunk = 0;
        
        // A second client, separate from the first-step one, is reused for every chunk, which is
        // why its error response and status are reset on each pass.
        HttpClient httpclient = new HttpClient();
        httpclient.setUrl(response.getUploadUrl());                            
        
        int bytesRead;
        
        // Each pass reads up to one buffer's worth of bytes; the loop ends when read returns -1 at
        // end of file.
        while((bytesRead = fis.read(buffer, 0, buffer.length)) > -1){
            
            // A short read, normally the final chunk, trims the buffer to the bytes actually read,
            // so ByteArrayBody does not send leftover bytes from the previous chunk.
            if(bytesRead < maxBufferSize){
                buffer = Arrays.copyOfRange(buffer, 0, bytesRead);
            }
                                   
            // Every chunk repeats the same name, instance ID and upload properties; only the file
            // bytes and the zero-based chunk index change, with chunks holding the total computed
            // above.
            MultipartEntity entity = new MultipartEntity();
            
            entity.addPart("name", new StringBody(referenceName, Charset.forName("UTF8")));             
            entity.addPart("outputAttachmentId", new StringBody("1"));         
            entity.addPart("instanceID", new StringBody(instanceId));                 
            // uploadProperties is taken from the first reply's form data as a String and sent with
            // the ASCII charset; the name part above uses UTF-8.
            entity.addPart("uploadProperties", new StringBody((String)response.getFormData().get("uploadProperties"), Charset.forName("ASCII")));
            entity.addPart("outputFormat", new StringBody("json"));
            entity.addPart("file", new ByteArrayBody(buffer, referenceName));
            entity.addPart("chunk", new StringBody(Long.toString(chunk)));
            entity.addPart("chunks", new StringBody(Long.toString(chunks)));
            
            // The processErrorsOnServer flag is added only for device-temp uploads; otherwise the
            // part is left out entirely.
            if (isDeviceTemp){
                entity.addPart("processErrorsOnServer", new StringBody("1"));            	
            }

            // Resetting both values means an error body or status left over from the previous
            // chunk cannot be read as this chunk's outcome.
            httpclient.setErrorResponse(null);
            httpclient.setStatusCode(0);
            result = httpclient.postMultipart(entity);
                    
            try {                        
                Gson mapper = new Gson();
                // A non-200 status with an error body ends the upload either way: the parsed
                // response is returned if it carries an error, and null is returned if it does
                // not.
                if(httpclient.getStatusCode() != 200 && httpclient.getErrorResponse() != null){
                    ret = mapper.fromJson(httpclient.getErrorResponse(), MHUploadAttachmentResponse.class); 
                    if(ret.getError() != null){
                        return ret;
                    }
                    else {
                        return null;
                    }
                }
                // An empty result is not parsed. A non-empty result that carries an error stops
                // the upload early; one without an error lets the loop move on to the next chunk.
                if(!"".equals(result)){
                    ret = mapper.fromJson(result, MHUploadAttachmentResponse.class);
                    if(ret.getError() != null){
                        return ret;
                    }
                }
    
            }
            catch (Exception e) {
                e.printStackTrace();
                // Only JsonSyntaxException failures are raised to the caller, wrapping the error body when the
                // status was not 200 and the plain result otherwise. Any other failure returns
                // null.
                if(e instanceof JsonSyntaxException){
                    if(httpclient.getStatusCode() != 200 && httpclient.getErrorResponse() != null){
                        throw new MediaHubResponseException(httpclient.getErrorResponse(), (JsonSyntaxException)e);
                    } 
                    else {
                        throw new MediaHubResponseException(result, (JsonSyntaxException)e);
                    }
                }
                return null;
            }
                       
            // The index advances only after a chunk passes the checks above, so it matches the
            // position of the bytes just sent.
            chunk++;
        }
        
        fis.close();
        
        // The returned value is the parsed reply to the last chunk. Because an empty file throws
        // earlier, the loop always sends at least one chunk; with 3 chunks, this is the reply to
        // chunk index 2.
        ret = new Gson().fromJson(result, MHUploadAttachmentResponse.class);
       
        return ret;
    }


    /**
     * Fetches a survey instance's XML. The instance ID is URL-encoded into the query string, and
     * credentials plus option flags go in the body, with genVersion inserted as given. The reply
     * is returned raw.
     */
    public static String getSurveyXml(Profile profile, String surveyInstanceId, String genVersion) {
        String url = String.format(Locale.US, "%s/mobiaudit/GetSurveyXML.asp?SurveyInstanceID=%s",
                profile.getUrl(), UrlEncoder.encode(surveyInstanceId));

        String request = String.format(
                Locale.US,
                "username=%s&password=%s&newskips=true&jsonrules=true&genVersion=%s&includeV3summary=true&compressed=true&utfnobom=true&keepalive=true&usesession=true",
                UrlEncoder.encode(profile.getUsername()), UrlEncoder.encode(profile.getPassword()), genVersion);
        HttpClient client = new HttpClient();

        client.setCookieStore(profile.getCookieStore());
        client.setUrl(url);
        client.setPostData(request);
        return client.post();
    }

    /**
     * Logs in without a cookie store and returns true only when the reply is JSON whose status is
     * exactly "ok" (case-sensitive). A null, empty or non-JSON reply, or one without a status,
     * gives false.
     */
    public static boolean login(String username, String password, String url) {
        HttpClient client = new HttpClient();
        client.setUrl(String.format(Locale.US, "%s/loginProcess.asp", url));
        client.setPostData(String.format(Locale.US, "login=%s&password=%s&mode=service",
                UrlEncoder.encode(username), UrlEncoder.encode(password)));

        String result = client.post();

        if (result != null && !result.equals("")) {
            try {
                JSONObject jsonResult = new JSONObject(result);
                return "ok".equals(jsonResult.getString("status"));
            } catch (Exception e) {
                // an unparsable response counts as a failed login
            }
        }

        return false;
    }

    /**
     * SneakyThrows lets the checked exceptions below escape without a throws clause. The caller's
     * cookie store is attached, so cookies set by the login reply are recorded in it. Outcomes: an
     * empty reply throws EmptyResponseException with the HTTP status; non-JSON or a missing status
     * throws MalformedResponseException; any status other than "ok" throws ServerStatusException.
     */
    @SneakyThrows
    public static void loginOrThrow(String username, String password, String url,
            CookieStore cookieStore) {
        HttpClient client = new HttpClient();
        client.setCookieStore(cookieStore);
        client.setUrl(String.format(Locale.US, "%s/loginProcess.asp", url));
        client.setPostData(String.format(Locale.US, "login=%s&password=%s&mode=service",
                UrlEncoder.encode(username), UrlEncoder.encode(password)));

        String result = client.post();

        if (result == null || result.equals("")) {
            throw new EmptyResponseException(client.getStatusCode(),
                    client.getStatusText());
        }
        JSONObject jsonResult;
        try {
            jsonResult = new JSONObject(result);
        }
        catch (Exception e) {
            throw new MalformedResponseException(result);
        }
        try {
            String status = jsonResult.getString("status");

            if (!"ok".equals(status)) {
                throw new ServerStatusException(status, result);
            }
        }
        catch (ServerStatusException e) {
            // ServerStatusException is rethrown as it is; without this catch, the generic catch
            // below would turn it into MalformedResponseException.
            throw e;
        }
        catch (Exception e) {
            throw new MalformedResponseException(result);
        }

    }

    /**
     * Sent with send() and no post data or credentials, so it relies on the session held in the
     * profile's cookie store. The version is added as the t parameter only when it is not null.
     */
    public static String getQuotas(Profile profile, String version) {

        HttpClient client = new HttpClient();

        String url = String.format(Locale.US, "%s/mobiaudit/GetQuotas.asp?usesession=true&keepalive=true",
                profile.getUrl());

        if(version != null){
            url += "&t=" + UrlEncoder.encode(version);
        }
        client.setUrl(url);

        client.setCookieStore(profile.getCookieStore());
        return client.send();
    }

    /**
     * Passing null cookies makes fetchMspList fall back to the profile's own cookie store.
     */
    public static String getMspList(Profile profile) {
        return fetchMspList(profile, null);
    }

    /**
     * Gets the MSP list, using the given cookies or the profile's cookies when they are null.
     */
    public static String fetchMspList(Profile profile, CookieStore cookies) {

        HttpClient client = new HttpClient();

        if (cookies == null) {
            client.setCookieStore(profile.getCookieStore());
        } else {
            client.setCookieStore(cookies);
        }

        client.setUrl(String.format(Locale.US,
                "%s/mystservices/service.asp?action=maj.aggregator.mobiaudit.msplist.get", profile.getUrl()));
        client.setPostData(String.format(Locale.US,
                "username=%s&password=%s&keepalive=true&usesession=true",
                UrlEncoder.encode(profile.getUsername()), UrlEncoder.encode(profile.getPassword())));

        return client.post();
    }

    /**
     * Sends the app's version name, URL-encoded, and its numeric version code, formatted with %d,
     * along with the credentials; the reply is returned raw.
     */
    public static String getOnboarding(Profile profile) {
        String appVersion = MobiAuditBaseApplication.getVersionName();
        int versionInt = MobiAuditBaseApplication.getVersionCode();
        HttpClient client = new HttpClient();
        client.setCookieStore(profile.getCookieStore());
        client.setUrl(String.format(Locale.US, "%s/mobiaudit/Onboarding.asp",
                profile.getUrl()));
        client.setPostData(String.format(Locale.US,
                "username=%s&password=%s&version=%s&versionInt=%d&keepalive=true&usesession=true",
                UrlEncoder.encode(profile.getUsername()), UrlEncoder.encode(profile.getPassword()),
                UrlEncoder.encode(appVersion), versionInt));

        return client.post();
    }

    @SuppressLint("NewApi")
    public static String getInbox(final Profile profile) {
        HttpClient client = new HttpClient();
        client.setUrl(String.format(Locale.US, "%s/mobiaudit/GetInbox.asp", profile.getUrl()));
        // The store is set to null on the profile before getCookieStore is read, so the client
        // gets whatever the profile yields after the reset rather than the store used by earlier
        // calls.
        profile.setCookieStore(null);
        client.setCookieStore(profile.getCookieStore());
        String appVersion = "";

        // If the package lookup fails, the error is printed and the version name is sent as an
        // empty string.
        try {
            Context context = MobiAuditBaseApplication.getAppContext();
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(),
                            0);
            appVersion = pInfo.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        int versionInt = MobiAuditBaseApplication.getVersionCode();
        // Bytes received and sent by this app's UID are reported as appRxBytes and appTxBytes.
        long rxBytes = TrafficStats.getUidRxBytes(android.os.Process.myUid());
        long txBytes = TrafficStats.getUidTxBytes(android.os.Process.myUid());

        String deviceManufacturer = Build.MANUFACTURER;
        String deviceModel = Build.MODEL;

        // stripping fat from truly bloated release strings
        String deviceOSVersion = Build.VERSION.RELEASE;
        // Example: a release string of 14 characters is cut to its first 10; a null release is
        // left as it is.
        if (deviceOSVersion != null && deviceOSVersion.length() > 10)
            deviceOSVersion = deviceOSVersion.substring(0, 10);

        String deviceFingerPrint = Build.FINGERPRINT;
        // The profile's isFirstSync flag is sent as the text "true" or "false".
        String isFirstSync = profile.isFirstSync ? "true" : "false";

        client.setPostData(String.format(
                Locale.US,
                "username=%s&password=%s&format=json&showcert=1&showacc=1&deviceOs=Android&deviceManufacturer=%s"
                        + "&deviceModel=%s&deviceOSVersion=%s&deviceFingerPrint=%s&isFirstSync=%s&appRxBytes=%d&appTxBytes=%d"
                        + "&version=%s&versionInt=%d&UTCdates=true&stripTagsInTitles=true&compressed=true&utfnobom=true&keepalive=true&usesession=true"
                        + "&osm=1",
                UrlEncoder.encode(profile.getUsername()), UrlEncoder.encode(profile.getPassword()),
                UrlEncoder.encode(deviceManufacturer), UrlEncoder.encode(deviceModel),
                UrlEncoder.encode(deviceOSVersion), UrlEncoder.encode(deviceFingerPrint),
                UrlEncoder.encode(isFirstSync), rxBytes, txBytes, UrlEncoder.encode(appVersion), versionInt));
        return client.post();
    }

    /**
     * Marks the survey as completed on the server. Success requires a reply that starts with the
     * exact ok Response prefix and contains neither stat="error" nor an Error element.
     */
    public static boolean sendSurveyCompleted(Survey survey) {
        Profile profile = survey.getProfile();

        String url = String.format(Locale.US, "%s/mobiaudit/SurveySendCompleted.asp",
                profile.getUrl());
        String body = String.format(
                Locale.US,
                "username=%s&password=%s&SurveyInstanceID=%s&keepalive=true&usesession=true",
                UrlEncoder.encode(profile.getUsername()), UrlEncoder.encode(profile.getPassword()),
                survey.getServerID());


        HttpClient client = new HttpClient();
        client.setCookieStore(profile.getCookieStore());
        client.setUrl(url);
        client.setPostData(body);

        String result = client.post();

        boolean resultOk = (result != null
                && result.startsWith("<Response stat=\"ok\" confirmation=\"")
                && !result.contains("stat=\"error\"") && !result.contains("<Error>"));

        if (!resultOk) {
            try {
                // A failed submit is logged with the reply, or with the status code when the reply
                // is null; a failure while logging is only printed, so the result is still
                // returned.
                AuditLog.log(survey.getProfile().getId(), survey.getIdForLogs(), "ERROR SUBM", "Sync error on submit. Resp: " + (result != null ? result : client.getStatusCode()));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return resultOk;
    }

    /**
     * Returns true only when the reply equals the exact JSON text, spacing included; equivalent
     * JSON formatted differently counts as failure.
     */
    public static boolean declineSurvey(Survey survey) {

        Profile profile = survey.getProfile();

        String declineReason = survey.declineReason;

        String url = String.format(Locale.US, "%s/mobiaudit/SurveyDecline.asp", profile.getUrl());
        String body = String
                .format(Locale.US,
                        "username=%s&password=%s&SurveyInstanceID=%s&DeclineReason=%s&mode=iframe&confirmed=1&keepalive=true&usesession=true",
                        UrlEncoder.encode(profile.getUsername()), UrlEncoder.encode(profile.getPassword()),
                        UrlEncoder.encode(survey.getServerID()), UrlEncoder.encode(declineReason));
        HttpClient client = new HttpClient();

        client.setCookieStore(profile.getCookieStore());
        client.setUrl(url);
        client.setPostData(body);
        String result = client.post();

        return (result != null && result.equals("{ \"status\": \"ok\", \"message\": \"Survey Declined.\" }"));
    }

    /**
     * Same exact-text check as declineSurvey, except that the expected status is "accepted" with
     * an empty message.
     */
    public static boolean acceptSurvey(Survey survey) {
        Profile profile = survey.getProfile();

        String url = String.format(Locale.US, "%s/mobiaudit/SurveyAccept.asp", profile.getUrl());
        String body = String
                .format(Locale.US,
                        "username=%s&password=%s&SurveyInstanceID=%s&mode=iframe&confirmed=1&keepalive=true&usesession=true",
                        UrlEncoder.encode(profile.getUsername()), UrlEncoder.encode(profile.getPassword()),
                        UrlEncoder.encode(survey.getServerID()));
        HttpClient client = new HttpClient();
        client.setCookieStore(profile.getCookieStore());
        client.setUrl(url);
        client.setPostData(body);

        String result = client.post();

        return (result != null && result.equals("{ \"status\": \"accepted\", \"message\": \"\" }"));
    }
    
    /**
     * Deletes one attachment by its image ID and returns the raw reply without checking it.
     */
    public static String deleteAttachment(Profile profile, String imageId){

        HttpClient client = new HttpClient();
        String url = String.format(Locale.US, "%s/mobiaudit/DeleteAttachment.asp", profile.getUrl());
        String body = String.format(Locale.US,
        	"username=%s&password=%s&ImageID=%s&keepalive=true&usesession=true",
        	UrlEncoder.encode(profile.getUsername()),
        	UrlEncoder.encode(profile.getPassword()),
        	UrlEncoder.encode(imageId));

        client.setCookieStore(profile.getCookieStore());
        client.setUrl(url);
        client.setPostData(body);
        
        return client.post();
    }
    
    /**
     * Returns true only when there is a reply and the stat attribute read from it by
     * UrlEncoder.getAttribute equals "ok"; a null reply or any other stat gives false.
     */
    public static boolean deleteSurvey(Profile profile, String instanceId){

        HttpClient client = new HttpClient();
        client.setCookieStore(profile.getCookieStore());
        client.setUrl(String.format(Locale.US, "%s/mobiaudit/deleteSurvey.asp",
                profile.getUrl()));
        client.setPostData(String.format(Locale.US,
            "username=%s&password=%s&instanceid=%s",
            UrlEncoder.encode(profile.getUsername()), UrlEncoder.encode(profile.getPassword()),
            UrlEncoder.encode(instanceId)));

        String result = client.post();

        if (result != null) {
            if (!"ok".equals(UrlEncoder.getAttribute(result, "stat"))){
                return false;
            }
        } else {
            return false;
        }
        return true;
    }
    
    public static String sendBlackBox(Profile profile, String data) {
        String url = String.format("%s/mobiaudit/BlackBox.asp",
                profile.getUrl());
        String deviceId = MobiAuditBaseApplication.getDeviceId(MobiAuditBaseApplication.getAppContext());
        // The data field is left last and empty here; data is appended after formatting, so any %
        // characters in it are never read as format specifiers.
        String request = String.format("username=%s&password=%s&deviceId=%s&keepalive=true&usesession=true&data=",
                UrlEncoder.encode(profile.getUsername()),UrlEncoder.encode(profile.getPassword()),
                UrlEncoder.encode(deviceId));
        request += UrlEncoder.encode(data);
        HttpClient client = new HttpClient();
        client.setCookieStore(profile.getCookieStore());
        client.setUrl(url);
        client.setPostData(request);
        client.setCookieStore(profile.getCookieStore());
        String result = client.post();
        // A null reply with status 500 is returned as the text "500" instead of null; any other
        // null reply stays null.
        if (result == null && client.getStatusCode() == 500) {
            result = "500";
        }
        return result;
    }
    

    /**
     * Unregisters this application's notifications for the profile's user and returns the raw
     * reply.
     */
    public static String unregisterNotification(Profile profile){
        HttpClient client = new HttpClient();
        client.setCookieStore(profile.getCookieStore());
        client.setUrl(String.format(Locale.US, "%s/mobiaudit/UnregisterNotification.asp", profile.getUrl()));
        client.setPostData(String.format(Locale.US, "username=%s&password=%s&application=1001",
                UrlEncoder.encode(profile.getUsername()), UrlEncoder.encode(profile.getPassword())));
        return client.post();
    }

    /**
     * @param profile
     * @param registration
     *            device registration ID for notifications
     * @return server response
     */
    public static String registerNotification(Profile profile, String registration) {
        HttpClient client = new HttpClient();
        client.setCookieStore(profile.getCookieStore());
        client.setUrl(String.format(Locale.US, "%s/mobiaudit/RegisterNotification.asp", profile.getUrl()));
        // Along with the registration ID, the profile's ID is sent in the profile field.
        client.setPostData(String.format(Locale.US,
                "username=%s&password=%s&application=1001&registration=%s&profile=%s&keepalive=true&usesession=true",
                UrlEncoder.encode(profile.getUsername()), UrlEncoder.encode(profile.getPassword()),
                UrlEncoder.encode(registration), UrlEncoder.encode(profile.getId())));
        return client.post();
    }

    /**
     * Returns a configured but unsent client; initialRulesOnly is sent as state 1 and false as
     * state 0.
     */
    public static HttpClient buildAddSurveyRequest(Profile profile, String ruleString, String rid,
            boolean initialRulesOnly) {
        HttpClient client = new HttpClient();
        client.setCookieStore(profile.getCookieStore());
        client.setUrl(String.format(Locale.US, "%s/mobiaudit/addSurvey.asp", profile.getUrl()));
        client.setPostData(String.format(
                Locale.US,
                "matrix=%s&username=%s&password=%s&rid=%s&state=%s",
                UrlEncoder.encode(ruleString), UrlEncoder.encode(profile.getUsername()),
                UrlEncoder.encode(profile.getPassword()), UrlEncoder.encode(rid), initialRulesOnly ? "1" : "0"));
        return client;
    }

    /**
     * Builds only a URL, without a request. The password is a separate argument rather than the
     * profile's password, and it travels in the query string with the ID.
     */
    public static String buildAudioUrl(Profile profile, String imageId, String password) {
        return String.format(Locale.US, "%s/mobiaudit/Proxy.asp?proxyCommand=getattachment&ID=%s&password=%s", profile.getUrl(),
                UrlEncoder.encode(imageId), UrlEncoder.encode(password));
    }

    /**
     * Returns an unsent client for a proto survey; the proto ID is encoded into the query string
     * and genVersion is placed in the body unencoded.
     */
    public static HttpClient buildProtoSurveyRequest(Profile profile, String protoId,
            String genVersion) {
        HttpClient client = new HttpClient();
        client.setCookieStore(profile.getCookieStore());
        client.setUrl(String.format(Locale.US, "%s/mobiaudit/GetProtoSurvey.asp?protoid=%s", profile.getUrl(),
                UrlEncoder.encode(protoId)));
        client.setPostData(String
                .format(
                        Locale.US,
                        "username=%s&password=%s&newskips=true&jsonrules=true&newGlobalizationFormat=true&genVersion=%s&compressed=true&utfnobom=true&keepalive=true&usesession=true",
                        UrlEncoder.encode(profile.getUsername()), UrlEncoder.encode(profile.getPassword()),
                        genVersion));
        return client;
    }

    /**
     * The body is passed through unchanged, so the caller must supply an already encoded request.
     */
    public static HttpClient buildSurveyPostRequest(Profile profile, String postRequestBody) {
        HttpClient client = new HttpClient();
        client.setPostData(postRequestBody);
        client.setUrl(String.format(Locale.US, "%s/mobiaudit/SurveyPost.asp", profile.getUrl()));
        client.setCookieStore(profile.getCookieStore());
        return client;
    }

    /**
     * The image type is prefixed with E in the query; for example, 2 becomes ImageType=E2.
     */
    public static HttpClient buildImageRequest(Profile profile, String imageId, String password,
            int imageType) {
        HttpClient client = new HttpClient();
        client.setCookieStore(profile.getCookieStore());
        client.setUrl(String.format(Locale.US,
                "%s/mobiaudit/Proxy.asp?proxyCommand=getimage&ID=%s&ImageType=E%s&password=%s",
                profile.getUrl(), UrlEncoder.encode(imageId), Integer.toString(imageType), UrlEncoder.encode(password)));
        return client;
    }

    /**
     * Reuses buildAudioUrl, so the audio request and the bare audio URL always point to the same
     * address.
     */
    public static HttpClient buildAudioRequest(Profile profile, String imageId, String password) {
        HttpClient client = new HttpClient();
        client.setCookieStore(profile.getCookieStore());
        String url = buildAudioUrl(profile, imageId, password);
        client.setUrl(url);
        return client;
    }

    /**
     * Always asks for a 160 by 160 thumbnail; the image ID is sent as the URL field in the post
     * body.
     */
    public static HttpClient buildThumbnailRequest(Profile profile, String imageId) {
        HttpClient client = new HttpClient();
        client.setCookieStore(profile.getCookieStore());

        String url = String.format(Locale.US, "%s/mobiaudit/GetThumbnail.asp", profile.getUrl());
        String request = String.format(
                Locale.US,
                "username=%s&password=%s&URL=%s&W=%d&H=%d",
                UrlEncoder.encode(profile.getUsername()),
                UrlEncoder.encode(profile.getPassword()),
                UrlEncoder.encode(imageId),
                160,
                160);
        client.setPostData(request);
        client.setUrl(url);

        return client;
    }

    /**
     * Downloads the resource over any existing file, since append is off. The application base
     * path is removed from the front of the stored filename: with base "/data/x/" and filename
     * "/data/x/res/a.pdf", the target is "res/a.pdf". The filename must be at least as long as the
     * base path.
     */
    public static boolean downloadResource(Profile profile, Resource resource,
            ProgressCallback progressListener) {
        HttpClient client = new HttpClient();
        client.setCookieStore(profile.getCookieStore());
        client.setProgressListener(progressListener);
        client.setUrl(String.format(Locale.US, "%s/%s", profile.getUrl(), resource.getDownloadPath()));
        String filename = resource.getFilename();
        client.setAppend(false);
        return client.download(StorageRouter.fileFor(false, filename.substring(MobiAuditBaseApplication.getBasePath().length())));
    }

    public static List<InboxAPIAttachment> getAttachments(Profile profile, String servid) {
        String url = String.format(Locale.US, dataSetUrlFormat, profile.getUrl());
        // The server ID is URL-encoded once here, and the whole JSON is then encoded again as
        // ISO-8859-1 into the post field.
        String params = String.format(Locale.US,datasetRequestTemplate, UrlEncoder.encode(servid));

        try {
            params = "post=" + URLEncoder.encode(params, "ISO-8859-1");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }

        HttpClient client = new HttpClient();
        client.setCookieStore(profile.getCookieStore());
        // setUrl and setPostData return the client, which lets the request be configured and sent
        // in one chain.
        String resultString = client.setUrl(url).setPostData(params).post();

        // The data array of dataset is mapped straight into the attachment list; a reply that is
        // not a JSON object with that path throws from Gson rather than returning null.
        JsonArray res = new JsonParser().parse(resultString).getAsJsonObject().getAsJsonObject("dataset")
                .getAsJsonArray("data");

        Type listAttachment = new TypeToken<ArrayList<InboxAPIAttachment>>() {}.getType();

        return new Gson().fromJson(res, listAttachment);
    }

}
