package com.dalledor.apps.iform.core.ScriptableObjects;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.annotations.JSFunction;
import org.mozilla.javascript.annotations.JSGetter;

/**
 * Script-side HTTP client. open keeps an HttpsURLConnection when the scheme is "https" and an
 * HttpURLConnection otherwise. Later calls use whichever mIsHttps selects.
 */
public class XMLHttpRequest extends ScriptableObject {

    private static final long serialVersionUID = 2132823489286588L;
    private static final String TAG = "XMLHttpRequest";

    private HttpURLConnection mHttpURLConnection;
    private HttpsURLConnection mHttpsURLConnection;

    private boolean mIsHttps = false;

    public XMLHttpRequest() {
    }

    @Override
    public String getClassName() {
        return TAG;
    }

    private String response;

    @JSFunction
    public void open(String method, String url, boolean async, String user, String password) {
        try {
            URL newURL = new URL(url);
            String protocol = newURL.getProtocol();

            mIsHttps = "https".equals(protocol);

            if (mIsHttps) {
                mHttpsURLConnection = (HttpsURLConnection) newURL.openConnection();
                mHttpsURLConnection.setRequestMethod(method);
            } else {
                mHttpURLConnection = (HttpURLConnection) newURL.openConnection();
                mHttpURLConnection.setRequestMethod(method);
            }
        } catch (MalformedURLException e) {
            Log.e(TAG, e.getMessage(), e);
        } catch (ProtocolException e) {
            Log.e(TAG, e.getMessage(), e);
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    @JSFunction
    public void send(String data) {
        // Run the request on a separate thread and wait for it to finish.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    InputStream is;

                    if (mIsHttps) {
                        is = mHttpsURLConnection.getInputStream();
                    } else {
                        is = mHttpURLConnection.getInputStream();
                    }

                    InputStreamReader reader = new InputStreamReader(is);
                    BufferedReader br = new BufferedReader(reader);
                    String line;
                    StringBuilder builder = new StringBuilder();
                    while ((line = br.readLine()) != null) {
                        // readLine strips line terminators, so a body of "a\nb" is stored as "ab".
                        builder.append(line);
                    }
                    response = builder.toString();
                } catch (IOException e) {
                    // On failure response keeps its previous value, or null if no request has
                    // succeeded.
                    Log.d(TAG, e.getMessage(), e);
                } finally {
                    if (mHttpsURLConnection != null) {
                        mHttpsURLConnection.disconnect();
                    }
                }
            }
        });
        thread.start();

        try {
            thread.join();
        } catch (InterruptedException e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    @JSGetter("responseText")
    public String responseText() {
        Log.d(TAG, "responseText: " + response);
        return response;
    }

    @JSFunction("setRequestHeader")
    public void setRequestHeader(String name, String value) {
        if (mIsHttps) {
            mHttpsURLConnection.setRequestProperty(name, value);
        } else {
            mHttpURLConnection.setRequestProperty(name, value);
        }
    }
}
