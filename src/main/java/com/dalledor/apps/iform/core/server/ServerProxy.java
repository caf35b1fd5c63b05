/*
 * Serves as the app's gateway to a remote XML-RPC service. It holds the session credentials,
 * device id and server address, builds the endpoint URL from them, and wraps each remote method so
 * most callers get a typed result or null. Callers set the server name and SSL flag, which rebuild
 * the URL and drop the client, then the username and password, then call login or newXmlRpcClient.
 * Most request methods call the client without creating it, so one of those must run after any URL
 * change. Records are flattened into per-field maps by element data type, and some calls carry an
 * RSA-encrypted, time-stamped key built from bundled public keys.
 */
package com.dalledor.apps.iform.core.server;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.dalledor.apps.iform.core.EMApplication;
import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.data.ZCBitmap;
import com.dalledor.apps.iform.core.data.ZCCompanyInfo;
import com.dalledor.apps.iform.core.data.ZCDataField;
import com.dalledor.apps.iform.core.data.ZCDataRecord;
import com.dalledor.apps.iform.core.data.ZCElement;
import com.dalledor.apps.iform.core.data.ZCMap;
import com.dalledor.apps.iform.core.data.ZCOptionList;
import com.dalledor.apps.iform.core.util.Base64CoderHelper;
import com.dalledor.apps.iform.core.util.Util;
import com.dalledor.apps.iform.core.util.ZLog;
import com.dalledor.apps.iform.core.util.media.ExternalMedia;
import com.dalledor.apps.iform.core.widget.ZCTimer;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;

import jcifs.util.Base64;

import org.apache.http.client.methods.HttpPost;
import org.xmlrpc.android.XMLRPCClient;
import org.xmlrpc.android.XMLRPCException;

/**
 * Unchecked warnings are suppressed because server results arrive as plain Object values and are
 * cast to HashMap<String, Object>.
 */
@SuppressWarnings("unchecked")
public class ServerProxy {

/**
 * Fixed prefix that generateSubsystemKey and generateMainSubsystemKey join to a GMT timestamp
 * before encrypting.
 */
private final String SUBSYSTEM_KEYBASE = "SUBSYSTEM_KEY_PLACEHOLDER";
	
	/**
	 * Shared instance, created lazily by getInstance; the constructor is public, so other
	 * instances with their own state can still be created.
	 */
	private static ServerProxy _instance;
	private XMLRPCClient _xmlrpcClient;

	private String _username;
	/**
	 * Holds what setPassword stored: clear text when the SSO resource flag is on, otherwise the
	 * RSA-encrypted form; mUnencryptedPassword keeps the raw value in both cases.
	 */
	private String _password;
	private String _deviceId;
	private String mUnencryptedPassword;
	
	private String _serverName;
	
	/**
	 * Only stored and returned here; setPassword decides on encryption from the boolean resource,
	 * not from this field.
	 */
	private boolean ssoFlag;
	
	/**
	 * Defaults to true, so the URL uses https until setSSL(false) is called.
	 */
	private boolean _isSSL;
	
	/**
	 * Synchronized so that two threads making the first call at once still end up with a single
	 * instance.
	 */
	public static synchronized ServerProxy getInstance() {
		if (_instance == null) {
			_instance = new ServerProxy();
		}
		return _instance;
	}
	
	/**
	 * Reads only a previously saved device id; with none saved, _deviceId stays null until one of
	 * the initialDeviceId methods runs. _xmlrpcURL starts empty, so a client built before
	 * setServerName or setSSL would get an empty URL.
	 */
	public ServerProxy() {
		_username = "";
		_password = "";
		_serverName = "";
		_isSSL = true;
		_xmlrpcURL = "";
		_deviceGcmRegistrationId = "";
		Context appContext = EMApplication.getInstance().getApplicationContext();
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(appContext);
		_deviceId = settings.getString(appContext.getString(R.string.key_device_id), null);
	}

