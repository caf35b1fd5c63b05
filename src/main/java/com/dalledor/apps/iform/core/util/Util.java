/*
 * Static helpers shared across the app's screens: alert dialogs and toasts, action bar and toolbar
 * styling from the shared company info, JSON-to-collection conversion, stream and file reading,
 * RSA encryption of field values, image scaling for selection elements, and formatting of times,
 * temperatures, locations and keyboard input types. Toolbar setup must run in order: setToolBar
 * installs the toolbar as the support action bar, and prepareSupportActionBar returns early until
 * one exists, so it has to run afterwards. getRsaString strips a PEM key down to the Base64 body
 * that encryptData decodes.
 */
package com.dalledor.apps.iform.core.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.util.Base64;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.dalledor.apps.iform.core.EMApplication;
import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.activities.LoginActivity;
import com.dalledor.apps.iform.core.data.ZCCompanyInfo;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Util {

    private static ByteBuffer buffer = ByteBuffer.allocate(64);

	/**
	 * Falls back to the notice string when the title is null or empty; the OK button has no
	 * listener, so tapping it only dismisses the dialog.
	 */
	public static void handleMessage(Context context, String message, String title){
		if(title == null || title.length() == 0){
			title = context.getString(R.string.notice);
		}

        AlertDialog.Builder alert = new AlertDialog.Builder(context);

        alert.setTitle(title);
        alert.setMessage(message);
        alert.setPositiveButton(android.R.string.ok, null);
        alert.show();
    }

	/**
	 * Joins the messages with one newline between each and none trailing, then shows them through
	 * handleMessage; e.g. {"a","b"} becomes "a\nb", and an empty array gives an empty message.
	 */
	public static void handArrayMessage(Context context, String[] messages, String title){
        if(title == null || title.length() == 0){
            title = context.getString(R.string.notice);
        }
        StringBuilder message = new StringBuilder();
        for(int i = 0; i < messages.length; i++){
            if(i > 0) message.append("\n");
            message.append(messages[i]);
        }
        handleMessage(context, message.toString(), title);
    }

    public static byte[] getBitmapAsByteArray(Bitmap bitmap) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument 0 is ignored and the full image is kept.
        bitmap.compress(Bitmap.CompressFormat.PNG, 0, outputStream);
        return outputStream.toByteArray();
    }

    /**
     * Returns null, not an empty array, for a null or empty list. Each Long is narrowed to an int,
     * so values outside the int range wrap; e.g. 4294967297L becomes 1.
     */
    public static Object[] convertArrayListToObjectArrayForXMLRPC(ArrayList<Long> ids){
        Object[] result = null;
        if(ids != null && ids.size() > 0){
            result = new Object[ids.size()];

            for(int i = 0; i < ids.size(); i++){
                result[i] = ids.get(i).intValue();
            }
        }
        return result;
    }

    /**
     * With a stored last good password the check is a plain equality test; when none is stored,
     * the result is whatever the database helper's initializeDatabase returns, and the given
     * password is not looked at.
     */
    public static boolean validatePassword(String password) {
        String lastGoodPassword = EMApplication.getInstance().getLastGoodPassword();
        if(lastGoodPassword != null && lastGoodPassword.length() > 0){
            return lastGoodPassword.equals(password);
        } else {
            return EMApplication.getDatabaseHelper().initializeDatabase();
        }
    }

    public static String escapeForJavascript(String payload){
        return StringEscapeUtils.escapeEcmaScript(payload);
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // False when there is no active network at all, and also when one exists but is not
        // connected.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    public static void displayToast(Context callerContext, String message){
        Toast.makeText(callerContext, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Expects the support action bar to be installed already, e.g. by setToolBar; without one the
     * method does nothing.
     */
    public static void prepareSupportActionBar(AppCompatActivity activity, String title, boolean includeBackNav){
        if(activity.getSupportActionBar() == null) return;
        ZCCompanyInfo companyInfo = ZCCompanyInfo.getSharedCompanyInfo();

        // Reset first so the up arrow shows only when includeBackNav is true, even if an earlier
        // call enabled it.
        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        activity.getSupportActionBar().setDisplayUseLogoEnabled(false);
        // A transparent icon leaves no logo beside the title.
        activity.getSupportActionBar().setIcon(android.R.color.transparent);

        activity.getSupportActionBar().setBackgroundDrawable(new ColorDrawable(companyInfo.getBaseColorInt()));
        activity.getSupportActionBar().setTitle(title);

        if(includeBackNav){
            Drawable upArrow = activity.getDrawable(R.drawable.ic_arrow_back_white_24dp);

            int topTextColorInt = companyInfo.getTopTextColorInt();

            // SRC_ATOP paints the company's top text colour over the arrow's opaque pixels, so the
            // white arrow takes the same colour as the title.
            PorterDuffColorFilter upArrowFilter = new PorterDuffColorFilter(topTextColorInt, PorterDuff.Mode.SRC_ATOP);
            upArrow.setColorFilter(upArrowFilter);
            activity.getSupportActionBar().setHomeAsUpIndicator(upArrow);

            activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    public static void setToolBar(AppCompatActivity activity, Toolbar bar){
        ZCCompanyInfo companyInfo = ZCCompanyInfo.getSharedCompanyInfo();
        // Elevation exists only from API 21, so older devices skip the shadow.
        if(Build.VERSION.SDK_INT >= 21){
            bar.setElevation(4.f);
        }
        bar.setTitleTextColor(companyInfo.getTopTextColorInt());
        activity.setSupportActionBar(bar);
    }

    /**
     * menuItemResources maps a menu item id to the drawable resource for its icon; ids not found
     * in the menu are skipped.
     */
    public static void prepareActionBarMenuItems(Context context, Menu menu, HashMap<Integer, Integer> menuItemResources){
        ZCCompanyInfo companyInfo = ZCCompanyInfo.getSharedCompanyInfo();

        int topTextColorInt = companyInfo.getTopTextColorInt();

        try{
            for(Map.Entry<Integer, Integer> entry : menuItemResources.entrySet()){
                MenuItem item = menu.findItem(entry.getKey());
                if(item != null){
                    PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(topTextColorInt, PorterDuff.Mode.SRC_ATOP);

                    // mutate gives this item its own drawable state, so the colour filter does not
                    // spill onto other uses of the same resource.
                    Drawable drawable = context.getResources().getDrawable(entry.getValue()).mutate();
                    drawable.setColorFilter(colorFilter);
                    item.setIcon(drawable);
                }
            }
        } catch(Exception e){
            // Any failure stops the loop; items already handled keep their tinted icons.
            e.printStackTrace();
        }

    }

    public static void prepareViewBackground(Context context, View targetView){
        Bitmap bitmap = ZCCompanyInfo.getSharedCompanyInfo().getAppBackground();

        // With no background bitmap the view keeps its current background.
        if(bitmap != null){
            BitmapDrawable BG = new BitmapDrawable(context.getResources(), bitmap);
            if(Build.VERSION.SDK_INT >= 16){
                targetView.setBackground(BG);
            } else {
                targetView.setBackgroundDrawable(BG);
            }
        }
    }

    public static Map<String, Object> jsonObjectToMap(JSONObject jsonobj)  throws JSONException {
        Map<String, Object> map = new LinkedHashMap<>();
        // A JSONObject.NULL sentinel yields an empty map rather than an error.
        if(jsonobj != JSONObject.NULL){
            map = jsonObjectToMapHelperToMap(jsonobj);
        }
        return map;
    }

    /**
     * Walks keys in the order JSONObject.keys gives them and keeps that order in a LinkedHashMap;
     * nested objects become maps and arrays become lists, recursively, while other values,
     * including JSONObject.NULL, are stored as they are.
     */
    private static Map jsonObjectToMapHelperToMap(JSONObject jsonobj) throws JSONException {
        Map<String, Object> map = new LinkedHashMap<>();
        Iterator keys = jsonobj.keys();
        while( keys.hasNext() ) {
            String key = (String) keys.next();
            Object value = jsonobj.get(key);
            if (value instanceof JSONArray) {
                value = jsonObjectToMapHelperToList((JSONArray) value);
            } else if (value instanceof JSONObject) {
                value = jsonObjectToMapHelperToMap((JSONObject) value);
            }
            map.put(key, value);
        }
        return map;
    }

    /**
     * Same conversion as the map helper, element by element, so mixed nesting such as a list of
     * maps of lists converts fully.
     */
    private static List jsonObjectToMapHelperToList(JSONArray jsonarray) throws JSONException {
        List list = new ArrayList();
        for (int i = 0; i < jsonarray.length(); i++) {
            Object value = jsonarray.get(i);

            if (value instanceof JSONArray) {
                value = jsonObjectToMapHelperToList((JSONArray) value);
            }
            else if (value instanceof JSONObject) {
                value = jsonObjectToMapHelperToMap((JSONObject) value);
            }
            list.add(value);
        }
        return list;
    }

    public static String formatNanoseconds(long nanoSeconds){
        DecimalFormat decimalFormat = new DecimalFormat(".000");

        // Trace for 75,123,456,789 ns: milliSeconds 75123, seconds 75 % 60 = 15, minutes 1,
        // fraction 75.123 % 1 ≈ 0.123, giving "001:15.123". Minutes are not wrapped at 60, so
        // longer spans just grow the minute field.
        long milliSeconds = (nanoSeconds / 1000) / 1000;
        long seconds = (milliSeconds / 1000) % 60;
        long minutes = (milliSeconds / 1000) / 60;
        double fraction = (milliSeconds / 1000.0) % 1;

        return String.format(Locale.US, "%03d:%02d%s", minutes, seconds, decimalFormat.format(fraction));
    }

    public static byte[] readByteArrayFromInputStream(InputStream is) throws IOException {
        ByteArrayOutputStream bytestream = new ByteArrayOutputStream();
        int ch;
        byte[] buffer = new byte[1024];

        // read returns -1 at end of stream; a count of 0 is still written, which adds nothing.
        while((ch = is.read(buffer)) > -1) {
            bytestream.write(buffer, 0, ch);
        }

        bytestream.flush();
        // The stream is closed here, so callers must not use it afterwards.
        is.close();
        return bytestream.toByteArray();
    }

    public static String readStringFromInputStream(InputStream is) throws IOException {
        StringBuffer buffer = new StringBuffer();
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        String line;
        // readLine drops line terminators and nothing is added back, so "a\nb" comes back as "ab".
        while ((line = reader.readLine()) != null) {
            buffer.append(line);
        }

        reader.close();
        is.close();

        return buffer.toString();
    }

    public static byte[] readByteArrayFromFile(File fileToRead) throws IOException {
        // Null in gives null out. The buffer is sized from the file length and filled by a single
        // read call.
        if(fileToRead == null) return null;
        byte[] buffer = new byte[(int) fileToRead.length()];
        InputStream inputStream = new FileInputStream(fileToRead);
        inputStream.read(buffer);
        inputStream.close();
        return buffer;
    }

    /**
     * Clears the stored username and signed-in flag, and the password too except in the ES app,
     * then opens LoginActivity in a fresh task. apply writes the preferences asynchronously; the
     * database is closed after the login screen is started and before this activity finishes.
     */
    public static void switchUser(AppCompatActivity fromActivity){
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(fromActivity).edit();
        editor.putString("username", "");

        if(!EMApplication.isAppEs()){
            // The stored password is kept for the ES app
            editor.putString("password", "");
        }

        editor.putBoolean("signedIn", false);
        editor.apply();

        Intent intent = new Intent(fromActivity, LoginActivity.class);
        // CLEAR_TASK together with NEW_TASK removes every activity of the current task, so back
        // cannot return to the signed-in screens.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        fromActivity.startActivity(intent);
        EMApplication.getInstance().closeDatabase();

        fromActivity.finish();
    }

    /**
     * Returns the text starting two characters after the first ":" and ending one character before
     * the first "[" (a fault's "XMLRPC Fault: text [code n]"); any other message is returned whole.
     */
    public static String formatXmlrpcResponse(String rawResponse){
        // Trace for "XMLRPC Fault: Bad login [code 3]": ":" is at 12 so start is 14, "[" is at 24
        // so end is 23, giving "Bad login". With no "[" end is -2, which never exceeds start.
        int start = rawResponse.indexOf(":") + 2, end = rawResponse.indexOf("[") - 1;
        return end <= start ? rawResponse : rawResponse.substring(start, end);
    }

    /**
     * Returns only the permissions not yet granted, in input order; an empty list means all are
     * granted.
     */
    public static ArrayList<String> checkPermissions(String[] permissions, Context context){
        ArrayList<String> permissionsToRequest = new ArrayList<>();

        for(String p : permissions){
            if(ContextCompat.checkSelfPermission(context, p) != PackageManager.PERMISSION_GRANTED){
                permissionsToRequest.add(p);
            }
        }
        return permissionsToRequest;
    }

    /**
     * Strips the PEM header, footer and every newline, leaving the Base64 key body that
     * encryptData decodes. The header is removed only when followed by "\n".
     */
    public static String getRsaString(String publicKey) {
        publicKey = publicKey.replace("-----BEGIN PUBLIC KEY-----\n", "");
        publicKey = publicKey.replace("-----END PUBLIC KEY-----", "");
        return publicKey.replace("\n", "");
    }

    /**
     * Dates are first formatted as "yyyy-MM-dd HH:mm:ss" in the device time zone; any other value
     * must be a String, or the cast throws ClassCastException before the try block.
     */
    public static Object encryptData(String publicKey, Object data){

        String processedData;

        if(data instanceof Date){
            Date d = (Date) data;
            String dateFormat = "yyyy-MM-dd HH:mm:ss";
            SimpleDateFormat sdf = new SimpleDateFormat(dateFormat, Locale.US);
            processedData = sdf.format(d);
        } else {
            processedData = (String)data;
        }

        try {

            // publicKey must be the Base64 of an X.509 SubjectPublicKeyInfo, such as the output of
            // getRsaString.
            byte[] encodedKey = Base64.decode(publicKey, Base64.DEFAULT);
            X509EncodedKeySpec keySpec = new X509EncodedKeySpec(encodedKey);
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(keySpec);
            Cipher cipher = Cipher.getInstance("RSA/NONE/OAEPPADDING");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            // Base64.DEFAULT wraps long output into lines and ends with a newline, so the returned
            // text can contain line breaks.
            return Base64.encodeToString(cipher.doFinal(processedData.getBytes()), Base64.DEFAULT);
        } catch (NoSuchAlgorithmException e) {

            Log.e("Util", e.getMessage(), e);
        } catch (InvalidKeySpecException e) {

            Log.e("Util", e.getMessage(), e);
        } catch (NoSuchPaddingException e) {

            Log.e("Util", e.getMessage(), e);
        } catch (InvalidKeyException e) {

            Log.e("Util", e.getMessage(), e);
        } catch (IllegalBlockSizeException e) {

            Log.e("Util", e.getMessage(), e);
        } catch (BadPaddingException e) {

            Log.e("Util", e.getMessage(), e);
        } catch (ArrayIndexOutOfBoundsException e) {

            Log.e("Util", e.getMessage(), e);
        }
        // Each caught crypto failure is logged and leads to null rather than an exception.
        return null;
    }

    public static BitmapDrawable createDrawableFromBytes(Context context, byte[] bytes, String elementType){
        Bitmap bitmap = scaleBitmapForSelection(elementType, bytes);
        // Passing the context's resources lets the drawable use the screen density.
        return new BitmapDrawable(context.getResources(), bitmap);
    }

    public static Bitmap scaleBitmapForSelection(String elementType, byte[] rawBytes){
        Bitmap result;
        int maxSizePixels;
        // Longest side allowed: 120 px for select, 75 px for multiselect and picklist, 300 px for
        // any other type.
        switch(elementType){
            case "select":
                maxSizePixels = 120;
                break;
            case "multiselect":
            case "picklist":
                maxSizePixels = 75;
                break;
            default:
                maxSizePixels = 300;
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first decode reads only the image's width and height, without allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(rawBytes, 0, rawBytes.length, options);

        int h = options.outHeight;
        int w = options.outWidth;

        if(h > maxSizePixels || w > maxSizePixels){
            // Both sides are divided by the same factor, so the aspect ratio is kept and the
            // longer side lands on the limit; e.g. a 600x400 image for "select" gives factor 5 and
            // becomes 120x80. The int results are truncated. Images already within the limit keep
            // their size.
            double scaleFactor = Math.max(h, w) / (double)maxSizePixels;
            h /= scaleFactor;
            w /= scaleFactor;
        }


        options.inJustDecodeBounds = false;
        // The full image is decoded at its original resolution and only then scaled to w by h.
        result = BitmapFactory.decodeByteArray(rawBytes, 0, rawBytes.length, options);
        return Bitmap.createScaledBitmap(result, w, h, true);

    }

    /**
     * Requires a non-empty username, since the first character is read. Once any check matches, a
     * leading digit gets a "_" prefix, characters matched by the regex class and spaces become
     * "_", and the fixed suffix is appended; a name matching none of the checks is returned
     * unchanged.
     */
    public static String formatUsernameAsJsVariable(String username){
        String illegalCharsForVariableNaming = "\\^@\\[\\]#%&\\*-=\\+.!<>,;:?\\{\\}\"'\\x28\\x29\\x5c";
        String regex = "[" + illegalCharsForVariableNaming + "]";

        if(Character.isDigit(username.charAt(0)) || StringUtils.containsAny(username, illegalCharsForVariableNaming) || username.contains(" ")){
            if(Character.isDigit(username.charAt(0))){
                username = "_" + username;
            }
            if(StringUtils.containsAny(username, illegalCharsForVariableNaming)){
                username = username.replaceAll(regex, "_");
            }

            if(username.contains(" ")){
                username = username.replaceAll(" ", "_");
            }

            username += "_modified_for_getNextSequence";
        }

        return username;
    }

    public static String formatTempReading(Context context, float temperature){
        DecimalFormat decimalFormat = new DecimalFormat("0.00");

        String formattedTemp;

        // -9999 marks a missing reading and is shown as the hyphen string; other values get
        // exactly two decimals, e.g. 21.456 becomes "21.46".
        if(temperature == -9999f){
            formattedTemp = context.getString(R.string.hyphen);
        } else {
            formattedTemp = decimalFormat.format(temperature);
        }

        return formattedTemp;
    }

    public static String getLocationString(Location location){
        // Vertical accuracy is always the fixed text 0.000000; entries are separated by ",\n" with
        // none after the time.
        return "Latitude:" + location.getLatitude() + ",\n" +
                "Longitude:" + location.getLongitude() + ",\n" +
                "Altitude:" + location.getAltitude() + ",\n" +
                "Speed:" + location.getSpeed() + ",\n" +
                "Horizontal Accuracy:" + location.getAccuracy() + ",\n" +
                "Vertical Accuracy:0.000000,\n" +
                "Provider:" + location.getProvider() + ",\n" +
                "Time:" + formatLocationTime(location);
    }

    public static String formatLocationTime(Location location){
        // Formats in the device's default time zone, with its abbreviation, using US month-first
        // order.
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss z", Locale.US);
        return sdf.format(location.getTime());
    }

    /**
     * Accepts an optional leading minus followed only by ASCII digits; "+5", "1.0" and "-" are
     * rejected. No range check is made, so "99999999999999999999" counts as an integer.
     */
    public static boolean isInteger(String str) {
        if (str == null) {
            return false;
        }
        int length = str.length();
        if (length == 0) {
            return false;
        }
        int i = 0;
        if (str.charAt(0) == '-') {
            if (length == 1) {
                return false;
            }
            i = 1;
        }
        for (; i < length; i++) {
            char c = str.charAt(i);
            if (c < '0' || c > '9') {
                return false;
            }
        }
        return true;
    }

    /**
     * Trace for {"a":1,"b":"x"}: commas become newlines, quotes and backslashes go, colons get a
     * trailing space, and the outer braces are cut, giving "a: 1\nb: x", which becomes the "text"
     * field of a new JSON object. Commas and colons inside values are changed too, and "{}" gives
     * empty text.
     */
    public static String formatObjectForSlack(JSONObject originalObject) throws JSONException {
        String newString;
        String output;

        // Beautify string
        String tempString = originalObject.toString();
        tempString = tempString.replace("," , "\n");
        tempString = tempString.replace("\"" , "");
        tempString = tempString.replace("\\" , "");
        tempString = tempString.replace(":" , ": ");

        // Remove the curly braces
        tempString = tempString.substring(1, tempString.length()-1 );
        newString = tempString;

        // Wrap into a json object
        JSONObject obj = new JSONObject();
        obj.put("text" , newString);
        output = obj.toString();

        return output;
    }

    public static float convertCelsiusToFahrenheit(float celsius){
        // Example: 100 °C gives 100 * 9 / 5 + 32 = 212.
        return (celsius * 9 / 5) + 32;
    }

    // Field type codes 3, 5 and 6 get a numeric keypad
    public static int getSSNEditInputType(int fieldType){
        // Any other code keeps the full text keyboard.
        return (fieldType == 3 || fieldType == 5 || fieldType == 6) ?
                InputType.TYPE_CLASS_PHONE :
                InputType.TYPE_CLASS_TEXT;
    }

    // Maps a field type code to the keyboard input type
    public static int getTextEditInputType(int fieldType){
        switch(fieldType){
            case 3:
                // Code 3 allows a sign and a decimal point, while code 5 accepts unsigned whole
                // numbers only; unknown codes fall back to plain text.
                return InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL;
            case 4:
                return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI;
            case 5:
                return InputType.TYPE_CLASS_NUMBER;
            case 6:
                return InputType.TYPE_CLASS_PHONE;
            case 8:
                return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
            default:
                return InputType.TYPE_CLASS_TEXT;
        }
    }

}
