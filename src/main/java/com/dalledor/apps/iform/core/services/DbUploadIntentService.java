/*
 * Uploads the app's database file and then each file in the media folder to S3 under a key prefix
 * built per run, then posts a summary of the run to a Slack webhook. setup() must run first,
 * because it fills mBucket and mMedia from saved preferences and the current time. Progress
 * messages and the final result go out as broadcasts. An idling resource counter is raised when
 * work starts and lowered in publishReturnValue, so only runs that publish a return value bring it
 * back down.
 */
package com.dalledor.apps.iform.core.services;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.auth.BasicSessionCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.dalledor.apps.iform.core.EMApplication;
import com.dalledor.apps.iform.core.PageEditControllerIdlingResource;
import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.database.DatabaseHelper;
import com.dalledor.apps.iform.core.server.ServerProxy;
import com.dalledor.apps.iform.core.util.AmazonS3Util;
import com.dalledor.apps.iform.core.util.Util;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlrpc.android.XMLRPCException;

public class DbUploadIntentService extends IntentService {

    /**
     * setup() replaces this value at the start of every run, so only the per-run prefix is ever
     * uploaded to.
     */
    private String mBucket = "mobile-client-logs-2018/Android-db-files";

    /**
     * The media prefix, which setup() sets to mBucket plus "/media".
     */
    private String mMedia;

