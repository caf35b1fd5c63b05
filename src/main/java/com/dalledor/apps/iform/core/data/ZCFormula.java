/*
 * Wraps one Rhino JavaScript context and a global scope in which form formulas are evaluated, then
 * converts their results to the Java types that form elements store. The constructor seeds the
 * scope with iformbuilder helper functions. updateIformbuilderVariables then adds a per-user
 * sequence counter, an XMLHttpRequest class, and user and device fields taken from preferences and
 * the ZCUser record. Callers reach the shared instance through getInstance. Every typed evaluator
 * runs its script through the private eval(String, boolean) against the same global scope, so
 * globals a script defines stay visible to later scripts; eval(String, ZCElement) picks the typed
 * evaluator from the element's data type.
 */
package com.dalledor.apps.iform.core.data;

import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import com.dalledor.apps.iform.core.Constants;
import com.dalledor.apps.iform.core.EMApplication;
import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.ScriptableObjects.SequenceCounter;
import com.dalledor.apps.iform.core.ScriptableObjects.XMLHttpRequest;
import com.dalledor.apps.iform.core.util.Util;
import com.dalledor.apps.iform.core.util.ZLog;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.EcmaError;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;

@SuppressWarnings("unused")
public class ZCFormula {
	/**
	 * Rhino context entered on the thread that builds the instance; every evaluation runs through
	 * it.
	 */
	private Context _context;
	/**
	 * Global scope holding the standard JavaScript objects, the iformbuilder object and every
	 * global a script defines.
	 */
	private ScriptableObject _scope;		
	private static boolean _initialized = false;
	/**
	 * Lazily created shared instance returned by getInstance.
	 */
	private static ZCFormula _instance = null;

    private static Bitmap lastConvertedImageBitmap;
    private static String lastConvertedImageBase64Data = "";

    public ZCFormula() {
		// enterContext binds the context to the current thread; optimization level -1 makes Rhino
		// interpret scripts instead of compiling them to JVM classes.
		_context = (new ContextFactory()).enterContext();
		_context.setOptimizationLevel(-1);
		_scope = _context.initStandardObjects();
		_initialized = true;

        // sum skips null entries, and avg skips them in the total but still divides by the full
        // length, so for [{v:2}, null, {v:4}] and "v" sum gives 6 and avg gives 2. trim_nulls
        // walks arrays from the end so that splice does not shift entries not yet visited. It
        // removes every falsy entry, so 0, empty strings and false go too, and it recurses into
        // nested objects, changing data in place.
        try {
    		//pre-defined functions
    		eval("var iformbuilder = new Object(); iformbuilder.math = new Object(); " +
                    "iformbuilder.math.sum = function(myArray, myElement) { " +
                    "\tvar total = 0;" +
                    "\tfor (var i = 0; i < myArray.length; i++) {" +
                    "\tif (myArray[i] === null) continue;" +
                    "\ttotal += myArray[i][myElement];" +
                    "\t}" +
                    "\treturn total;" +
                    "};" +
                    " iformbuilder.math.avg = function(myArray, myElement) { " +
                    "\tvar total = 0;" +
                    "\tfor (var i = 0; i < myArray.length; i++) {" +
                    " if (myArray[i] === null) continue;" +
                    " total += myArray[i][myElement];" +
                    "\t}" +
                    "\treturn total/myArray.length;" +
                    "};" +
                    " iformbuilder.trim_nulls = function(data) {" +
                        "var y; if (data instanceof Array) { for (var i = data.length - 1; i >= 0; i--) { if (data[i]) { y = data[i]; if (y instanceof Object) y = iformbuilder.trim_nulls(y); }" +
                        " else { data.splice(i,1);} } return data; }" +
                        " for (var x in data) { if (data[x]) { y = data[x]; if (y instanceof Object) y = iformbuilder.trim_nulls(y); }" +
                        " else { delete data[x];} }return data; " +
                    "};", false);

    		updateIformbuilderVariables();
		} catch (Exception ex) {
			// A failure here is only logged, so the instance is still built but its scope may lack
			// part of what the try block defines.
			Log.e("ZCFormula", ex.getMessage(), ex);
		}
	}

