/*
 * Gives scripts a blocking subset of the browser XMLHttpRequest API on top of HttpURLConnection.
 * open parses the URL and creates an HTTPS or plain connection with the request method.
 * setRequestHeader sets headers on whichever connection open chose, and send performs the request
 * and stores the body for the responseText property. Calls must come in that order, because the
 * header and send paths use the connection that open stored.
 */
package com.dalledor.apps.iform.core.ScriptableObjects;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.annotations.JSFunction;
import org.mozilla.javascript.annotations.JSGetter;

public class XMLHttpRequest extends ScriptableObject {

    private static final long serialVersionUID = 2132823489286588L;
    private static final String TAG = "XMLHttpRequest";

    private HttpURLConnection mHttpURLConnection;
    private HttpsURLConnection mHttpsURLConnection;

    /**
     * Set by open and read by setRequestHeader and send to choose which of the two connection
     * fields is current.
     */
    private boolean mIsHttps = false;

    public XMLHttpRequest() {
    }

    @Override
    public String getClassName() {
        return TAG;
    }

    /**
     * Body of the last send; reset to null at the start of each send and left null if the request
     * fails.
     */
    private String response;

    /**
     * The async, user and password arguments are not read here; the request always runs
     * synchronously inside send.
     */
    @JSFunction
    public void open(String method, String url, boolean async, String user, String password) {
        try {
            // Each failure is logged and rethrown through Context.reportRuntimeError, so the
            // script sees a runtime error instead of a Java exception.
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
            throw Context.reportRuntimeError(e.toString());
        } catch (ProtocolException e) {
            Log.e(TAG, e.getMessage(), e);
            throw Context.reportRuntimeError(e.toString());
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
            throw Context.reportRuntimeError(e.toString());
        }
    }

    @JSFunction
    public void send(final String data) {
        response = null;
        // Run the request on a separate thread and wait for it to finish.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // HttpsURLConnection extends HttpURLConnection, so either field can act as the
                    // connection; open must have run first so that the chosen field is set.
                    HttpURLConnection connection = mIsHttps ? mHttpsURLConnection : mHttpURLConnection;
                    String method = connection.getRequestMethod();
                    // A body is written only when data is non-null and the method is neither GET
                    // nor HEAD, encoded as UTF-8; setDoOutput must come before getOutputStream.
                    if (data != null && !"GET".equals(method) && !"HEAD".equals(method)) {
                        connection.setDoOutput(true);
                        OutputStream os = connection.getOutputStream();
                        try {
                            os.write(data.getBytes("UTF-8"));
                        } finally {
                            os.close();
                        }
                    }

                    // HttpURLConnection throws IOException here for an HTTP error status, so error
                    // responses also leave response null.
                    InputStream is = connection.getInputStream();

                    // The reader uses the platform default charset, and the body is copied in
                    // chunks of up to 4096 chars until read returns -1.
                    InputStreamReader reader = new InputStreamReader(is);
                    BufferedReader br = new BufferedReader(reader);
                    char[] buffer = new char[4096];
                    int count;
                    StringBuilder builder = new StringBuilder();
                    try {
                        while ((count = br.read(buffer)) != -1) {
                            builder.append(buffer, 0, count);
                        }
                    } finally {
                        br.close();
                    }
                    response = builder.toString();
                } catch (IOException e) {
                    // On failure response stays null.
                    Log.d(TAG, e.getMessage(), e);
                } finally {
                    if (mHttpsURLConnection != null) {
                        mHttpsURLConnection.disconnect();
                    }
                }
            }
        });
        // join blocks the calling thread until the worker finishes, so responseText is ready once
        // send returns; an interrupted wait is only logged, and send may then return before
        // response is set.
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

    /**
     * Must be called after open and before send; the header goes on the connection that open
     * created for the URL's protocol.
     */
    @JSFunction("setRequestHeader")
    public void setRequestHeader(String name, String value) {
        if (mIsHttps) {
            mHttpsURLConnection.setRequestProperty(name, value);
        } else {
            mHttpURLConnection.setRequestProperty(name, value);
        }
    }
}
