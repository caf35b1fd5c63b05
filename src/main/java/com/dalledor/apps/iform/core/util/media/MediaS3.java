/*
 * Downloads an S3 object into the app's attachment folder and, when asked, opens it in another
 * app. The constructor parses the S3 URL and a JSON credentials string once; downloadMedia then
 * builds a transfer utility for the URL's region, maps the URL-decoded key to a local path, and
 * starts the transfer. The local path is returned at once, before the transfer ends. A listener
 * dismisses the dialog and launches a viewer when the transfer finishes.
 */
package com.dalledor.apps.iform.core.util.media;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.Log;

import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.services.s3.AmazonS3URI;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.dalledor.apps.iform.core.Constants;
import com.dalledor.apps.iform.core.EMApplication;
import com.dalledor.apps.iform.core.util.AmazonS3Util;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.List;

public class MediaS3 {

    /**
     * Null when the credentials string was null or was not a JSON object; downloadMedia then does
     * nothing and returns null.
     */
    private AWSCredentials mAWSCredentials;
    private AmazonS3URI mUrl;
    private Context mContext;

    public MediaS3 (Context context, String url, String credentials) {
        mUrl = new AmazonS3URI(url);
        mAWSCredentials = parseCredentials(credentials);
        mContext = context;
    }

    /**
     * Expects a JSON object with both AWS_KEY and AWS_SECRET string members. Any other JSON shape
     * yields null instead of credentials.
     */
    private BasicAWSCredentials parseCredentials(String credentials) {
        if (credentials != null) {
            JsonElement jsonElementAWS = new JsonParser().parse(credentials);
            if (jsonElementAWS.isJsonObject()) {
                JsonObject jsonObjectAWS = (JsonObject) jsonElementAWS;
                String key = jsonObjectAWS.get("AWS_KEY").getAsString();
                String secret = jsonObjectAWS.get("AWS_SECRET").getAsString();
                return new BasicAWSCredentials(key, secret);
            }
        }
        return null;
    }

    /**
     * Compares canonical paths, so ".." segments are resolved before the prefix test. The trailing
     * separator stops a sibling such as "/att2/x" from matching the base "/att". An IOException
     * counts as outside.
     */
    private static boolean isInsideFolder(File folder, File file) {
        try {
            String base = folder.getCanonicalPath();
            String path = file.getCanonicalPath();
            return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Returns the intended local path without waiting for the transfer, so the file may not exist
     * yet. Returns null when there are no credentials, the key would land outside the attachment
     * folder, or UTF-8 decoding fails.
     */
    public String downloadMedia(final boolean shouldOpenAfterDownload, final DialogFragment fragment) {
    	if (mAWSCredentials != null) {
            TransferUtility transferUtility;
            try {
                // A URL without a region falls back to us-east-1.
                if (mUrl.getRegion() == null) {
                    transferUtility = AmazonS3Util.getTransferUtility(mContext, "us-east-1", mAWSCredentials);
                } else {
                    transferUtility = AmazonS3Util.getTransferUtility(mContext, mUrl.getRegion(), mAWSCredentials);
                }
                // The key is URL-decoded before it becomes a file name, so "a%20b.pdf" is saved as
                // "a b.pdf". URLDecoder also turns '+' into a space.
                String downloadPath = EMApplication.getAttachmentFolder() + "/" +
                        URLDecoder.decode(mUrl.getKey(), "UTF-8");

                final File file = new File(downloadPath);
                // A decoded key can contain "../" segments, so the resolved path is checked before
                // any transfer starts.
                if (!isInsideFolder(EMApplication.getAttachmentFolder(), file)) {
                    Log.e("MediaS3", "Invalid key " + mUrl.getKey());
                    return null;
                }
                // The same decoded key names both the S3 object and the local file.
                TransferObserver observer = transferUtility.download(mUrl.getBucket(), URLDecoder.decode(mUrl.getKey(), "UTF-8"), file);
                observer.setTransferListener(new TransferListener() {
                    @Override
                    public void onStateChanged(int id, TransferState state) {
                        // COMPLETED and FAILED act, and the dialog is dismissed only when the file
                        // is to be opened. Other states are ignored.
                        if (state == TransferState.FAILED) {
                            if (shouldOpenAfterDownload) {
                                fragment.dismiss();
                            }
                        } else if (state == TransferState.COMPLETED) {
                            if(shouldOpenAfterDownload) {
                                fragment.dismiss();
                                Intent intent = new Intent(Intent.ACTION_VIEW);

                                // A content URI from the FileProvider lets other apps open the
                                // file without direct file-system access to it.
                                Uri uri = FileProvider.getUriForFile(mContext, Constants.PROVIDER_AUTHORITY, file);

                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                intent.setData(uri);

                                // Read access is granted to every package that can handle the view
                                // intent, because the receiving app cannot read the URI otherwise.
                                List<ResolveInfo> resInfoList = mContext.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                                for (ResolveInfo resolveInfo : resInfoList) {
                                    String packageName = resolveInfo.activityInfo.packageName;
                                    mContext.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                }
                                mContext.startActivity(intent);
                            }
                        }
                    }

                    @Override
                    public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {

                    }

                    @Override
                    public void onError(int id, Exception ex) {
                        // Only logs the error. Dialog handling is left to the FAILED state in
                        // onStateChanged.
                        Log.e("MediaS3", ex.getMessage() + " for key " + mUrl.getKey());
                    }
                });
                return downloadPath;
            } catch (UnsupportedEncodingException e) {
                Log.e("MediaS3", e.getMessage());
                return null;
            }
        }
        return null;
    }
}
