/*
 * Runs single sign-on inside a WebView. The page named by the "URL" intent extra is loaded, and
 * after each page finishes, the cookies for its URL are parsed for ssoUserName and ssoToken. Once
 * both are known, they are set on the ServerProxy singleton as username and password with the SSO
 * flag on and saved to the default SharedPreferences. All WebView cookies are then cleared and the
 * activity finishes with RESULT_OK. The Back key walks the WebView history and, when none is left,
 * returns to LoginActivity.
 */
package com.dalledor.apps.iform.core.server;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.activities.LoginActivity;
import com.dalledor.apps.iform.core.util.ZLog;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;

public class SingleSignOnActivity extends Activity {

    private ServerProxy _sp;
    private WebView ssoWebView;
    /**
     * Kept across page loads, so the name and token may come from different pages.
     */
    private String ssoToken;
    private String ssoUserName;
    private static String TAG = "SSOHandler";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sso_webview);

        Bundle bundle = getIntent().getExtras();
        // The launching intent must carry extras; without a "URL" entry an empty URL is loaded.
        String ssoURL = bundle.getString("URL", "");
        _sp = ServerProxy.getInstance();

        ZLog.d(TAG,"sso token = " + ssoToken);


        ssoWebView = (WebView)findViewById(R.id.sso_webview);

        WebSettings webSettings = ssoWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAppCacheEnabled(false);

        ssoWebView.loadUrl(ssoURL);

        ssoWebView.setWebViewClient(new WebViewClient(){

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url){
                ssoWebView.loadUrl(url);
                return false;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl){
                // Load errors are only logged; the page is not retried and the activity stays
                // open.
                ZLog.d(TAG,"sso error code = " + errorCode + " message = " + description);
            }

            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error){
                //cancel handling of this request
                handler.cancel();
                // The load is cancelled first and the dialog offers only a dismiss button, so the
                // page stays unloaded and the user remains in this activity.
                AlertDialog.Builder builder = new AlertDialog.Builder(SingleSignOnActivity.this);
                builder.setMessage(R.string.invalid_ssl_certificate);
                builder.setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Cookies are read for the page that just finished; a null result means none are
                // set and nothing happens.
                String headerCookie = CookieManager.getInstance().getCookie(url);
                if(headerCookie != null) {
                    HashMap<String, String> foundItems = formatCookie(headerCookie);

                    // The first user name seen is kept; later pages cannot replace it.
                    if (foundItems.containsKey("ssoUserName") && ssoUserName == null) {
                        ssoUserName = foundItems.get("ssoUserName");
                    }

                    String token = null;
                    if(foundItems.containsKey("ssoToken")){
                        token = foundItems.get("ssoToken");
                    }

                    if (token != null) {
                        try {
                            // The token is URL-decoded before storage; for example, a cookie value
                            // t%2B1 becomes t+1.
                            ssoToken = URLDecoder.decode(token, "UTF-8");
                            ZLog.d(TAG, "sso token received");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }

                    // The user name cookie must also be present on this page, even if ssoUserName
                    // was captured earlier. The token is stored both in ServerProxy and in
                    // preferences under "password".
                    if (foundItems.containsKey("ssoUserName") && ssoUserName != null && ssoToken != null) {
                        _sp.setSsoFlag(true);
                        _sp.setUsername(ssoUserName);
                        _sp.setPassword(ssoToken);
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                        SharedPreferences.Editor editor;
                        editor = prefs.edit();
                        ZLog.d(TAG, "ssohandler set username = " + ssoUserName);
                        editor.putString("username", ssoUserName);
                        editor.putString("password", ssoToken);
                        editor.apply();

                        setResult(RESULT_OK);
                        // Cookies are cleared before finishing, so a later sign-on in the WebView
                        // does not see this session's cookies.
                        clearCookies();
                        finish();
                    }
                }
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                //TODO: possibly store the cookie URL and search the cookie during onPageFinished
                return null;
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Check if the key event was the Back button and if there's history
        if ((keyCode == KeyEvent.KEYCODE_BACK) && ssoWebView.canGoBack()) {
            ssoWebView.goBack();
            return true;
        }
        //Return to login screen
        else if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Without history, Back opens LoginActivity and finishes this activity, then still
            // passes the key to the default handling.
            Intent i = new Intent(SingleSignOnActivity.this, LoginActivity.class);
            startActivity(i);
            finish();
        }
        // If it wasn't the Back key or there's no web page history, bubble up to the default
        // system behavior (probably exit the activity)
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Only the first three semicolon-separated entries are parsed, and fewer than three yields an
     * empty map; for example, "ssoUserName=u1; ssoToken=t%2B1; x=y" maps all three keys. An entry
     * is kept only when splitting on "=" gives exactly two pieces, so "a=b=c" is dropped.
     */
    private HashMap<String, String> formatCookie(String cookieString){
        String[] arrayCookies = cookieString.split(";");
        HashMap<String, String> hmCookie = new HashMap<String, String>();
        /*we only want to parse the first three items*/
        if(arrayCookies.length < 3) return hmCookie;
        for(int i = 0; i < 3; ++i) {
            String[] itemPieces = arrayCookies[i].split("=");
            if (itemPieces.length == 2) {
                String key = itemPieces[0].trim();
                String value = itemPieces[1].trim();
                hmCookie.put(key, value);
            }
        }
        return hmCookie;
    }

    @SuppressWarnings("deprecation")
    public void clearCookies() {
        // API 21 and later use removeAllCookies plus flush. Older versions use removeAllCookie and
        // removeSessionCookie. Both paths are wrapped in a CookieSyncManager start, stop and sync.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().removeAllCookies(null);
            CookieSyncManager.createInstance(this);
            CookieSyncManager.getInstance().startSync();
            CookieManager.getInstance().flush();
            CookieSyncManager.getInstance().stopSync();
            CookieSyncManager.getInstance().sync();
        } else {
            CookieSyncManager cookieSyncMngr=CookieSyncManager.createInstance(this.getApplicationContext());
            cookieSyncMngr.startSync();
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookie();
            cookieManager.removeSessionCookie();
            cookieSyncMngr.stopSync();
            cookieSyncMngr.sync();
        }
    }
}
