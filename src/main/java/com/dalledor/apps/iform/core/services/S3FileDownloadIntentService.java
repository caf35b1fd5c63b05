/*
 * Downloads one object, named by the "filename_extra" key, from a fixed S3 bucket. Names ending in
 * ".db" go to the app's database path; any other name goes to a media folder chosen by a server
 * name taken from the key. onHandleIntent only starts the transfer. Later progress, completion and
 * errors come through the listener and go out as broadcasts that carry the requested key.
 */
package com.dalledor.apps.iform.core.services;

import android.app.IntentService;
import android.content.Intent;

import com.amazonaws.auth.BasicSessionCredentials;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.dalledor.apps.iform.core.EMApplication;
import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.util.AmazonS3Util;

import java.io.File;

public class S3FileDownloadIntentService extends IntentService {
    /**
     * The intent extra gives the object key inside this bucket, not a bucket name.
     */
    private String mBucketName = "mobile-client-logs-2018";

    private TransferUtility mTransferUtility;
    /**
     * Both fields are replaced on each intent; the listeners use mTransferUtility to cancel a
     * failed transfer.
     */
    private TransferObserver mTransferObserver;

    public S3FileDownloadIntentService() {
        super("S3FileDownloadIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String fileToDownload = intent.getStringExtra("filename_extra");
        int filenameIndex = fileToDownload.lastIndexOf("/");
        // Keeps only the last path segment, so "a/b/c.db" gives "c.db"; a key with no slash gives
        // the whole key.
        final String fileName = fileToDownload.substring(filenameIndex + 1);

        BasicSessionCredentials credentials = AmazonS3Util.getCredentialsProvider();
        // Without credentials from the server no transfer starts; the failed call is reported.
        if (credentials == null) {
            // An id of -1 marks an error reported before any transfer existed.
            sendErrorCallback(fileToDownload, -1, new Exception(getString(R.string.connection_error)));
            return;
        }
        // Every transfer uses the us-east-1 region with the session credentials fetched above.
        mTransferUtility = AmazonS3Util.getTransferUtility(EMApplication.getInstance().getApplicationContext(), "us-east-1", credentials);
        if (fileName.endsWith(".db")) {
            // overwrite the existing database
            File file = this.getDatabasePath(fileName);
            // Creates the database directory if it is missing, so the download has a folder to
            // write into.
            if (!file.exists()) {
                File pathFile = new File(file.getParent());
                pathFile.mkdirs();
            }

            mTransferObserver = mTransferUtility.download(mBucketName, fileToDownload, file);

            mTransferObserver.setTransferListener(new TransferListener() {
                @Override
                public void onStateChanged(int id, TransferState state) {
                    // Completion is reported only from this state change, which is the only place
                    // a value of 100 is sent.
                    if (state == TransferState.COMPLETED){
                        sendCallback(100, fileToDownload);
                    }
                }

                @Override
                public void onProgressChanged(int id, long current, long total) {
                    // A zero total means the size is not known yet; skipping it avoids a NaN
                    // percentage.
                    if (total == 0) {
                        return;
                    }
                    // For example, 512 of 2048 bytes gives 25.0, which is sent as 25; a value of
                    // 100 is held back for the COMPLETED state.
                    double progress = ((float) current / (float) total) * 100.0;
                    long roundedProgress = (long) progress;
                    if (roundedProgress != 100){
                        sendCallback((int) roundedProgress, fileToDownload);
                    }
                }

                @Override
                public void onError(int id, Exception ex) {
                    // The transfer is cancelled before the error goes out, and the broadcast
                    // carries its id.
                    mTransferUtility.cancel(id);
                    sendErrorCallback(fileToDownload, id, ex);
                }
            });

            mTransferObserver.getState();
        }else{

            String[] pathFragments = fileToDownload.split("/");
            // Takes the third segment from the end and keeps what follows its first "-": for
            // "root/12-srv/dir/p.jpg" that is "12-srv", giving "srv". A key with fewer than three
            // segments throws here.
            String serverFolder = pathFragments[pathFragments.length-3];
            String server = serverFolder.substring(serverFolder.indexOf("-") + 1);

            // For the example above, the target becomes <filesDir>/srv/media/p.jpg.
            String basePath = getFilesDir().getAbsolutePath() + File.separator + server + File.separator + "media";
            String path = basePath + File.separator + pathFragments[pathFragments.length-1];

            File file = new File(path);
            final File pathFile = new File(file.getParent());
            // The folder is created whether or not it exists; mkdirs does nothing if it is already
            // there.
            pathFile.mkdirs();
            mTransferObserver = mTransferUtility.download(mBucketName, fileToDownload, file);
            // This listener works the same way as the one in the database branch.
            mTransferObserver.setTransferListener(new TransferListener() {
                @Override
                public void onStateChanged(int id, TransferState state) {
                    if (state == TransferState.COMPLETED) {
                        sendCallback(100, fileToDownload);
                    }
                }

                @Override
                public void onProgressChanged(int id, long current, long total) {
                    if (total == 0) {
                        return;
                    }
                    double progress = ((float) current / (float) total) * 100.0;
                    long roundedProgress = (long) progress;
                    if (roundedProgress != 100) {
                        sendCallback((int) roundedProgress, fileToDownload);
                    }
                }

                @Override
                public void onError(int id, Exception ex) {
                    mTransferUtility.cancel(id);
                    sendErrorCallback(fileToDownload, id, ex);
                }
            });
            mTransferObserver.getState();
        }
    }

    /**
     * The exception's message is sent as text, together with the key and the transfer id.
     */
    private void sendErrorCallback(String file, int observerId, Exception ex){
        Intent i = new Intent("com.dalledor.app.iform.core.S3FileDownloadIntentService.ERROR_CALLBACK");
        i.putExtra("transfer_observer_id_extra", observerId);
        i.putExtra("exception_extra", ex.getMessage());
        i.putExtra("filename_extra", file);
        sendBroadcast(i);
    }

    /**
     * Progress values range from 0 to 100, sent together with the requested S3 key rather than the
     * local file name.
     */
    private void sendCallback(int progress, String fileName){
        Intent i = new Intent("com.dalledor.app.iform.core.S3FileDownloadIntentService.PROGRESS_CALLBACK");
        i.putExtra("progress_extra", progress);
        i.putExtra("filename_extra", fileName);
        sendBroadcast(i);
    }
}
