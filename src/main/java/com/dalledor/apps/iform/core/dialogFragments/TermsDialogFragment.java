/*
 * Shows a terms document in a dialog and records the user's acceptance. onCreateDialog loads the
 * url argument into a WebView and keeps Accept disabled until the enclosing ScrollView reports a
 * scroll. Accept then stores the eula or privacy flag in the default shared preferences and hands
 * control back to the host. The host activity must implement both TermsCallback and
 * FragmentClosed, and it is notified from onDetach when the fragment goes away.
 */
package com.dalledor.apps.iform.core.dialogFragments;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ScrollView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.util.TermsCallback;

/**
 * A simple {@link DialogFragment} showing the terms document loaded from the "url" argument. The "isPrivacy"
 * argument tells whether the document is the privacy agreement or the EULA.
 */
public class TermsDialogFragment extends DialogFragment {

    private WebView mWebView;
    private Button mAccept;
    private ScrollView mScrollView;
    private TermsCallback mTermsCallback;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Both callbacks come from getActivity, which is set once super.onAttach returns; a host
        // missing either interface throws ClassCastException here.
        mTermsCallback = (TermsCallback) getActivity();
        mFragmentClosed = (FragmentClosed) getActivity();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.fragment_terms, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setView(view);

        mWebView = (WebView) view.findViewById(R.id.tv_document_text);
        mAccept = (Button) view.findViewById(R.id.btn_accept);
        mScrollView = (ScrollView) view.findViewById(R.id.scrollview_terms_frag);

        mAccept.setEnabled(false);

        final String url = getArguments().getString("url");
        final boolean isPrivacy = getArguments().getBoolean("isPrivacy");

        // A single editor is captured by the Accept listener and used for whichever flag it
        // writes.
        final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences
                (getContext()).edit();

        mWebView.loadUrl(url);
        // The accept button is enabled once the user scrolls the document
        mScrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver
                .OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                mAccept.setEnabled(true);
            }
        });
        mAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Privacy acceptance calls closeFreeTrialActivity; EULA acceptance instead asks
                // the host to load the privacy agreement next.
                if (isPrivacy) {
                    editor.putBoolean("privacy", true);
                    // commit writes synchronously, so the flag is stored before the host callback
                    // runs.
                    editor.commit();
                    mTermsCallback.closeFreeTrialActivity();
                    dismiss();
                } else {
                    editor.putBoolean("eula", true);
                    editor.commit();
                    mTermsCallback.loadPrivacyAgreement();
                    dismiss();
                }
            }
        });
        return builder.create();
    }

    private FragmentClosed mFragmentClosed;

    public interface FragmentClosed {
        void onFragmentClosed();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Every detach notifies the host, so it learns the dialog closed even if Accept was never
        // pressed.
        mFragmentClosed.onFragmentClosed();
    }
}