    public DbUploadIntentService() {
        super("DbUploadIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // This increase is matched by the decrease inside publishReturnValue.
        PageEditControllerIdlingResource.increase();
        setup();
        if (intent != null) {

            String reason = intent.getStringExtra("extra_reason");

            ServerProxy serverProxy = ServerProxy.getInstance();

            publishProgress(getString(R.string.login));

            try {

                JSONObject jsonObject = new JSONObject();
                JSONObject jsonParam = new JSONObject();

                // Put some details into jsonObject
                jsonObject.put("*Reason for Upload*", reason);
                jsonObject.put("*DB Upload Successful*" , true);
                jsonObject.put("*Servername*", PreferenceManager.getDefaultSharedPreferences(this).getString("serverName", ""));
                jsonObject.put("*Username*", PreferenceManager.getDefaultSharedPreferences(this).getString("username", ""));
                jsonObject.put("*OS Version*", Build.VERSION.RELEASE);

                PackageInfo pInfo = EMApplication.getInstance().getPackageManager().getPackageInfo(getPackageName(), 0);
                String appVersion = pInfo.versionName;
                jsonObject.put("*App Version*", appVersion);

                jsonObject.put("*Device Model*", Build.MODEL);

                // The upload starts only after the login returns; a failed login raises
                // XMLRPCException, which is caught below and sent as the result.
                serverProxy.login();
                publishProgress(getString(R.string.uploading_database_file));

                File dbFile = this.getDatabasePath(DatabaseHelper.getDbName());

                // If the database file is missing, the run ends here with no upload and no Slack
                // post.
                if (!dbFile.exists()){
                    publishReturnValue(getString(R.string.could_not_find_file));
                    return;
                }

                String fileName = dbFile.getName();
                // Integer division truncates, so 1536 bytes gives "1 KB" and 500 bytes gives "0
                // KB".
                String fileSize = dbFile.length() / 1024 + " KB";

                BasicSessionCredentials credentials = AmazonS3Util.getCredentialsProvider();
                // Without session credentials no S3 client is built, and a connection error is
                // reported.
                if (credentials == null) {
                    publishReturnValue(getString(R.string.connection_error));
                    return;
                }
                AmazonS3Client s3Client = new AmazonS3Client(credentials);

                // media files are only uploaded once the database file made it
                int uploaded = 0;
                int total = 0;
                // If the database upload fails, no media is tried and both counts stay 0, so the
                // report reads 0/0.
                if (uploadFile(s3Client, mBucket, dbFile)) {
                    File[] mediaFiles = EMApplication.getMediaFolder().listFiles();
                    total = mediaFiles.length;
                    for (int i = 0; i < mediaFiles.length; i++) {
                        // The counter shown is zero-based: with 3 files the messages read 0/3,
                        // 1/3, then 2/3.
                        publishProgress("Uploading media file " + i + "/" + mediaFiles.length);
                        // uploadFile returns false instead of throwing, so one failed media file
                        // does not stop the loop.
                        if (uploadFile(s3Client, mMedia, mediaFiles[i])) {
                            uploaded++;
                        }
                    }
                }

                String returnMessage = getString(R.string.upload_database_success) + "\n";
                returnMessage += "Uploaded " + uploaded + "/" + total + " media files.\n";

                // put file details to jsonObject
                jsonObject.put("*FileName*", fileName);
                jsonObject.put("*DB FileSize*", fileSize);
                jsonObject.put("*Number of media files uploaded*", uploaded);
                // The failed count is the difference, for example 5 files with 3 uploaded gives 2.
                jsonObject.put("*Number of failed media uploads*", total - uploaded);
                jsonObject.put("*Files Uploaded to*", mBucket);

                String lJsonString = jsonObject.toString().replace(",", "\n").replace("\"", "").replace("\\", "").replace(":", ": ");

                lJsonString = lJsonString.substring(1, lJsonString.length()-1);
                jsonParam.put("text", lJsonString);

                // send the json object to our Slack channel
                    byte[] bytes = Util.formatObjectForSlack(jsonObject).getBytes("UTF-8");

                    // The bytes sent are the UTF-8 form of Util.formatObjectForSlack applied to
                    // jsonObject.
                    URL url = new URL("https://hooks.slack.com/services/SLACK_WEBHOOK_PLACEHOLDER");
                    HttpURLConnection con = (HttpURLConnection) url.openConnection();
                    try {
                    con.setRequestMethod("POST");
                    con.setDoOutput(true);
                    con.setRequestProperty("content-type", "application/json");
                    OutputStream wr = con.getOutputStream();
                    try {
                        wr.write(bytes);
                    } finally {
                        wr.close();
                    }

                    // Reading the response code makes the POST go out and waits for the reply; the
                    // code itself is not checked.
                    con.getResponseCode();

                    // connect() has no effect here because getOutputStream has already connected.
                    con.connect();
                    } finally {
                        // Runs even when writing fails, so the connection is released on every
                        // path out of the try.
                        con.disconnect();
                    }
                // The success message is published only after the Slack post; an IOException from
                // that post replaces it with the exception message.
                publishReturnValue(returnMessage);

            }catch (XMLRPCException ex){
                Log.e("DbUploadIntentService", ex.getMessage(), ex);
                publishReturnValue(ex.getMessage());
            }catch (IOException ex){
                Log.e("DbUploadIntentService", ex.getMessage(), ex);
                publishReturnValue(ex.getMessage());
            }catch (JSONException ex){
                Log.e("DbUploadIntentService", ex.getMessage(), ex);
                publishReturnValue(ex.getMessage());
            }catch (PackageManager.NameNotFoundException ex){
                Log.e("DbUploadIntentService", ex.getMessage(), ex);
                publishReturnValue(ex.getMessage());
            }
        }else{
            // With no intent nothing is uploaded, and the wrong_password string is reported.
            publishReturnValue(getString(R.string.wrong_password));
        }
    }

    /**
     * The object key is just the file name, so two files with the same name under one prefix write
     * to the same key.
     */
    private boolean uploadFile(AmazonS3Client s3Client, String bucket, File file) {
        try {
            s3Client.putObject(bucket, file.getName(), file);
            return true;
        }catch (AmazonServiceException ex){
            Log.e("DbUploadIntentService", ex.getMessage(), ex);
            return false;
        }catch (AmazonClientException ex){
            Log.e("DbUploadIntentService", ex.getMessage(), ex);
            return false;
        }
    }

    /**
     * Builds the prefix from server name, seconds since the epoch and user name: server "srv",
     * user "u1" and 1234567 ms give ".../srv/1234-u1", with media under ".../srv/1234-u1/media".
     */
    private void setup() {
        String dateString = String.valueOf(System.currentTimeMillis() / 1000);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String servername = prefs.getString("serverName", "");
        String username = prefs.getString("username", "");
        mBucket = "mobile-client-logs-2018/Android-db-files/" + servername + "/" + dateString + "-" + username;
        mMedia = mBucket + "/media";
    }

    /**
     * Sent for intermediate steps only; it does not touch the idling counter.
     */
    private void publishProgress(String message){
        Intent i = new Intent("com.dalledor.app.iform.core.DbUploadIntentService.MESSAGE_CALLBACK");
        i.putExtra("extra_message_from_upload_service", message);
        sendBroadcast(i);
    }

    /**
     * This is the final result of a run and lowers the idling counter, so it must be called once
     * per run to keep the counter balanced.
     */
    private void publishReturnValue(String message){
        Intent i = new Intent("com.dalledor.app.iform.core.DbUploadIntentService.RETURN_CALLBACK");
        i.putExtra("extra_exception_message_from_upload_service", message);
        sendBroadcast(i);
        PageEditControllerIdlingResource.decrease();
    }
}
