/*
 * Logs a user in to an XML-RPC endpoint built from a host name, sending the credentials together
 * with device and app details. The constructor fixes the URL, the client and the application
 * context. login collects the app's version name and label, the GCM registration id and a device
 * identifier, then makes one remote call. A failure to read package info is rethrown as
 * XMLRPCException, the exception type login declares.
 */
package com.dalledor.apps.iform.core.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.dalledor.apps.iform.core.EMApplication;
import com.dalledor.apps.iform.core.server.gcm.GcmHelper;

import java.util.Date;
import java.util.Locale;

import org.xmlrpc.android.XMLRPCClient;
import org.xmlrpc.android.XMLRPCException;

public class DataBaseUploadHelper {

    private Context context;
    private XMLRPCClient _xmlrpcClient;
    private String _xmlrpcURL;
    private String _username;
    private String _password;

    public DataBaseUploadHelper(String program, String user, String password) {
        _username = user;
        _password = password;
        _xmlrpcURL = "https://" + program + "/exzact/xmlrpc2.php";
        _xmlrpcClient = new XMLRPCClient(_xmlrpcURL);
        this.context = EMApplication.getInstance().getApplicationContext();
    }
    public String getPassword(){
        return _password;
    }
    public Boolean login() throws XMLRPCException {
        ZLog.i("DataBaseUploadHelper", "Login");
        // Rebuilds the client if the field has been cleared, because the constructor is the only
        // other place that sets it.
        if(_xmlrpcClient == null)
            _xmlrpcClient = new XMLRPCClient(_xmlrpcURL);
        Date fecha = new Date();
        // fecha2 is a second Date holding the same instant, and it is sent as the login timestamp.
        Date fecha2 = new Date( fecha.getTime() );
        String versionName, appName;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionName = packageInfo.versionName;

            final PackageManager pm = context.getPackageManager();
            ApplicationInfo ai = pm.getApplicationInfo( context.getPackageName(), 0);
            appName = (String) pm.getApplicationLabel(ai);
        } catch (PackageManager.NameNotFoundException e) {
            throw new XMLRPCException(e.toString());
        }
        // A fixed version string is used when the package reports none.
        if(versionName==null) versionName = "9.9.9.999";
        String GCM = GcmHelper.getRegistrationId(context);

        TelephonyManager tm = (TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE);

        String deviceId = tm.getDeviceId();

        // When the telephony service gives no id, a substitute is built from "35" plus 13 digits,
        // each the last digit of a Build field's length. For example, a MODEL of "Pixel 4" (7
        // chars) adds 7 and a 10-char BRAND adds 0. Every %d receives a value from 0 to 9, so the
        // result is always 15 characters.
        if (deviceId == null) {
            int chars_count;
            // Below API 21 the single CPU_ABI string is measured, and from 21 on the first entry
            // of SUPPORTED_ABIS is measured.
            if (Build.VERSION.SDK_INT<21) {
                chars_count = Build.CPU_ABI.length();
            } else {
                chars_count = Build.SUPPORTED_ABIS[0].length();
            }
            deviceId = String.format(Locale.US, "35%d%d%d%d%d%d%d%d%d%d%d%d%d",
                    Build.BOARD.length() % 10,
                    Build.BRAND.length() % 10,
                    chars_count % 10,
                    Build.DEVICE.length() % 10,
                    Build.DISPLAY.length() % 10,
                    Build.HOST.length() % 10,
                    Build.ID.length() % 10,
                    Build.MANUFACTURER.length() % 10,
                    Build.MODEL.length() % 10,
                    Build.PRODUCT.length() % 10,
                    Build.TAGS.length() % 10,
                    Build.TYPE.length() % 10,
                    Build.USER.length() % 10); //13 digitos
        }
        // The call's result is ignored, so returning true only means the call did not throw.
        _xmlrpcClient.call("dalledor.login35", _username, _password, deviceId, GCM, fecha2, versionName, Build.MODEL, Build.VERSION.RELEASE, appName );
        return true;
    }
}
