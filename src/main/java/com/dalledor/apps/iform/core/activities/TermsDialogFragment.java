/*
 * Shows a legal document loaded from a URL in a WebView and records its acceptance in the default
 * SharedPreferences. The accept button starts disabled and is enabled by the first scroll change
 * of the surrounding ScrollView. The arguments "url" and "isPrivacy" pick the page and which flag
 * is written, "eula" or "privacy". Accepting the EULA asks the host to load the privacy agreement,
 * while accepting privacy asks it to close the free-trial activity. The host activity must
 * implement both TermsCallback and FragmentClosed, and it is notified on detach.
 */
package com.dalledor.apps.iform.core.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ScrollView;

import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.util.TermsCallback;

public class TermsDialogFragment extends DialogFragment {

    Button mAccept;
    TermsCallback mTermsCallback;
    private ScrollView mScrollView;
    private WebView mWebView;
    private FragmentClosed mFragmentClosed;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Both casts target the same host activity, so a host lacking either interface fails here
        // with a ClassCastException.
        mTermsCallback = (TermsCallback) getActivity();
        mFragmentClosed = (FragmentClosed) getActivity();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        View rootView = LayoutInflater.from(getContext()).inflate(R.layout.fragment_terms, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setView(rootView);

        mWebView = (WebView) rootView.findViewById(R.id.tv_document_text);
        mAccept = (Button) rootView.findViewById(R.id.btn_accept);
        mScrollView = (ScrollView) rootView.findViewById(R.id.scrollview_terms_frag);
        // The button stays off until the scroll listener below fires.
        mAccept.setEnabled(false);

        String url = getArguments().getString("url");
        final boolean isPrivacy = getArguments().getBoolean("isPrivacy");
        // Both branches of the click handler share one editor, and commit writes synchronously
        // before the host callback runs.
        final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();

        mWebView.loadUrl(url);

        mScrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                // This fires on any scroll change, not only on reaching the end, so a single small
                // scroll is enough to allow accepting.
                mAccept.setEnabled(true);
            }
        });

        mAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (!isPrivacy) {
                    editor.putBoolean("eula", true);
                    editor.commit();
                    mTermsCallback.loadPrivacyAgreement();
                    dismiss();
                } else {
                    editor.putBoolean("privacy", true);
                    editor.commit();
                    mTermsCallback.closeFreeTrialActivity();
                    dismiss();
                }
            }
        });

        return builder.create();
    }

    /**
     * This runs on every detach, whether or not the user pressed accept, so the host hears about
     * each closing of the dialog.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        mFragmentClosed.onFragmentClosed();
    }

    public interface FragmentClosed{
        void onFragmentClosed();
    }
}