	/**
	 * Picks the device id in order: the saved preference, then the telephony device id, then an id
	 * derived from build properties. Whichever is chosen is saved, so later calls and new
	 * instances read the same value back.
	 */
	public void initialDeviceIdWithPermission() {
		Context context = EMApplication.getInstance().getApplicationContext();
		SharedPreferences setting = PreferenceManager.getDefaultSharedPreferences(context);
		_deviceId = setting.getString(context.getString(R.string.key_device_id), null);
		//if there is no predefined device id
		if (_deviceId == null) {
			//get imei number
			TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			// getDeviceId is called twice, and each call queries the telephony service again.
			if (manager.getDeviceId() != null) {
				_deviceId = manager.getDeviceId();
				setting.edit().putString(context.getString(R.string.key_device_id), _deviceId).apply();
			} else {
				//if imei is not available, create device id based on some build properties
				int lengthCpuOrAbi;
				// CPU_ABI is used before Lollipop and the first entry of SUPPORTED_ABIS from
				// Lollipop on.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
					lengthCpuOrAbi = Build.CPU_ABI.length() % 10;
				} else {
					lengthCpuOrAbi = Build.SUPPORTED_ABIS[0].length() % 10;
				}
				// Each entry is the last decimal digit of a build string's length, so it is 0 to 9
				// and prints as one digit; a 12-character model string gives 2. Thirteen digits
				// after the prefix 35 make a 15-digit id.
				Object params[] = {
						Build.BOARD.length() % 10,
						Build.BRAND.length() % 10,
						lengthCpuOrAbi,
						Build.DEVICE.length() % 10,
						Build.DISPLAY.length() % 10,
						Build.HOST.length() % 10,
						Build.ID.length() % 10, 
						Build.MANUFACTURER.length() % 10, 
						Build.MODEL.length() % 10, 
						Build.PRODUCT.length() % 10, 
						Build.TAGS.length() % 10, 
						Build.TYPE.length() % 10,
						Build.USER.length() % 10
				};
				//append 35 to create a 15 digit IMEI number for the core
				_deviceId = String.format(Locale.US, "35%d%d%d%d%d%d%d%d%d%d%d%d%d", params);
				setting.edit().putString(context.getString(R.string.key_device_id), _deviceId).apply();
			}
		}		
	}
	
	/**
	 * Same as initialDeviceIdWithPermission but skips the telephony step, so the result is either
	 * the saved id or the build-derived 15-digit id.
	 */
	public void initialDeviceIdWithoutPermission() {
		Context context = EMApplication.getInstance().getApplicationContext();
		SharedPreferences setting = PreferenceManager.getDefaultSharedPreferences(context);
		_deviceId = setting.getString(context.getString(R.string.key_device_id), null);
		if (_deviceId == null) {
			//if imei is not available, create device id based on some build properties
			int lengthCpuOrAbi;
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
				lengthCpuOrAbi = Build.CPU_ABI.length() % 10;
			} else {
				lengthCpuOrAbi = Build.SUPPORTED_ABIS[0].length() % 10;
			}
			Object params[] = {
					Build.BOARD.length() % 10,
					Build.BRAND.length() % 10,
					lengthCpuOrAbi,
					Build.DEVICE.length() % 10,
					Build.DISPLAY.length() % 10,
					Build.HOST.length() % 10,
					Build.ID.length() % 10,
					Build.MANUFACTURER.length() % 10,
					Build.MODEL.length() % 10,
					Build.PRODUCT.length() % 10,
					Build.TAGS.length() % 10,
					Build.TYPE.length() % 10,
					Build.USER.length() % 10
			};
			//append 35 to create a 15 digit IMEI number for the core
			_deviceId = String.format(Locale.US, "35%d%d%d%d%d%d%d%d%d%d%d%d%d", params);
			// Saving the id keeps it stable even if build strings change later.
			setting.edit().putString(context.getString(R.string.key_device_id), _deviceId).apply();
		}
	}

	/**
	 * Returns the full path under the attachment folder once the file is written. If
	 * ExternalMedia.downloadFile returns null, nothing is written and the bare file name, without
	 * the folder, is returned.
	 */
	public static String downloadAttachment(String url, Context context, String fileName)
			throws ExternalMedia.MediaDownloadException, IOException {
		ZLog.i("ServerProxy", "Downloading attachment: " + url);
		FileOutputStream outputStream = null;
		if (fileName == null) {
			//use the last path segment of the url as file name
			Matcher matcher = Pattern.compile("([^/]+)$").matcher(url);
			if (matcher.find()) {
				fileName = matcher.group(1);
			} else {
				fileName = null;
			}
			//fall back to a random file name
			if (fileName == null || fileName.length() == 0) {
				SecureRandom random = new SecureRandom();
				// 130 random bits printed in base 32 give a name of at most 26 characters.
				fileName = new BigInteger(130, random).toString(32);
			}
		}
		InputStream inputStream = ExternalMedia.downloadFile(context, url);
		if (inputStream != null) {
			BufferedInputStream bufferedStream = null;
			try {
				bufferedStream = new BufferedInputStream(inputStream);
				String attachmentFolder = String.valueOf(EMApplication.getAttachmentFolder());
				fileName = attachmentFolder + "/" + fileName;
				File attachmentFile = new File(fileName);
				// The check uses canonical paths, so a name such as "../x" resolves to the
				// folder's parent and is refused with an IOException before any file is opened.
				if (!isInsideFolder(new File(attachmentFolder), attachmentFile)) {
					throw new IOException("Invalid attachment file name: " + fileName);
				}
				outputStream = new FileOutputStream(attachmentFile);
				// Copies in 8000-byte chunks until read returns -1.
				byte[] buffer = new byte[8000];
				int read;
				while ((read = bufferedStream.read(buffer)) != -1) {
					outputStream.write(buffer, 0, read);
				}
			} finally {
				// Both streams are closed even when the copy fails; closing the buffered stream
				// also closes the underlying download stream.
				if (bufferedStream != null) {
					bufferedStream.close();
				}
				if (outputStream != null) {
					outputStream.close();
				}
			}
		}
		return fileName;
	}

	/**
	 * Walks the canonical file's parent chain upward and returns true when any ancestor equals the
	 * canonical folder, so files in nested subfolders also pass. The file itself is never
	 * compared, only its parents.
	 */
	private static boolean isInsideFolder(File folder, File file) throws IOException {
		File base = folder.getCanonicalFile();
		File parent = file.getCanonicalFile().getParentFile();
		while (parent != null) {
			if (parent.equals(base)) {
				return true;
			}
			parent = parent.getParentFile();
		}
		return false;
	}
	
	public String getUnencryptedPassword() {
		return mUnencryptedPassword;
	}
	
	public String getUsername() {
		return _username;
	}
	
	public void setUsername(String username) {
		_username = username;
	}
	
	public String getPassword() {
		return _password;
	}
	
	/**
	 * The boolean resource, not ssoFlag, decides the form. The raw password is always kept for
	 * getUnencryptedPassword, and _password gets either the same text or the result of
	 * EncryptLoginPassword.rsaEncrypt.
	 */
	public void setPassword(String password) {
		// Used to determine how to send password to the server during sync/login
		boolean sso_status = EMApplication.getInstance().getApplicationContext().getResources().getBoolean(R.bool.prefs_sso_flag);
		mUnencryptedPassword = password;		
		if (sso_status == true) {
			// dont encrypt the password. Send as clear text
			_password = password;
		} else {
			// Encrypt the password
			_password = EncryptLoginPassword.rsaEncrypt(password);
		}	
	}
	
	public String getServerName() {
		return _serverName;
	}
	
	/**
	 * Rebuilds the URL and discards the current client, so the next login or newXmlRpcClient
	 * connects to the new server.
	 */
	public void setServerName(String serverName) {
		_serverName = serverName;
		updateXmlrpcURL();
	}
	
	public boolean getSsoFlag() {
		return ssoFlag;
	}
	
	public void setSsoFlag(boolean ssoValue) {
		ssoFlag = ssoValue;
	}
	
	public void setSSL(boolean isSSL) {
		_isSSL = isSSL;
		updateXmlrpcURL();
	}
	
	public void setDeviceGcmRegistrationId(String deviceRegistrationId) {
		_deviceGcmRegistrationId = deviceRegistrationId;
	}
	
	/**
	 * Keeps an existing client, so calling this after a URL change is needed for methods that
	 * don't create the client themselves.
	 */
	public void newXmlRpcClient() {
		if (_xmlrpcClient == null) {
			_xmlrpcClient = new XMLRPCClient(_xmlrpcURL);
		}
	}
	
	/**
	 * Returns true whenever the remote call completes without throwing; the server's result is not
	 * inspected. A missing package entry is rewrapped as XMLRPCException so callers handle a
	 * single exception type.
	 */
	public Boolean login() throws XMLRPCException {
		ZLog.i("ServerProxy", "Login");
		if (_xmlrpcClient == null) {
			_xmlrpcClient = new XMLRPCClient(_xmlrpcURL);
		}
		Date currentDate = new Date();
		
		//Set GMT time offset
		double timeOffset = 0;
		// The offset is zero, so the time sent is the current device time.
		Date timeWithOffset = new Date(currentDate.getTime() + (long) timeOffset);

		//Get application version number
		String appVersion;
		Context applicationContext = EMApplication.getInstance().getApplicationContext();
		try {
			PackageInfo pInfo = applicationContext.getPackageManager().getPackageInfo(
					applicationContext.getPackageName(), 0);
			appVersion = pInfo.versionName;
			
			// Fall back to a default version if the version name is missing
			if (appVersion == null) {
				// The fixed version is sent when the package reports no version name.
				appVersion = "9.9.9.999";
			}
			
			PackageManager pkgmanager = EMApplication.getInstance().getApplicationContext().getPackageManager();
			ApplicationInfo applicationInfo = pkgmanager.getApplicationInfo(
					EMApplication.getInstance().getApplicationContext().getPackageName(),
					0);
			String appName = (String) EMApplication.getInstance().getApplicationContext().getPackageManager()
					.getApplicationLabel(applicationInfo);

			// Argument order is username, stored password, device id, push token, time, app
			// version, device model, OS release and app label.
			Object result = _xmlrpcClient.call("dalledor.login35",
					_username, _password, _deviceId,
					_deviceGcmRegistrationId, timeWithOffset, appVersion,
					Build.MODEL, Build.VERSION.RELEASE, appName);
			return true;

		} catch (PackageManager.NameNotFoundException eNameNotFound) {
			throw new XMLRPCException(eNameNotFound.toString());
		}
	}

	/**
	 * Aborts the request currently running on the xml-rpc client
	 */
	public void abort() {
		// Reads the client's private postMethod field by reflection and aborts that HTTP request.
		// Any failure, including a null client or a renamed field, is rethrown through sneakyThrow
		// without wrapping.
		Field postMethodField;
		try {
			postMethodField = _xmlrpcClient.getClass().getDeclaredField("postMethod");
			postMethodField.setAccessible(true);
			HttpPost postMethod = (HttpPost)postMethodField.get(_xmlrpcClient);
			postMethod.abort();
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}
	
	/**
	 * Calls the same remote login method as login, but with the caller's values; it never creates
	 * the client, so one must already exist.
	 */
	public Object checkUsernameAndPassword(String username, String password, String deviceId, String gcmId,
			Date timeWithOffset, String appVersion, String appName) {
		return _xmlrpcClient.call("dalledor.login35", 
				username, password, deviceId, gcmId, 
				timeWithOffset, appVersion, 
				Build.MODEL, Build.VERSION.RELEASE, appName);
	}
	
	/**
	 * Builds the same values as login and adds an auth key from generateDeviceAuthKey. The device
	 * id is passed in both the device-id slot and the slot where login passes the push token.
	 */
	public Boolean logout() throws XMLRPCException {
		ZLog.i("ServerProxy", "Logout");
		if (_xmlrpcClient == null) {
			_xmlrpcClient = new XMLRPCClient(_xmlrpcURL);
		}
		
		Date currentDate = new Date();
		
		//Set GMT time offset
		double timeOffset = 0;
		Date timeWithOffset = new Date(currentDate.getTime() + (long) timeOffset);

		//Get application version number
		String appVersion;
		Context applicationContext = EMApplication.getInstance().getApplicationContext();
		try {
			PackageInfo pInfo = applicationContext.getPackageManager().getPackageInfo(
					applicationContext.getPackageName(), 0);
			appVersion = pInfo.versionName;
			
			// Fall back to a default version if the version name is missing
			if (appVersion == null) {
				appVersion = "9.9.9.999";
			}
			
			PackageManager pkgmanager = EMApplication.getInstance().getApplicationContext().getPackageManager();
			ApplicationInfo applicationInfo = pkgmanager.getApplicationInfo(
					EMApplication.getInstance().getApplicationContext().getPackageName(),
					0);
			String appName = (String) EMApplication.getInstance().getApplicationContext().getPackageManager()
					.getApplicationLabel(applicationInfo);
			
			// The key stays null if generation fails, and null is then sent as the last argument.
			String authKey = null;
			try {
				authKey = generateDeviceAuthKey(_deviceId);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			Object result = _xmlrpcClient.call("dalledor.logout",
					_username, _password, _deviceId,
					_deviceId, timeWithOffset, appVersion,
					Build.MODEL, Build.VERSION.RELEASE, appName, authKey);
			ZLog.i("ServerProxy", "Logout******************");
			return true;

		} catch (PackageManager.NameNotFoundException eNameNotFound) {
			throw new XMLRPCException(eNameNotFound.toString());
		}
	}

	/**
	 * Sends the record and the values of its data fields to the server
	 * @param record
	 */
	public HashMap<String, Object> sendRecordToServer(ZCDataRecord record) {
		// Builds one map per data field with ElementId, Value and Ext keys. It then calls the
		// new-record method when the record has no server id (zero or less) and the update method
		// otherwise, and returns the server's map or null when the reply isn't a map.
		HashMap<String, Object> responseMap = null;
		// The offset is zero, so the created and modified dates go out unchanged.
		long offset = 0;

		//add offset for created and modified date for the record
		Date createdDate = new Date(record.getCreatedDate().getTime() + offset);
		Date modifiedDate = new Date(record.getModifiedDate().getTime() + offset);

		//get the data fields for the record
		ZCDataField[] dataFields = ZCDataField.getDataFieldsForRecord(record.getPrimaryKey());

		//Create field list to store field data
		ArrayList<HashMap> fieldList =  new ArrayList<HashMap>(dataFields.length);
		File downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		// Readability of the downloads folder is checked once and reused for every file-upload
		// field.
		boolean canReadUpload = downloadsDir != null && downloadsDir.canRead();

		for (ZCDataField field : dataFields) {
			//load data
			field.load();
			Object value = field.getValue();

			//create an entry for the field
			HashMap<String, Object> dataFieldDict = new HashMap<String, Object>();		

			String fileExt = "";

			//set the element id
			dataFieldDict.put("ElementId", (int) field.getElementId());	

			//load the element for the field
			ZCElement element = new ZCElement(field.getElementId());
			// The element is loaded per field because its data type, option list and encryption
			// flag decide how the value is sent.
			element.load();

			// Data-type checks come before checks on the value's runtime class, so a list-type
			// element always takes the list path whatever the value holds.
			if(value == null) {
				//fields without a value are not sent
				continue;
			} else if (element.getDataType() == 9 
					|| element.getDataType() == 8 ||
					element.getDataType() == 7) {
				// if the element is a list
				if (element.getOptionList() == null && element.getOptionListId() > 0) {
					// The option list is loaded only when the element knows its id but has no list
					// attached.
					element.setOptionList(new ZCOptionList(element.getOptionListId()));	
				}

				ZCOptionList optionList = element.getOptionList();
				//set values for a list
				String arrayStr = "";
				// Without an option list the field is sent with an empty string.
				if(optionList != null) {
					if (element.getDataType() == 9) {
						String display = element.getMultiSelectDisplayData(value, true);
						// Display text is split on comma-space and rejoined with bare commas, so
						// "Red, Blue" is sent as "Red,Blue".
						String[] displayArray = display.split(", ");
						arrayStr = TextUtils.join(",", displayArray);
					} else {
						arrayStr = element.getOptionListDisplayData(value, true);
					}
				}
				dataFieldDict.put("Value", arrayStr); 
			} else if(element.getDataType() == 24) {
				// if the element is a non option list
				String arrayValue = element.getNonOptionListDisplayData(value);
				dataFieldDict.put("Value", arrayValue);
			} else if (element.getDataType() == 15) {
				// if the element is a button, we dont have anything to store
				dataFieldDict.put("Value", "");
			} else if (element.getDataType() == 10 || element.getDataType() == 46) { 
				// format the value with the number format of the element
				dataFieldDict.put("Value", element.getNumberDecimalFormat(false).format(value));
			} else if (element.getDataType() == 49) {
				// send the content of the file from the public downloads directory
				if (canReadUpload && value != null) {
					// The value is taken as a file name inside the public downloads folder. If the
					// file can't be read, the map has no Value key but still gets ElementId and an
					// empty Ext.
					File uploadFile = new File(downloadsDir, (String) value);
					if (uploadFile.canRead()) {
						try {
							dataFieldDict.put("Value", Util.readByteArrayFromFile(uploadFile));
							// The extension comes from the file's URI, so "scan.pdf" gives "pdf";
							// a null result becomes an empty string.
							fileExt = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(uploadFile).toString());
							if (fileExt == null) {
								fileExt = "";
							}
						} catch (IOException e) {
							// A read failure is only logged, and the field is still sent without a
							// Value.
							ZLog.e("ServerProxy", "Error reading upload file, " + e.getMessage());
						}
					}
				}
			} else if (element.getDataType() == 41) {
				// this element type is not sent
				continue;
			} else if(value instanceof ZCBitmap) {
				// Signature-style images are sent as JPEG bytes with extension jpg.
				dataFieldDict.put("Value", ((ZCBitmap) value).toJPEGByteArray());
				fileExt = "jpg";
			} else if (value instanceof ZCMap) {
				dataFieldDict.put("Value", value.toString());
			} else if (value instanceof Bitmap) {
				Bitmap bitmap = (Bitmap) value;
				ByteArrayOutputStream bs = new ByteArrayOutputStream();
				// PNG is lossless, so the quality argument of 100 has no effect here.
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, bs);
				dataFieldDict.put("Value", bs.toByteArray());
				fileExt = "png";
			} else if(value instanceof byte[]) {
				//send the byte array as it is
				dataFieldDict.put("Value", value); 
				// Raw byte arrays are sent unchanged and labelled with the caf extension.
				fileExt = "caf";
			} else if(value instanceof Number) {
				//if the value is of Number create a number with a format 
				DecimalFormat format = (DecimalFormat) NumberFormat.getNumberInstance(Locale.US);
				//no grouping and at most 13 fraction digits without trailing zeros
				format.applyPattern("0.#############");
				// With this US-locale pattern, 1234.5 becomes "1234.5", 2.0 becomes "2" and 1/3
				// becomes "0.3333333333333".
				dataFieldDict.put("Value", format.format(value));
			} else if(value instanceof Boolean){
				Boolean booleanValue = (Boolean) value;
				int intValue = 0;
				if (booleanValue) {
					intValue = 1;
				}
				// Booleans are sent as 1 or 0.
				dataFieldDict.put("Value", intValue);
			} else if (value instanceof Date){
				// if the value is a date
				Date theDate = (Date) value;
				// Type 4 gives a 24-hour time such as "14:05", type 5 sends the Date itself, and
				// all other types give "yyyy-MM-dd". The formats use the device's default time
				// zone.
				if (element.getDataType() == 4) {
					// element is of type time, set the value as a string with format HH:mm
					SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm",Locale.US);
					dataFieldDict.put("Value", dateFormat.format(theDate));
				} else if (element.getDataType() == 5) {
					// Store as Date object
					Date dateWithOffset = new Date(theDate.getTime() + offset);
					dataFieldDict.put("Value", dateWithOffset);
				} else {
					// element is of type date, set the value as a string with format yyyy-MM-dd
					SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd",Locale.US);
					dataFieldDict.put("Value", dateFormat.format(theDate));
				}
			} else if (element.getDataType() == 47) {
				// Reached only when the value matched none of the class checks above; the timer is
				// sent as a string of whole seconds.
				ZCTimer timer = (ZCTimer) value;
				dataFieldDict.put("Value", String.valueOf(timer.getTimeInSeconds()));
			} else {
				dataFieldDict.put("Value", value);
			}

			boolean isElementEncrypted = element.isElementEncrypted();
			String rsaPublicKey = ZCCompanyInfo.getSharedCompanyInfo().getRsaPublicKey();
			// Encryption needs both the element flag and a company public key. It applies only to
			// String, Date and Integer values after conversion, so booleans, now 1 or 0, are
			// encrypted, while image and file bytes are sent as is.
			if (isElementEncrypted && rsaPublicKey != null) {
				Object obj = dataFieldDict.get("Value");
				if (obj instanceof String || obj instanceof Date || obj instanceof Integer) {
					dataFieldDict.put("Value", Util.encryptData(rsaPublicKey, obj));
				}
			}

			// Ext is always present and stays empty except for jpg, png, caf and uploaded files.
			dataFieldDict.put("Ext", fileExt);

			//add the element value and id to the field list
			fieldList.add(dataFieldDict);	
		}

		//get the page id of the parent record
		long pageId = 0;
		// The parent's page id is looked up only for child records; top-level records send 0.
		if(record.getParentId() > 0) {
			ZCDataRecord parentRecord = new ZCDataRecord(record.getParentId());
			parentRecord.load();
			pageId = parentRecord.getPageId();
		}

		//if the record is a new one, we need to get a server id for the record
		if (record.getServerId() <= 0) {
			// The 20 positional arguments must match the server method's signature. Long ids are
			// narrowed to int, so values beyond the int range wrap.
			ArrayList<Object> params = new ArrayList<Object>();
			params.add(_username);
			params.add(_password);
			params.add(0);
			params.add((int) record.getPrimaryKey());
			params.add((int) record.getParentId());
			params.add((int) record.getServerId());
			params.add((int)record.getPageId());
			params.add((int)record.getParentServerId());
			params.add((int) pageId);
			params.add((int) record.getParentElementId());
			String recordName = record.getName();
			params.add(recordName != null ? recordName : "");
			params.add(_deviceId);
			params.add(createdDate);
			params.add(record.getCreatedLocation().getLocationStr());
			params.add(modifiedDate);
			params.add(record.getModifiedLocation().getLocationStr());
			params.add(fieldList);
			params.add(0);
			params.add(0);
			// A missing JavaScript state is sent as an empty JSON object.
			params.add(record.getJavascriptState() != null ? record.getJavascriptState() : "{}");

			Object result = _xmlrpcClient.call("dalledor.newRecord51", params.toArray(new Object[params.size()]));
			if (result instanceof HashMap) {
				responseMap = (HashMap<String, Object>) result;
			}
		} else {
			// The update sends 12 arguments and leaves out the creation date, creation location,
			// parent server id, parent page id, parent element id and name.
			ArrayList<Object> params = new ArrayList<Object>();
			params.add(_username);
			params.add(_password);
			params.add(0);
			params.add((int) record.getPrimaryKey());
			params.add((int) record.getParentId());
			params.add((int) record.getServerId());
			params.add((int) record.getPageId());
			params.add(_deviceId);
			params.add(modifiedDate);
			params.add(record.getModifiedLocation().getLocationStr());
			params.add(fieldList);
			params.add(record.getJavascriptState() != null ? record.getJavascriptState() : "{}");
			
			Object result = _xmlrpcClient.call("dalledor.updateRecord51", params.toArray(new Object[params.size()]));
			if (result instanceof HashMap) {
				responseMap = (HashMap<String, Object>) result;
			}
		}

		return responseMap;
	}

	/**
	 * Returns the server's array, or null when the reply has another type.
	 */
	public Object[] getHeaderForUser() {
		Object[] response = null;
		Object result = _xmlrpcClient.call("dalledor.getHeaderForUser50", _username, _password);
		if (result instanceof Object[]) {
			response = (Object[]) result;
		}
		return response; 
	}
	
	/**
	 * The server's reply is discarded; a failure shows only as an exception from call.
	 */
	public void removeRecordAssignments(List<String> recordIdList) {
		ZLog.d("ServerProxy", "removeRecordAssignments");
		Object recordIdArray[] = recordIdList.toArray();
		Object result = _xmlrpcClient.call("dalledor.removeRecordAssignments45", _username, _password, 0, recordIdArray);
	}
	
	/**
	 * Returns null without contacting the server when the list is null or empty.
	 */
	public Object[] getLookupHeaderForUser(ArrayList<Long> lookupPageIdList) {
		Object[] response = null;
		
		if (lookupPageIdList == null || lookupPageIdList.size() == 0) {
			return null;
		}
		ZLog.d("ServerProxy", "getLookupHeaderForUser lookupPageIdList size = " + lookupPageIdList.size());
		
		//create a array to hold the page id, latest modified date, number of records (w/ latest modified date) and no of records (older than latest modified date)
		Object recordModifiedDateInfo[][] = new Object[lookupPageIdList.size()][4];

		for (int i = 0; i < lookupPageIdList.size(); i++) {
			//get lookup page id
			long lookupPageId = lookupPageIdList.get(i).intValue();
			
			//get latest modified date
			Date latestModifiedDate = ZCDataRecord.getLatestLookupModifiedDate(lookupPageId);
			
			//get count of records with latest mofidied date
			int recordCntLatestModifiedDate = ZCDataRecord.getLookupRecordCountLatestModifiedDate(lookupPageId);
			
			//get count of records older than latest modified date
			int recordCntOlderThanLatestModifiedDate = ZCDataRecord.getLookupRecordCountOlderThanLatestModifiedDate(lookupPageId);
			
			// Each row is page id, latest modified date, count of records at that date, and count
			// of older records. A null latest date throws NullPointerException when it is copied.
			recordModifiedDateInfo[i][0] = (int) lookupPageId;
			recordModifiedDateInfo[i][1] = new Date(latestModifiedDate.getTime());
			recordModifiedDateInfo[i][2] = recordCntLatestModifiedDate;
			recordModifiedDateInfo[i][3] = recordCntOlderThanLatestModifiedDate;
		}

		Object result = _xmlrpcClient.call("dalledor.getLookupHeaderForUser45", _username, _password, recordModifiedDateInfo);

		if (result instanceof Object[]) {
			response = (Object[]) result;
		}
		return response; 
	}
	
	public Object[] getPageFromServer(long pageId, boolean shouldWipePerson) {
			
		Object[] response = null;
		// Only the page id, credentials and device id are sent; shouldWipePerson is not part of
		// the call.
		Object result = _xmlrpcClient.call("dalledor.getPage50", _username, _password, _deviceId, (int) pageId);

		if (result instanceof Object[]) {
			response = (Object[]) result;
		}
		return response; 
	}
	
 	public Object[] getPageElementDependencyFromServer(long pageId) {
		
		Object[] response = null;
		
		Object serverResponse = _xmlrpcClient.call("dalledor.getDependencyMapforPage50", _username, _password, (int) pageId);
		
		if (serverResponse instanceof Object[]) {
			
			response = (Object[]) serverResponse;
		}
		
		return response;
	}
	
	public Object[] getOptionListFromServer(long optionListId) {
		Object[] response = null;
		Object result = _xmlrpcClient.call("dalledor.getOptionList50", _username, _password, (int) optionListId);
		if (result instanceof Object[]) {
			response = (Object[]) result;
		} 
		return response;
	}
	
	public HashMap<String, Object> getRecordFromServer(long primaryKey, long recordId) {
		HashMap<String, Object> response = null;
		
		// The server receives recordId before primaryKey, the reverse of this method's parameter
		// order.
		Object result = _xmlrpcClient.call("dalledor.getRecord55", _username, _password, 0, _deviceId, (int) recordId, (int) primaryKey, 0);
		if (result instanceof HashMap) {
			response = (HashMap<String, Object>) result;
		} 
		return  response;
	}
	
	public Object[] getRecordsFromServer(Object[] recordList) {
		Object[] response = null;
		
		Object result = _xmlrpcClient.call("dalledor.getRecords45", _username, _password, 0, _deviceId, recordList, 0);
		
		if (result instanceof Object[]) {
			response = (Object[]) result;
		} 
		
		return response;
	}

	/**
	 * Returns the company info map, or null when the reply isn't a map.
	 */
	public HashMap<String, Object> getCompanyInfoForUser() {
		HashMap<String, Object> response = null;
		Object result = _xmlrpcClient.call("dalledor.getCompanyInfoForUser1015", _username, _password);
		if (result instanceof HashMap) {
			response = (HashMap<String, Object>) result;
		} 
		return  response;
	}
	
	private String _xmlrpcURL;
	private void updateXmlrpcURL() {
		String protocol = "http";
		if (_isSSL)
			protocol = "https";
		_xmlrpcURL = protocol + "://" + _serverName + "/exzact/xmlrpc2.php";
		 
		//re-create client object
		_xmlrpcClient = null;
	}

	public Object[] getUserFromServer(Object[] params) {
		Object[] response = null;
		// Each of these lookup calls sends the stored credentials plus the caller's array and
		// returns null when the reply isn't an array.
		Object result = _xmlrpcClient.call("dalledor.getUserArray75", _username, _password, params);
		if (result instanceof Object[]) {
			response = (Object[]) result;
		} 
		return response;
	}
	
	public Object[] getUserPageFromServer(Object[] params) {
		Object[] response = null;
		Object result = _xmlrpcClient.call("dalledor.getUserPageArray", _username, _password, params);
		if (result instanceof Object[]) {
			response = (Object[]) result;
		} 
		return response;
	}

	public Object[] getUserGroupFromServer(Object[] params) {
		Object[] response = null;
		Object result = _xmlrpcClient.call("dalledor.getUserGroupArray", _username, _password, params);
		if (result instanceof Object[]) {
			response = (Object[]) result;
		} 
		return response;
	}
	
	public Object[] getPageGroupFromServer(Object[] params) {
		Object[] response = null;
		Object result = _xmlrpcClient.call("dalledor.getPageGroupArray", _username, _password, params);
		if (result instanceof Object[]) {
			response = (Object[]) result;
		} 
		return response;
	}
	
	public void postProcessingForRemoteWipe() {
		// The server's reply is not returned.
		_xmlrpcClient.call("dalledor.postProcessingRemoteWipe", _username, _password, _deviceId, -901);
	}
	
	public Object postProcessingRecords(Object[] recordList) {
		return _xmlrpcClient.call("dalledor.postProcessingForRecords", _username, _password, recordList); 
	}
	
	public Object checkTrialCompanyExists(String companyName) {
		// The key is null if generation failed, and that null is sent as the first argument.
		String subsystemKey = generateSubsystemKey();
		return _xmlrpcClient.call("dalledor.isClientAdminTrialCompanyExists50", subsystemKey, companyName);
	}
	
	public Object checkUserAccountExists(String userName) {
		String subsystemKey = generateSubsystemKey();
		return _xmlrpcClient.call("dalledor.isClientAdminTrialUserAccountExists50", subsystemKey, userName);
	}

	public Object signUpUserForFreeTrialAccount(String userName, String password,
			String firstName, String lastName, int industry) {
		String subsystemKey = generateSubsystemKey();
		return _xmlrpcClient.call("dalledor.signupClientAdminTrialAccount55", subsystemKey, userName, password,
				1, 0, "iForm", industry, firstName, lastName);
	}
	
	public Object[] getIndustryFieldsFromServer() {
		Object[] response = null;
		// Uses the key built from a different bundled public key than checkTrialCompanyExists and
		// signUpUserForFreeTrialAccount.
		String mainSubsystemKey = generateMainSubsystemKey();
		Object result = _xmlrpcClient.call("dalledor.getIndustryFields55", mainSubsystemKey);
		if (result instanceof Object[]) {
			response = (Object[]) result;
		} 
		return response;
	}
	
	public String getDeviceId() {
		return _deviceId;
	}

	/**
	 * Loads a DER public key from a bundled raw resource with a single read into a 1024-byte
	 * buffer, then RSA-OAEP encrypts the first six characters of the device id, a dash and the GMT
	 * time. The result is Base64-encoded. Any exception is printed and yields null.
	 */
	public String generateDeviceAuthKey(String mDeviceId) {
		PublicKey pubKey;
		String authKey = null;
		
		Context context = EMApplication.getInstance().getApplicationContext();
		
		try {
			InputStream keyStream = context.getResources().openRawResource(R.raw.exzact_license_public);
			
			byte[] encodedPublicKey = new byte[1024];
			try {
				keyStream.read(encodedPublicKey);
			} finally {
				keyStream.close();
			}
			
			X509EncodedKeySpec pubKeySpec = new X509EncodedKeySpec(encodedPublicKey);
			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			pubKey = keyFactory.generatePublic(pubKeySpec);
			
			Cipher cipher = Cipher.getInstance("RSA/NONE/OAEPPADDING");
	    	cipher.init(Cipher.ENCRYPT_MODE, pubKey);
	    	
			Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
	    	// The 12-hour US format means 14:05:09 GMT appears as "2:05:09 PM" in the time part.
	    	SimpleDateFormat df = new SimpleDateFormat("MM/dd/yyyy h:mm:ss a", Locale.US);
	    	df.setCalendar(c);	    
	    	
	    	// Ids shorter than six characters, or a null id, throw here; the catch below turns
	    	// that into a null key.
	    	String phoneNumber = mDeviceId.substring(0, 6);
	    	String key = phoneNumber + "-" + df.format(c.getTime());
	    	byte[] encypetedBytes = cipher.doFinal(key.getBytes());
	    	char[] authKeyChar = Base64CoderHelper.encode(encypetedBytes);
	    	authKey = new String(authKeyChar);

		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return authKey;
	}
	
	/**
	 * Unlike generateDeviceAuthKey, the key resource is read as one line of Base64 text and
	 * decoded before use. The plaintext is SUBSYSTEM_KEYBASE, a dash and the GMT time, and any
	 * failure gives null.
	 */
	public String generateSubsystemKey() {
		PublicKey pubKey;
		String subsystemKey = null;
		
		Context context = EMApplication.getInstance().getApplicationContext();
		
		try {
			BufferedReader br = new BufferedReader(new InputStreamReader(context.getResources()
                    .openRawResource(R.raw.exzact_admin_public)));
			String certificate = br.readLine();
			br.close();
			
			byte[] encodedPublicKey = Base64.decode(certificate);
			X509EncodedKeySpec pubKeySpec = new X509EncodedKeySpec(encodedPublicKey);
			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			pubKey = keyFactory.generatePublic(pubKeySpec);
			
			Cipher cipher = Cipher.getInstance("RSA/NONE/OAEPPADDING");
	    	cipher.init(Cipher.ENCRYPT_MODE, pubKey);
			
	    	Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
	    	SimpleDateFormat df = new SimpleDateFormat("MM/dd/yyyy h:mm:ss a", Locale.US);
	    	df.setCalendar(c);	    	

	    	String key = SUBSYSTEM_KEYBASE + "-" + df.format(c.getTime());
	    	byte[] encypetedBytes = cipher.doFinal(key.getBytes());
	    	char[] subsystemKeyChar = Base64CoderHelper.encode(encypetedBytes);
		    subsystemKey = new String(subsystemKeyChar);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return subsystemKey;
	}
	
	/**
	 * Identical to generateSubsystemKey except that the public key comes from a different raw
	 * resource.
	 */
	public String generateMainSubsystemKey() {
		PublicKey pubKey;
		String subsystemKey = null;
		
		Context context = EMApplication.getInstance().getApplicationContext();
		
		try {
			BufferedReader br = new BufferedReader(new InputStreamReader(context.getResources()
                    .openRawResource(R.raw.exzact_main_public)));
			String certificate = br.readLine();
			br.close();
			
			byte[] encodedPublicKey = Base64.decode(certificate);
			X509EncodedKeySpec pubKeySpec = new X509EncodedKeySpec(encodedPublicKey);
			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			pubKey = keyFactory.generatePublic(pubKeySpec);
			
			Cipher cipher = Cipher.getInstance("RSA/NONE/OAEPPADDING");
	    	cipher.init(Cipher.ENCRYPT_MODE, pubKey);
			
	    	Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
	    	SimpleDateFormat df = new SimpleDateFormat("MM/dd/yyyy h:mm:ss a", Locale.US);
	    	df.setCalendar(c);	    	

	    	String key = SUBSYSTEM_KEYBASE + "-" + df.format(c.getTime());
	    	byte[] encypetedBytes = cipher.doFinal(key.getBytes());
	    	char[] subsystemKeyChar = Base64CoderHelper.encode(encypetedBytes);
		    subsystemKey = new String(subsystemKeyChar);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return subsystemKey;
	}

	/**
	 * Returns the token map for the given connector, or null when the reply isn't a map.
	 */
	public HashMap<String, Object> getMediaConnectorToken(int connectorId) {
		HashMap<String, Object> response = null;
		Object result = _xmlrpcClient.call("dalledor.getMediaConnectorToken", _username, _password, connectorId);
		if (result instanceof HashMap) {
			response = (HashMap<String, Object>) result;
		}
		return response;
	}

	public HashMap<String, Object> getPrivateCloudFilesToken(String service,
															 String displayName,
															 boolean canAdd) {
		HashMap<String, Object> response = null;
		// canAdd is sent as 1 or 0.
		Object result = _xmlrpcClient.call("dalledor.getPrivateCloudFilesToken",
				_username,
				_password,
				service,
				displayName,
				canAdd ? 1 : 0);
		if (result instanceof HashMap) {
			response = (HashMap<String, Object>) result;
		}
		return response;
	}
	
	public String getAwsCredentials() {
		String response = null;
		// No credentials are sent with this call; a reply that isn't a String gives null.
		Object result = _xmlrpcClient.call("dalledor.getTempAwsStsConnection");
		if (result instanceof String) {
			response = (String) result;
		}
		return response;
	}
	
	/**
	 * Push token sent during login; updated by setDeviceGcmRegistrationId and
	 * sendFcmTokenToServer.
	 */
	private String _deviceGcmRegistrationId;

	/**
	 * The token is always stored, but it is sent only when a client exists. Before that, it just
	 * waits to go out with the next login.
	 */
	public void sendFcmTokenToServer(String token) {
		_deviceGcmRegistrationId = token;
		if (_xmlrpcClient != null) {
			_xmlrpcClient.call("dalledor.updateDeviceTokenAsync", _username, _password, _deviceId, _deviceGcmRegistrationId);
		}
	}

	// rethrows any throwable without wrapping it
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is erased at runtime, so the original checked exception escapes without a
		// throws clause; the RuntimeException return type lets callers write "throw
		// sneakyThrow(e)" so the compiler treats the branch as ending.
		throw (T) thrown;
	}

}
