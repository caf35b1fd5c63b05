/*
 * Lets the user browse an S3 bucket below a fixed root prefix and download database or media files
 * from it. A background listing task fills one shared list of folder prefixes and object keys,
 * which the adapter displays. Clicking an entry either opens a progress dialog to download it or
 * lists that folder, and Back trims the path one level at a time. Downloads run in a separate
 * intent service started by startDownload, which reports progress and errors as broadcasts that
 * this activity forwards to the dialog tagged "downloads". A cancelled download, or a reported
 * error, starts a background task that cancels transfers through the transfer utility.
 */
package com.dalledor.apps.iform.core.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.amazonaws.auth.BasicSessionCredentials;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferType;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.ListObjectsRequest;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.google.android.material.snackbar.Snackbar;
import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.adapters.S3DownloadListAdapter;
import com.dalledor.apps.iform.core.data.ZCCompanyInfo;
import com.dalledor.apps.iform.core.dialogFragments.PleaseWaitDialogFragment;
import com.dalledor.apps.iform.core.dialogFragments.ProgressDialogFragment;
import com.dalledor.apps.iform.core.interfaces.S3DownloadListener;
import com.dalledor.apps.iform.core.interfaces.S3FileClickHandler;
import com.dalledor.apps.iform.core.services.S3FileDownloadIntentService;
import com.dalledor.apps.iform.core.util.AmazonS3Util;
import com.dalledor.apps.iform.core.util.Util;

import java.util.ArrayList;
import java.util.List;

public class S3SelectDownloadActivity extends AppCompatActivity implements S3DownloadListener, S3FileClickHandler {

    private String mBucketName = "mobile-client-logs-2018";
    private AmazonS3Client mS3Client;
    /**
     * Prefix currently listed. onBackPressed compares it with the root literal to decide when to
     * leave the activity.
     */
    private String mCurrentDirectory = "Android-db-files/";

    /**
     * Rows for the current folder, shared by the listing task, the adapter and the download-all
     * button. Each listing clears and refills it.
     */
    private ArrayList<String> mTransferRecordObjects;

    private Toolbar mToolbar;
    private RecyclerView mRecyclerView;
    private S3DownloadListAdapter mAdapter;

    private TextView mCurrentDirectoryTextView;

    private Button mDownloadAll;

