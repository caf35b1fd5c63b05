package com.dalledor.apps.iform.core.dialogFragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.data.ZCCompanyInfo;
import com.dalledor.apps.iform.core.interfaces.S3DownloadListener;

import java.util.ArrayList;

/**
 * The {@link DialogFragment} that shows the download progress of each file.
 */
public class ProgressDialogFragment extends DialogFragment {

    private AlertDialog mDialog;
    private S3DownloadListener mListener;
    private View mView;
    /**
     * mFilesCount is the number of requested files. mFinishedCount counts calls to setProgress
     * that report exactly 100.
     */
    private int mFilesCount;
    private int mFinishedCount;

    /**
     * The {@link DialogFragment} lifecycle method.
     *
     * {@inheritDoc}
     *
     * @param context - the Context that is attaching this to an activity
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mListener = (S3DownloadListener) context;
    }

    /**
     * {@link DialogFragment} lifecycle
     *
     * {@inheritDoc}
     *
     * @param activity - the Activity that is attaching this to an activity
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mListener = (S3DownloadListener) activity;
    }

    /**
     * {@link DialogFragment} lifecycle method.
     *
     * {@inheritDoc}
     */
    @Override
    public void onStart() {
        super.onStart();
        // Dialog buttons exist only once the dialog is shown, so OK is disabled here rather than
        // in onCreateDialog.
        mDialog = (AlertDialog) getDialog();
        mDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
    }

    /**
     * The {@link DialogFragment} lifecycle method. Builds the {@link View} to be displayed to the user.
     *
     * {@inheritDoc}
     *
     * @param savedInstanceState - any saved information handled by the parameter
     *
     * @return the newly built {@link AlertDialog}
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // The "filename_key" list must be present. An empty list starts no downloads.
        final ArrayList<String> filenames = getArguments().getStringArrayList("filename_key");

        mFilesCount = filenames.size();

        mView = LayoutInflater.from(getContext()).inflate(R.layout.fragment_dialog_progress, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        builder.setView(mView);
        builder.setTitle(R.string.downloading);

        ZCCompanyInfo info = ZCCompanyInfo.getSharedCompanyInfo();
        LinearLayout layout = (LinearLayout) mView.findViewById(R.id.root_ll);

        ColorStateList.valueOf(info.getBaseColorInt());

        for (String filename : filenames) {

            TextView textView = new TextView(getContext());
            // Only the last path segment is shown, but the full filename builds the tags. For
            // "forms/img/a.png" the text is "a.png" and the tag is "forms/img/a.pngtextview".
            String[] paths = filename.split("/");
            String name = paths[paths.length - 1];

            textView.setText(name);
            textView.setTag(filename + "textview");
            ProgressBar progressBar = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleHorizontal);
            progressBar.setTag(filename + "progressbar");
            progressBar.setMax(100);

            layout.addView(textView);
            layout.addView(progressBar);

            // A download is started for each file while the dialog is being built.
            mListener.startDownload(filename);
        }

        builder.setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Cancel tells the listener before closing the dialog.
                mListener.onDownloadCanceled();
                dismiss();
            }
        });

        builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dismiss();
            }
        });

        return builder.create();
    }

    /**
     * Method to set the progress and update the UI. The progress bar updates are posted to the UI thread.
     *
     * @param progress     - the progress to set
     * @param filename - the filename to use for finding the correct {@link ProgressBar}
     * @param errorMessage  - the error message to display, if any. If this is not null, it is assumed that the task
     *                     has encountered an error
     */
    public void setProgress(int progress, String filename, String errorMessage) {

        // filename must match a requested filename exactly, or these lookups return null.
        final TextView textView = (TextView) mView.findViewWithTag(filename + "textview");
        final ProgressBar progressBar = (ProgressBar) mView.findViewWithTag(filename +
                "progressbar");


        // Each call reporting 100 counts once, so a file must report 100 only once to keep the
        // count right.
        if (progress == 100) {
            ++mFinishedCount;
        }

        // Once every file has finished, OK is enabled and Cancel disabled. With 3 files, the third
        // report of 100 does this.
        if (mFinishedCount == mFilesCount) {
            if (getDialog().isShowing()) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                        mDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(false);
                    }
                });
            }
        }

        if (errorMessage == null) {
            // The bar update is posted to the UI thread because setProgress may be called off it.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressBar.setProgress(progress);
                }
            });

        } else {
            // On error, the error text is prefixed to the file name and the bar is filled and
            // tinted red. An error does not count as finished unless progress is 100.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    textView.setText(getResources().getString(R.string.error_downloading) +
                            textView.getText());
                    ColorStateList tintColor = ColorStateList.valueOf(Color.RED);

                    // setProgressTintList exists only from API 21, so older devices keep the default tint.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        progressBar.setProgressTintList(tintColor);
                    }
                    progressBar.setProgress(100);

                    Toast.makeText(getContext(), errorMessage, Toast.LENGTH_LONG).show();
                }
            });
        }
    }
}