    /**
     * Reads the saved username and server name from the default shared preferences and writes
     * them, with device and user details, into the global scope. Each value is placed in a
     * single-quoted JavaScript string after Util.escapeForJavascript, so profileID and userID are
     * strings too; calling it again overwrites the same names.
     */
    public void updateIformbuilderVariables() throws ZCFormulaException, IllegalAccessException, InstantiationException, InvocationTargetException {
        // import the sequence counter object
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(EMApplication.getInstance().getApplicationContext());
        String username = prefs.getString("username", "");
        String serverName = prefs.getString("serverName", EMApplication.getInstance().getApplicationContext().getString(R.string.default_server_name));

        // iformbuilder/username.getNextSequence() counter
        eval("function getNextSequence() { return " + Util.formatUsernameAsJsVariable(username) + ".getNextSequence()};", false);
        // getNextSequence only resolves the counter when it is called, so it can be defined before
        // the counter exists; the counter is created under the same formatted username, and the
        // XMLHttpRequest class is then registered under its full Java class name rather than its
        // simple name.
        Scriptable counter = createNewObject(SequenceCounter.class, Util.formatUsernameAsJsVariable(username), _scope);
        SharedPreferences sequencePreferences = EMApplication.getInstance().getSharedPreferences(Constants.PREFERENCE_FILE_NEXT_SEQUENCE, android.content.Context.MODE_PRIVATE);
        // The counter starts from the value stored under the same variable name in the sequence
        // preference file, or 0 when none is stored.
        int nextSequence = sequencePreferences.getInt(Util.formatUsernameAsJsVariable(username), 0);
        ScriptableObject.putProperty(counter, "current", nextSequence);

        // add the XML HTTP Request Class
        createNewObject(XMLHttpRequest.class, XMLHttpRequest.class.getName(), _scope);

        // add a username variable to store the username in
        String usernameStr = username.trim();
        eval("iformbuilder.username = '" + Util.escapeForJavascript(usernameStr) + "';", false);

        // Stays empty when the package lookup fails.
        String appVersion = "";
        try {
            PackageInfo pInfo = EMApplication.getInstance().getPackageManager().getPackageInfo(EMApplication.getInstance().getPackageName(), 0);
            appVersion = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        Locale locale = Locale.getDefault();
        // getDisplayName gives a readable name such as "English (United States)", not a language
        // code.
        String deviceLanguage = locale.getDisplayName();
        String deviceModel = Build.MODEL;
        String appName = EMApplication.getInstance().getString(R.string.app_name);

        // The user record is found by the trimmed username; its names, email, profile id and
        // primary key feed the fields below.
        long userId = ZCUser.getUserIdByUserName(usernameStr);
        ZCUser zcUser = new ZCUser(userId);
        zcUser.load();

        eval("iformbuilder.firstName = '" + Util.escapeForJavascript(zcUser.getFirstName()) + "';", false);
        eval("iformbuilder.lastName = '" + Util.escapeForJavascript(zcUser.getLastName()) + "';", false);
        eval("iformbuilder.email = '" + Util.escapeForJavascript(zcUser.getEmail()) + "';", false);
        eval("iformbuilder.osType = '" + Util.escapeForJavascript("Android") + "';", false);
        eval("iformbuilder.osVersion = '" + Util.escapeForJavascript(Build.VERSION.RELEASE) + "';", false);
        eval("iformbuilder.appVersion = '" + Util.escapeForJavascript(appVersion) + "';", false);
        eval("iformbuilder.appName = '" + Util.escapeForJavascript(appName) + "';", false);
        eval("iformbuilder.deviceModel = '" + Util.escapeForJavascript(deviceModel) + "';", false);
        eval("iformbuilder.deviceLanguage = '" + Util.escapeForJavascript(deviceLanguage) + "';", false);
        eval("iformbuilder.profileID = '" + Util.escapeForJavascript(String.valueOf(zcUser.getProfileId())) + "';", false);
        eval("iformbuilder.serverName = '" + Util.escapeForJavascript(serverName) + "';", false);
        eval("iformbuilder.userID = '" + Util.escapeForJavascript(String.valueOf(zcUser.getPrimaryKey())) + "';", false);
    }

    /**
     * Synchronized so that concurrent first calls build only one instance; the Rhino context is
     * entered on the thread of the first call.
     */
    public synchronized static ZCFormula getInstance() {
		if ( _instance == null ){
			_instance = new ZCFormula();			
		}
		return _instance;
	}
	
	/**
	 * Evaluates against the global scope without the save flag; set and the one-argument eval
	 * behave the same.
	 */
	public Object set(String str) throws ZCFormulaException {
		return eval(str, false);
	}

	/**
	 * The save flag only routes the script through updateJavascriptState, which returns it
	 * unchanged.
	 */
	public Object set(String str, boolean save) throws ZCFormulaException {
		return eval(str, save);
	}
	
	public Object eval(String str) throws ZCFormulaException {
		return eval(str, false);
	}

    public static void clearJavascriptState() {
        // We do not keep javascript state, so this is a no-op.
    }

    private String updateJavascriptState(String str) {
        // We do not keep javascript state, so this is a no-op.
        return str;
    }

	/**
	 * Evaluates a script and converts the result according to the element's data type.
	 *
	 * @param str - the script to evaluate
	 * @param element - A ZCElement calling this method
	 * @return the converted result, or null for data types that are not evaluated
	 * @throws ZCFormulaException
	 */
	public Object eval(String str, ZCElement element) throws ZCFormulaException {
		// Stays null for the data types that have no evaluator.
		Object evalResult = null;
        int elemDataType = element.getDataType();
        // Types 2 and 10 go to evalNumber, 3 to 5 to evalDate, 6 to evalBoolean, 7 and 8 to
        // evalPickList, 9 to evalMultiSelect, 11 and 28 to evalImageJs and 24 to evalAssignTo.
        // Types 1, 19 to 23, 25, 26 and any unlisted type get the raw script result, while the
        // no-op types return null without running the script.
        switch (elemDataType) {
            case 1:
                evalResult = eval(str);
                break;
            case 2:
            case 10:
                evalResult = evalNumber(str);
                break;
            case 3:
            case 4:
            case 5:
                evalResult = evalDate(str);
                break;
            case 6:
                evalResult = evalBoolean(str);
                break;
            case 7:
            case 8:
                evalResult = evalPickList(str, element);
                break;
            case 9:
                evalResult = evalMultiSelect(str, element);
                break;
            case 11:
                evalResult = evalImageJs(str);
                break;
            case 28:
                evalResult = evalImageJs(str);
                break;
            case 12:
            case 13:
            case 14:
                // no-ops
                break;
            case 24:
                evalResult = evalAssignTo(str, element);
                break;
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 25:
            case 26:
                evalResult = eval(str);
                break;
            case 16:
            case 17:
            case 18:
                // no-ops
                break;
            case 34:
            case 35:
            case 36:
            case 44:
            case 45:
              // no-ops
                break;
            default:
                // We don't know this type, give it a try.
                evalResult = eval(str);
                break;
        }
        return evalResult;
    }
	
	/**
	 * The first path segment names a global object. With getProbe, each further segment ends in a
	 * bracketed index: "probes[12]" gives 12 and "probes".
	 */
	private synchronized Object eval(String str, String path, boolean getProbe) throws ZCFormulaException {
		// Without getProbe only the first segment is used and the rest of the path is ignored.
		String paths[] = path.split("\\.");
		// The first segment must name a global holding a NativeObject, or the cast throws
		// ClassCastException.
		NativeObject scope = (NativeObject) getObject(paths[0], getGlobalScope());
		if (getProbe) {
			for (int i = 1; i < paths.length; i++) {
				// For "probes[12]", lastIndexOf('[') is 6, so the index is the text from 7 up to
				// the closing bracket, 12, and the array name is "probes". Each step narrows scope
				// to that array element, which must itself be a NativeObject.
				int j = Integer.parseInt(paths[i].substring(paths[i].lastIndexOf('[') + 1, paths[i].length() - 1));
				scope = (NativeObject) ((NativeArray) getObject(paths[i].substring(0, paths[i].lastIndexOf('[')), scope)).get(j);
			}
		}
		try {
			// The script runs with the resolved object as its scope instead of the global scope;
			// undefined results become null.
			Object result = _context.evaluateString(scope, str, "ZCFormula", 1, null);
			if (result instanceof Undefined) return null;
			return result;
		} catch (EcmaError e) {
			// A runtime script error is only logged and falls through to return an empty string,
			// while a syntax error is rethrown as ZCFormulaException.
			Log.e("ZCFormula", e.getMessage() + "\n" + str);
		} catch (EvaluatorException e) {
			Log.e("ZCFormula", e.getMessage() + "\n" + str);
			throw new ZCFormulaException(e);
		}
		return "";
	}

	public Object evalThermProbe(String str, String path, boolean getProbe) throws ZCFormulaException {
		return eval(str, path, getProbe);
	}
	
	public boolean evalBoolean(String str) throws ZCFormulaException {
		// Any non-Boolean result, including null for undefined, gives false.
		Object res = eval(str);
		if ( res instanceof Boolean ){
			return (Boolean) res;
		}
		return false;
	}

	public Number evalNumber(String str) throws ZCFormulaException {
		// A non-numeric or null result gives Integer 0.
		Object res = eval(str);
		if ( res instanceof Number ){
			return (Number) res;
		}
		return 0;
	}
	
	public Date evalDate(String str) throws ZCFormulaException {
		// The result must be a String that the legacy Date.parse accepts; a non-String, a null or
		// an unparseable string all end in the catch and give null.
		Object res = eval(str);
		try {
			String dateStr = (String)res;
			long timeMills = Date.parse(dateStr);
			return new Date(timeMills);
		} catch (Exception e) {
			// if it fails, return null
			return null;
		}
	}
	
	public HashMap<String, Boolean> evalMultiSelect(String str, ZCElement elem) throws ZCFormulaException {
		// Only selected option keys are put in the map, each mapped to true.
		Object res = eval(str);
		HashMap<String, Boolean> list = new HashMap<String, Boolean>();
		// The element and its option list are loaded before matching; with no option list the map
		// is empty.
		elem.load();
		elem.initializeOptionList();
		if ( elem.getOptionList() == null ) return list;
		elem.getOptionList().load();
		// A String array keeps only entries that are option keys.
		if ( res instanceof String[] ) {
			String[] ary = (String[]) res;
			List<String> optionLst = Arrays.asList(elem.getOptionList().getKeyValueArray());
			for (int i = 0; i < ary.length; i++) {
				if (optionLst.contains(ary[i]))
					list.put(ary[i], true);				
			}
		} else if ( res instanceof Number[]) {
			// Numbers are truncated with intValue and matched against the sort orders, and a match
			// selects the key at the same index, so with sort orders [1, 2, 3] and keys [a, b, c]
			// the value 2.0 selects b.
			Number[] ary = (Number[]) res;
			List<Integer> sequenceLst = Arrays.asList(elem.getOptionList().getSortOrderArray());
			for (int i = 0; i < ary.length; i++) {
				Integer sequenceNumber = ary[i].intValue();
				if (sequenceLst.contains(sequenceNumber)) {
					list.put(elem.getOptionList()
											 .getKeyValueArray()[sequenceLst.indexOf(sequenceNumber)], true);
				}
			}

		} else if ( res instanceof String ) {
			String str2 = (String) res;
			int size = elem.getOptionList().getKeyValueArray().length;
			// A string Util.isInteger accepts is read as flags by position: any character other
			// than '0' selects the key at that index, so "101" with keys [a, b, c] selects a and
			// c, and characters past the last key are ignored.
			if (Util.isInteger(str2)) {
				for (int i = 0; i < str2.length(); i++) {
					if (i >= size)
						break;
					if (str2.charAt(i) != '0') 
						list.put(elem.getOptionList().getKeyValueArray()[i], true);
				}
			} else {
				// Otherwise the text is split on commas, and each trimmed piece is added without
				// checking it against the option keys.
				String[] ary = str2.split(",");		
				for (String string : ary) {
					list.put(string.trim(), true);
				}
			}
		} else if ( res instanceof NativeArray ) {
  		// JavaScript array elements are matched through their toString; null elements and non-keys
  		// are skipped.
  		Object[] ary = ((NativeArray) res).toArray();
  		List<String> optionLst = Arrays.asList(elem.getOptionList().getKeyValueArray());
  		for ( int i = 0; i < ary.length; i++ ) {
  			Object ary_element = ary[i];
  			
  			if (ary_element != null && optionLst.contains(ary_element.toString())) {
  				list.put(ary_element.toString(), true);
  			}
  		}
		}

		return list;
	}

	public String evalPickList(String str, ZCElement elem) throws ZCFormulaException {
		Object res = eval(str);
		String answer = null;		
		elem.load();
		elem.initializeOptionList();
		// Returns null when there is no option list, when the result is neither a String nor a
		// Number, or when no option matches.
		if ( elem.getOptionList() == null ) return null;
		elem.getOptionList().load();

        // Strings of digits with an optional all-zero fraction, such as "3" or "3.00", count as
        // sort orders; "3.5" does not and is tried only as a key.
        boolean treatValueAsString = ((res instanceof String) && ((String) res).matches("\\d+(\\.0+)?"));

        // The stored value will generally be the sortOrder (index), but may be the key value.
        if (treatValueAsString || (res instanceof Number)) {
            // drop a trailing ".0" before parsing
            Integer sortOrder = treatValueAsString ?  Integer.parseInt(((String) res).split("\\.")[0]) : ((Number)res).intValue();
            // A Number is truncated with intValue, so 2.7 becomes sort order 2; a sort order found
            // in the list selects the key at the same index.
            List<Integer> sequenceLst = Arrays.asList(elem.getOptionList().getSortOrderArray());
            if (sequenceLst.contains(sortOrder)) {
                answer = elem.getOptionList()
                        .getKeyValueArray()[sequenceLst.indexOf(sortOrder)];
            }
        }

        boolean treatValueAsOptionValue = ((res instanceof String) || (res instanceof Number));
        // Fallback when no sort order matched: the value's text must equal an option key exactly,
        // so a Double such as 3.0 is compared as "3.0".
        if (answer == null && treatValueAsOptionValue) {
            // treat the value as an option key
            String itemName = (res instanceof String) ?  (String) res : res.toString();

            String[] optionValues = elem.getOptionList().getKeyValueArray();
            List<String> listValues = Arrays.asList(optionValues);
            if (listValues.contains(itemName)) {
                answer = itemName;
            }
        }
		return answer;
	}



	public Long evalAssignTo(String str, ZCElement elem) throws ZCFormulaException {
		Object res = eval(str);
		Long answer = null;
		elem.load();
		elem.loadActionOptionList();
		// Returns null when the element has no action option list.
		if ( elem.getActionOptionList() == null ) return null;

        // The same digit pattern as in evalPickList decides whether a String is read as a number.
        boolean treatValueAsString = ((res instanceof String) && ((String)res).matches("\\d+(\\.0+)?"));
    
		if ( ((res instanceof String) && treatValueAsString) || (res instanceof Number)) {
            // drop a trailing ".0" before parsing
            long userId = (res instanceof String) ?
                     Long.parseLong(((String) res).split("\\.")[0]) : ((Number)res).longValue();
            // Only positive values are tried. A value below the list length is an index into the
            // action option list, so 0 never selects its first entry; a larger value is accepted
            // as a user id only when that user has a non-empty username.
            if (userId > 0) {
				if ( userId < elem.getActionOptionList().length ) {
					// userId is a value of sorted option list
					answer = elem.getActionOptionList()[(int) userId].getPrimaryKey();
				} else {
					// userId is probably a ZCUser id
					ZCUser user = new ZCUser(userId);
					if (!user.getUserName().isEmpty()) {
						answer = userId;
					}
				}
			}
		}

        // if result is != Integer, maybe it is a user name string
        if (answer == null && ((res instanceof String) || (res instanceof Number))) {
            // Fallback: the value's text is looked up as a username, so a "7" that matched neither
            // an index nor a user is tried as the username "7", and only a positive id is
            // accepted.
            String username = (res instanceof String) ?  (String) res : res.toString();
            long userId = ZCUser.getUserIdByUserName(username);
            if (userId > 0) {
                answer = userId;
            }
        }
		return answer;
	}

	public Bitmap evalImageJs(String str) throws ZCFormulaException {
		Object res = eval(str);
		String answer = null;
        if ( res instanceof String ){
            answer = (String)res;
        }
		// construct File object from the media folder and the file name
		Bitmap result = null;
		// A non-empty String result names a file in the media folder; BitmapFactory.decodeFile
		// returns null when the file is missing or not an image, and any other result also gives
		// null.
		if ( answer != null && !answer.isEmpty()) {
			File file = new File(EMApplication.getMediaFolder(), answer);
			result = BitmapFactory.decodeFile(file.getPath());
		}
		return result;
	}
	
	/**
	 * Same as set(str, true).
	 */
	public Object evalSaveState(String str) throws ZCFormulaException {
		return eval(str, true);
	}
	
	/**
	 * Synchronized on the instance, like the path-scoped eval, so two evaluations never run at
	 * once on the shared context.
	 */
	private synchronized Object eval(String str, boolean saveJavascriptState)
			throws ZCFormulaException {
		if (saveJavascriptState) {
	        str = updateJavascriptState(str);
		}

	     // When the prefs_number_element_js resource is true and the script ends in '=',
	     // concatenating the null reference appends the text "null", so "x =" becomes "x =null".
	     Boolean dontPrependZero = EMApplication.getInstance().getApplicationContext().getResources()
	                .getBoolean(R.bool.prefs_number_element_js);
	    // If the formula ends with a trailing "=" sign, append null so that it still evaluates.
	    if ((str != null) && dontPrependZero && str.endsWith("=")) {
	      str += null;
	    }

		ZLog.d("ZCFormula", "Evaluating str in ZCFormula: " + str);
		try {
			// A fresh context is entered only if _context is null.
			if ( _context == null ){
				ContextFactory cf = new ContextFactory();
				_context = cf.enterContext();
			}
			
			// Runs in the global scope, so declarations persist for later calls; undefined results
			// become null.
			Object result = _context.evaluateString(_scope, str, "ZCFormula", 1, null);
			if (result instanceof Undefined) {
				return null;
			}
			return result;
		} catch (EcmaError e) {
			// As in the path-scoped eval, runtime errors are logged and give an empty string,
			// while syntax errors throw ZCFormulaException.
			ZLog.d("ZCFormula", "error1:" + e.getMessage());
		} catch (EvaluatorException e) {
			ZLog.d("ZCFormula", "error2:" + e.getMessage());
			throw new ZCFormulaException(e);
		}
		return "";
	}
	
	public Scriptable getGlobalScope(){
		return _scope;
	}

	/**
	 * Defines the class in the global scope whatever scope is passed, then calls its constructor
	 * by the class's simple name with name as the only argument and stores the new object in scope
	 * under name.
	 */
	public Scriptable createNewObject(Class jsClass, String name, Scriptable scope)
            throws java.lang.IllegalAccessException, InstantiationException, java.lang.reflect.InvocationTargetException {
		ScriptableObject.defineClass(_scope, jsClass);
		Scriptable obj = _context.newObject(scope, jsClass.getSimpleName(), new Object[]{name});
		scope.put(name, scope, obj);				
		return obj;
	}	
	
	/**
	 * Here name serves as both the constructor name and the property name, so it must match the
	 * JavaScript class name that defineClass registered, or newObject fails.
	 */
	public Scriptable createNewObject(Class jsClass, String name, Scriptable scope, Object[] args)
            throws IllegalAccessException, InstantiationException, InvocationTargetException {
		ScriptableObject.defineClass(_scope, jsClass);
		Scriptable obj = _context.newObject(scope, name, args);
		scope.put(name, scope, obj);				
		return obj;
	}	
	
	/**
	 * Pairs args[i] with ary[i], so ary needs at least as many entries as args.
	 */
	public void setProperties(Scriptable scope, Scriptable object, String[] args, Object[] ary){
		for ( int i = 0; i < args.length; i++ ){
			object.put(args[i], scope, ary[i]);
		}
	}	
	
	/**
	 * Rhino's get returns Scriptable.NOT_FOUND, not null, for a missing property.
	 */
	public Object getObject(String name, Scriptable scope){
		return scope.get(name, scope);
	}
}