    /**
     * Registered in onCreate and unregistered in onDestroy, so broadcasts are handled only while
     * the activity exists.
     */
    private BroadcastReceiver mReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_s3_select_download);

        mToolbar = findViewById(R.id.toolbar);
        ZCCompanyInfo companyInfo = ZCCompanyInfo.getSharedCompanyInfo();
        mToolbar.setTitleTextColor(companyInfo.getTopTextColorInt());
        setSupportActionBar(mToolbar);

        Util.prepareSupportActionBar( this,getResources().getString(R.string.download_from_s3),true);


        IntentFilter intentFilter = new IntentFilter();
        // The progress action is also sent as the "callback" extra in startDownload. The error
        // action is matched here the same way.
        intentFilter.addAction("com.dalledor.app.iform.core.S3FileDownloadIntentService.PROGRESS_CALLBACK");
        intentFilter.addAction("com.dalledor.app.iform.core.S3FileDownloadIntentService.ERROR_CALLBACK");
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Found by the same "downloads" tag used when the dialog is added. It is null when
                // no download dialog is showing, hence the checks below.
                ProgressDialogFragment progressDialog = (ProgressDialogFragment)getSupportFragmentManager().findFragmentByTag("downloads");
                if (intent.getAction().equals("com.dalledor.app.iform.core.S3FileDownloadIntentService.PROGRESS_CALLBACK")) {
                    Bundle extras = intent.getExtras();
                    int percentage = extras.getInt("progress_extra");
                    String fileName = extras.getString("filename_extra");

                    if (progressDialog != null) {
                        progressDialog.setProgress(percentage, fileName, null);    // null error msg
                    }
                }
                else if (intent.getAction().equals("com.dalledor.app.iform.core.S3FileDownloadIntentService.ERROR_CALLBACK")) {
                    Bundle extras = intent.getExtras();
                    int transferObserverId = extras.getInt("transfer_observer_id_extra");
                    String errorMsg = extras.getString("exception_extra");
                    String fileName = extras.getString("filename_extra");

                    // Cancels only the failed transfer, found by its observer id. Other running
                    // downloads are left alone.
                    new TransferUtilityHelperTask(false).execute(transferObserverId);

                    if (progressDialog != null) {
                        // Reporting 100 percent together with an error message finishes this
                        // file's entry in the dialog as a failure.
                        progressDialog.setProgress(100, fileName, errorMsg);
                    }
                }
            }
        };
        registerReceiver(mReceiver, intentFilter);


        mDownloadAll = findViewById(R.id.s3_download_all);
        mDownloadAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog receives every row the last listing put in the shared list, under the
                // same "filename_key" argument that a single-file click uses.
                ProgressDialogFragment progressDlg = new ProgressDialogFragment();
                Bundle bundle = new Bundle();
                bundle.putStringArrayList("filename_key", mTransferRecordObjects);
                progressDlg.setArguments(bundle);
                progressDlg.setCancelable(false);
                getSupportFragmentManager().beginTransaction().add(progressDlg, "downloads").commit();
            }
        });

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        mCurrentDirectoryTextView = (TextView)findViewById(R.id.s3_current_directory);
        mCurrentDirectoryTextView.setTextColor(companyInfo.getTextColorInt());
        // The font size preference is stored as a string. With no value set, the default "16"
        // gives 16sp.
        float labelValue = Float.valueOf(prefs.getString("labelFontSize", "16"));
        mCurrentDirectoryTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, labelValue);

        mCurrentDirectoryTextView.setText(mCurrentDirectory);

        mRecyclerView = findViewById(R.id.s3_download_recyclerview);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);


        /*------- create and set adapter on recyclerview ---------*/
        mAdapter = new S3DownloadListAdapter(this);
        mRecyclerView.setAdapter(mAdapter);


        // Created before the first listing task runs, because that task clears and fills this
        // list.
        mTransferRecordObjects = new ArrayList<>();

        // First listing, at the same root prefix that mCurrentDirectory starts with.
        new GetFileListFromS3Task().execute("Android-db-files/");

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mReceiver);
    }


    @Override
    public void onFileClicked(String filename) {

        // The last path segment identifies media files. For example, "a/media/media_1.jpg" splits
        // so that its last token is "media_1.jpg".
        String[] tokens = filename.split("/");

        // Keys ending in .db, and keys whose last segment starts with "media_", are downloaded.
        // Every other entry is treated as a folder and listed.
        if (filename.endsWith(".db") || tokens[tokens.length-1].startsWith("media_")) {

            ProgressDialogFragment downloadDlg = new ProgressDialogFragment();
            downloadDlg.setCancelable(false);

            Bundle bundle = new Bundle();

            ArrayList<String> filenames = new ArrayList<>();
            filenames.add(filename);
            bundle.putStringArrayList("filename_key", filenames);

            downloadDlg.setArguments(bundle);
            downloadDlg.setCancelable(false);
            getSupportFragmentManager().beginTransaction().add(downloadDlg, "downloads").commit();
        }
        else if (filename.endsWith("media/")) {
            mCurrentDirectory = filename;
            mCurrentDirectoryTextView.setText(mCurrentDirectory);

            new GetFileListFromS3Task().execute(mCurrentDirectory);

            mDownloadAll.setVisibility(View.VISIBLE);
        }
        else {
            mCurrentDirectory = filename;
            mCurrentDirectoryTextView.setText(mCurrentDirectory);

            new GetFileListFromS3Task().execute(mCurrentDirectory);
        }
    }

    @Override
    public void onBackPressed() {
        if (mCurrentDirectory.equals("Android-db-files/")) {
            finish();
            return;
        }

        mDownloadAll.setVisibility(View.GONE);
        // Drops the last segment. For example, "Android-db-files/a/media/" splits into three
        // tokens, because split drops the trailing empty string. The loop keeps the first two and
        // gives "Android-db-files/a/". The button is hidden on every step up.
        String[] tokens = mCurrentDirectory.split("/");

        StringBuilder currentPath = new StringBuilder();
        for (int i=0; i<tokens.length-1; i++) {
            currentPath.append(tokens[i]).append("/");
        }
        mCurrentDirectory = currentPath.toString();
        mCurrentDirectoryTextView.setText(mCurrentDirectory);

        new GetFileListFromS3Task().execute(mCurrentDirectory);
    }

    @Override
    public void onDownloadCanceled() {
        // Shows the error snackbar first, then cancels every download transfer.
        showSnackBar(getResources().getString(R.string.download_error));

        // Called with no parameters: when cancelAll is true, params is never read.
        new TransferUtilityHelperTask(true).execute();
    }


    @Override
    public void startDownload(String filename) {
        // Hands the key to the service, along with the action name the service should broadcast
        // progress on.
        Intent intent = new Intent(S3SelectDownloadActivity.this, S3FileDownloadIntentService.class);
        intent.putExtra("filename_extra", filename);
        intent.putExtra(
                "callback",
                "com.dalledor.app.iform.core.S3FileDownloadIntentService.PROGRESS_CALLBACK"
        );
        startService(intent);
    }


    /*
     * A background task to get the list of folders and files under the given S3 folder
     */
    private class GetFileListFromS3Task extends AsyncTask<String, Void, Void> {

        /**
         * Filled in doInBackground, read on the background thread.
         */
        private List<S3ObjectSummary> s3ObjectList;
        private PleaseWaitDialogFragment dialog;

        @Override
        protected void onPreExecute() {
            dialog = new PleaseWaitDialogFragment();
            // Added without a tag and kept in a field so that onPostExecute can dismiss it.
            getSupportFragmentManager().beginTransaction().add(dialog, null).commit();
        }

        @Override
        protected Void doInBackground(String... params) {
            String folderName = params[0];  // current folder or file path

            // The client is rebuilt on every listing.
            mS3Client = AmazonS3Util.getAwsS3Client("us-east-1", AmazonS3Util.getCredentialsProvider());
            // With the "/" delimiter, object summaries are the keys directly inside the prefix,
            // and common prefixes are its immediate subfolders. For example, the prefix
            // "Android-db-files/" and the key "Android-db-files/a/x.db" give the common prefix
            // "Android-db-files/a/".
            ListObjectsRequest listObjectRequest = new ListObjectsRequest()
                    .withBucketName(mBucketName)
                    .withPrefix(folderName)
                    .withDelimiter("/");
            ObjectListing objects = mS3Client.listObjects(listObjectRequest);
            s3ObjectList = objects.getObjectSummaries();

            // retrieving only folders (common prefixes)
            objects = mS3Client.listObjects(listObjectRequest);
            List<String> commonPrefixes = objects.getCommonPrefixes();

            // Folders are placed first, then files, in the order S3 returns them.
            mTransferRecordObjects.clear();
            mTransferRecordObjects.addAll(commonPrefixes);

            for (S3ObjectSummary summary : s3ObjectList) {
                // Skips the folder's own placeholder key. It compares with mCurrentDirectory
                // rather than folderName, and the two are equal because each caller passes
                // mCurrentDirectory, or at the start the same literal.
                if (!summary.getKey().equals(mCurrentDirectory))
                    mTransferRecordObjects.add(summary.getKey());
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            // Runs on the UI thread: it closes the wait dialog, then hands the refilled list to
            // the adapter.
            dialog.dismiss();
            mAdapter.setData(mTransferRecordObjects);
        }
    }


    /*
     * A background async task that cancels one download transfer, or all download transfers
     */
    public class TransferUtilityHelperTask extends AsyncTask<Integer, Void, Void> {

        TransferUtility mTransferUtility;
        /**
         * Chooses between cancelling all downloads and cancelling one transfer whose id is passed
         * as the first parameter.
         */
        boolean mCancelAll;

        public TransferUtilityHelperTask(boolean cancelAll) {
            mCancelAll = cancelAll;
        }

        @Override
        protected Void doInBackground(Integer... params) {
            BasicSessionCredentials credentialsProvider = AmazonS3Util.getCredentialsProvider();
            mTransferUtility = AmazonS3Util.getTransferUtility(getApplicationContext(), "us-east-1", credentialsProvider);

            if (mCancelAll) {
                mTransferUtility.cancelAllWithType(TransferType.DOWNLOAD);
            }
            else {
                // When not cancelling all, a transfer id must be passed to execute, or this read
                // fails.
                int id = params[0];
                mTransferUtility.cancel(id);
            }

            return null;
        }
    }


    /**
     * Only the download-complete and download-error messages produce a snackbar. Any other text is
     * ignored.
     */
    private void showSnackBar(String message) {
        RelativeLayout layout = findViewById(R.id.root);
        if (message.equals(getResources().getString(R.string.download_complete))) {

            // Stays indefinitely until its dismiss action is tapped. The action is green for
            // completion and red for errors.
            final Snackbar snackbar = Snackbar.make(layout, message, Snackbar.LENGTH_INDEFINITE);
            snackbar.setActionTextColor(Color.GREEN);
            snackbar.setAction(R.string.dismiss, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    snackbar.dismiss();
                }
            });
            snackbar.show();
        }
        else if (message.equals(getResources().getString(R.string.download_error))) {
            final Snackbar snackbar = Snackbar.make(layout, message, Snackbar.LENGTH_INDEFINITE);
            snackbar.setActionTextColor(Color.RED);
            snackbar.setAction(R.string.dismiss, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    snackbar.dismiss();
                }
            });
            snackbar.show();
        }
    }
}
