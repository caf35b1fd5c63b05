/*
 * Hosts the settings screens and turns each settings menu choice into a browser or mail intent, a
 * dialog, a database action, a logout or a database upload. Most actions show an
 * AlertDialogFragment tagged "alert_dialog_fragment" and store a code in mAlertConfirmation, so
 * onAlertDialogOk later knows whether to switch user or only restart the idle timer. Logout runs a
 * SyncHandler whose progress and result callbacks update a SyncDialogFragment found by tag, and
 * then a LogoutHandler. A database upload starts DbUploadIntentService after a password check and
 * hears back through broadcasts caught by mReceiver, which is registered in onCreate and
 * unregistered in onDestroy.
 */
package com.dalledor.apps.iform.core.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.MenuItem;
import android.webkit.URLUtil;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferType;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.dalledor.apps.iform.core.Constants;
import com.dalledor.apps.iform.core.EMApplication;
import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.data.ZCCompanyInfo;
import com.dalledor.apps.iform.core.database.DatabaseHelper;
import com.dalledor.apps.iform.core.dialogFragments.AlertDialogFragment;
import com.dalledor.apps.iform.core.dialogFragments.ImageSizeAlertDialogFragment;
import com.dalledor.apps.iform.core.dialogFragments.SyncDialogFragment;
import com.dalledor.apps.iform.core.dialogFragments.UploadDbDialogFragment;
import com.dalledor.apps.iform.core.interfaces.AlertDialogCallback;
import com.dalledor.apps.iform.core.interfaces.FragmentDetachedListener;
import com.dalledor.apps.iform.core.interfaces.FragmentTitleListener;
import com.dalledor.apps.iform.core.interfaces.ImageSizeAlertListener;
import com.dalledor.apps.iform.core.interfaces.UploadDbDialogCallback;
import com.dalledor.apps.iform.core.server.ILogoutCallback;
import com.dalledor.apps.iform.core.server.ISyncCallback;
import com.dalledor.apps.iform.core.server.LogoutHandler;
import com.dalledor.apps.iform.core.server.SingleSignOnActivity;
import com.dalledor.apps.iform.core.server.SyncHandler;
import com.dalledor.apps.iform.core.services.DbUploadIntentService;
import com.dalledor.apps.iform.core.util.SettingsMenuClickListener;
import com.dalledor.apps.iform.core.util.Util;
import com.dalledor.apps.iform.core.util.ZCFont;
import com.dalledor.apps.iform.core.widget.AdvancedSettingsFragment;
import com.dalledor.apps.iform.core.widget.SettingsFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SettingsActivity extends IdleTimeoutActivity implements AlertDialogCallback, FragmentDetachedListener, FragmentTitleListener, ImageSizeAlertListener, UploadDbDialogCallback,
		ILogoutCallback, ISyncCallback, SettingsMenuClickListener {

	private Toolbar mToolbar;

	/**
	 * Set by onRemoteWipe; once true, logoutError shows no alert of its own, so the remote-wipe
	 * alert stays the one the user answers.
	 */
	private boolean mShouldRemoteWipe;

	/**
	 * Code of the alert last shown, read by onAlertDialogOk: 100 (logout errors), 101 (remote
	 * wipe) and 103 (offline logout) lead to switchUser, 102 (emptying failed) dismisses the alert
	 * and restarts the idle timer, and 104, 105 and 106 only restart the idle timer. The starting
	 * value 0 matches no case, so OK does nothing.
	 */
	private int mAlertConfirmation;

	private ProgressDialog mProgressDialog;

	private TransferUtility mTransferUtility;

	/**
	 * Base key prefix; onCreate appends "/server/seconds-username", so server "srv", user "user1"
	 * at 1000 seconds gives ".../Android-db-files/srv/1000-user1", and the media prefix adds
	 * "/media" to that.
	 */
	private String AmazonBucketName = "mobile-client-logs-2018/Android-db-files";
	private String AmazonMediaBucketName = "mobile-client-logs-2018/Android-db-files";

	private Integer mediaFilesCount = 0;
	private Integer mediaFilesUploadCount = 0;
	private Integer mediaFilesFailUploadCount = 0;

	private List<String> resultList;
	private SharedPreferences sharedPrefs;
	private Boolean dbUploadsuccess = false;

	private String dbFileName = null;
	private String dbUploadedTo = null;
	private String dbFileSize = null;

	private Boolean loginCheck = false;

	@Override
	public void setFragmentTitle(String title) {
		Util.prepareSupportActionBar(this, title, true);
	}


	/* Upload service*/
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			// Looked up by tag on every broadcast, because the dialog is created by
			// onPasswordSubmit or logout and may already have been dismissed.
			SyncDialogFragment syncDialogFragment = (SyncDialogFragment) getSupportFragmentManager().findFragmentByTag("sync_dialog_fragment");

			// MESSAGE_CALLBACK carries progress text for the open sync dialog; RETURN_CALLBACK
			// marks the end of the upload, so the dialog is closed and the service's final message
			// is shown in a report alert with no cancel button.
			if (intent.getAction() != null && intent.getAction().equals("com.dalledor.app.iform.core.DbUploadIntentService.MESSAGE_CALLBACK")) {
				String message = intent.getStringExtra("extra_message_from_upload_service");
				if (syncDialogFragment != null) {
					syncDialogFragment.setMessage(message);
				}
			} else if (intent.getAction() != null && intent.getAction().equals("com.dalledor.app.iform.core.DbUploadIntentService.RETURN_CALLBACK")) {
				String exceptionMessage = intent.getStringExtra("extra_exception_message_from_upload_service");
				SyncDialogFragment fragment = (SyncDialogFragment) getSupportFragmentManager().findFragmentByTag("sync_dialog_fragment");
				if (fragment != null) {
					// The state-loss variants are used because a broadcast can arrive after the
					// activity has saved its state, when plain dismiss or commit would throw.
					fragment.dismissAllowingStateLoss();
				}
				AlertDialogFragment alert = new AlertDialogFragment();
				Bundle bundle = new Bundle();
				bundle.putString("alert_fragment_title_key", getString(R.string.report));
				bundle.putString("alert_fragment_message_key", exceptionMessage);
				bundle.putBoolean("show_cancel_button_key", false);

				alert.setArguments(bundle);
				getSupportFragmentManager().beginTransaction().add(alert, "alert_dialog_fragment").commitAllowingStateLoss();
				// With 106, OK on the report alert only restarts the idle timer.
				mAlertConfirmation = 106;
			}
		}
	};


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		mToolbar = findViewById(R.id.toolbar);
		Util.setToolBar(this, mToolbar);

		SettingsFragment fragment = new SettingsFragment();
		fragment.setListener(this);
		// The preference screens use the framework fragment manager, not the support one;
		// openAdvancedSettings and refreshFragment later replace this same container.
		getFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment, "preference").commit();

		sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		resultList = new ArrayList<String>();

		// Seconds since the epoch, so each creation of this activity gets its own upload folder
		// name.
		Long tsLong = System.currentTimeMillis() / 1000;
		String timeStamp = tsLong.toString();
		AmazonBucketName += "/" + sharedPrefs.getString("serverName", "") + "/" + timeStamp + "-" + sharedPrefs.getString("username", "");
		AmazonMediaBucketName = AmazonBucketName + "/media";

		IntentFilter filter = new IntentFilter();
		filter.addAction("com.dalledor.app.iform.core.DbUploadIntentService.MESSAGE_CALLBACK");
		filter.addAction("com.dalledor.app.iform.core.DbUploadIntentService.RETURN_CALLBACK");
		// Registered for the whole life of the activity; onDestroy unregisters it, so the two
		// calls must stay paired.
		registerReceiver(mReceiver, filter);
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mReceiver);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}


	@Override
	public void onBackPressed() {
		// super first pops the fragment back stack or finishes; then a showing progress dialog is
		// closed and any pending S3 downloads are cancelled.
		super.onBackPressed();
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			if (mTransferUtility != null) {
				mTransferUtility.cancelAllWithType(TransferType.DOWNLOAD);
			}
			mProgressDialog.dismiss();
		}
	}

	@Override
	public void clickMenu(int menuItemId) {

		// Ids come from SettingsMenuClickListener callers; an id not listed here, such as 2, does
		// nothing.
		switch (menuItemId) {
			case 1:
				startSSO();
				break;
			case 4:
				openAboutURL();
				break;
			case 5:
				openFAQURL();
				break;
			case 6:
				openSupportURL();
				break;
			case 7:
				contactDalledor();
				break;
			case 8:
				uploadDatabase(null);
				break;
			case 9:
				startActivity(new Intent(this, S3SelectDownloadActivity.class));
				break;
			case 3:
				emptyDatabase();
				break;
			case 10:
				openAdvancedSettings();
				break;
			case 11:
				logout();
				break;
			case 12:
				startBlueToothDevicesActivity();
				break;
		}

	}

	/**
	 * The reason travels through the dialog and comes back in onPasswordSubmit, which hands it to
	 * the upload service; it is null when the upload is started from the menu.
	 */
	public void uploadDatabase(String reason) {
		UploadDbDialogFragment uploadDialogFragment = new UploadDbDialogFragment();
		Bundle bundle = new Bundle();
		bundle.putString("extra_reason", reason);
		uploadDialogFragment.setArguments(bundle);
		uploadDialogFragment.show(getSupportFragmentManager(), "upload_db_dialog_fragment");
	}

	public void startBlueToothDevicesActivity() {
		Intent intent = new Intent(this, BluetoothDevicesActivity.class);
		startActivity(intent);
	}

	public void logout() {
		// The idle timer is stopped so it cannot fire during logout; the alert handlers later
		// restart it or switch user.
		mIdleTimeoutTimer.stopTimer();

		// Offline, logout cannot sync, so an alert with code 103 sends the user to switchUser on
		// OK.
		if (!Util.isNetworkAvailable(this)) {
			AlertDialogFragment alert = new AlertDialogFragment();
			Bundle bundle = new Bundle();
			bundle.putString("alert_fragment_message_key", getString(R.string.offline_logout));
			alert.setCancelable(false);
			alert.setArguments(bundle);
			alert.show(getSupportFragmentManager(), "alert_dialog_fragment");
			mAlertConfirmation = 103;

		} else {
			SyncDialogFragment syncDialog = new SyncDialogFragment();
			syncDialog.setCancelable(false);
			// The sync dialog is shown before the SyncHandler starts so that updateSyncStatus and
			// the error callbacks can find it by tag.
			syncDialog.show(getSupportFragmentManager(), "sync_dialog_fragment");
			new SyncHandler(true).execute(this);
		}
	}

	@Override
	public void onAlertDialogOk() {

		switch (mAlertConfirmation) {

			case 103:
				Util.switchUser(this);
				break;

			case 102:
				// Code 102 means emptying the database failed; this alert is dismissed explicitly
				// and only then is the timer restarted.
				AlertDialogFragment fragment = (AlertDialogFragment) getSupportFragmentManager().findFragmentByTag("alert_dialog_fragment");
				if (fragment != null) {
					fragment.dismiss();
				}
				mIdleTimeoutTimer.startTimer();
				break;
			case 101:
			case 100:
				Util.switchUser(this);
				break;
			case 104:
			case 105:
			case 106:
				mIdleTimeoutTimer.startTimer();
				break;
		}
	}

	@Override
	public void onAlertDialogCancel() {
		// Cancelling any alert just resumes the idle timer.
		mIdleTimeoutTimer.startTimer();
	}

	@Override
	public void onFragmentDetached() {
		// When a child fragment detaches, the action bar goes back to the main settings title.
		Util.prepareSupportActionBar(this, getResources().getString(R.string.description_setting), true);
	}

	public void openAdvancedSettings() {
		Util.prepareSupportActionBar(this, getString(R.string.prefs_advanced_settings), true);
		AdvancedSettingsFragment fragment = new AdvancedSettingsFragment();
		// The advanced screen shares this activity's idle timer and goes on the back stack, so
		// back returns to the main settings list.
		fragment.setIdleTimeoutTimer(mIdleTimeoutTimer);
		getFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment, "advanced_settings").addToBackStack(null).commit();
	}

	// Replaces current advanced settings fragment with a new one. Used for refreshing the list.
	@Override
	public void refreshFragment(int positionIndex, int positionTop) {
		AdvancedSettingsFragment fragment = new AdvancedSettingsFragment();
		Bundle bundle = new Bundle();
		bundle.putInt("scroll_position_index_key", positionIndex);
		bundle.putInt("scroll_position_top_key", positionTop);
		fragment.setArguments(bundle);
		// The old advanced fragment is popped first so it does not stay on the back stack under
		// the new one, and the saved scroll index and top offset let the new list open at the same
		// place.
		getFragmentManager().popBackStack();
		fragment.setIdleTimeoutTimer(mIdleTimeoutTimer);
		getFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment, "advanced_settings").addToBackStack(null).commit();
	}

	@Override
	public void onExtraLargeSelected(int positionIndex, int positionTop) {

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Defaults to "1" when no size was ever chosen; the value goes to the dialog along with
		// the scroll position.
		String currentImageSizeValue = prefs.getString("imageSize", "1");

		Bundle bundle = new Bundle();
		bundle.putInt("scroll_position_index_key", positionIndex);
		bundle.putInt("scroll_position_top_key", positionTop);
		bundle.putString("current_image_size_value_key", currentImageSizeValue);
		ImageSizeAlertDialogFragment fragment = new ImageSizeAlertDialogFragment();
		fragment.setArguments(bundle);
		fragment.setCancelable(false);
		fragment.setIdleTimeoutTimer(mIdleTimeoutTimer);

		getFragmentManager().beginTransaction().add(fragment, "image_size_alert").commit();
		// The timer is restarted here as well as being handed to the dialog.
		mIdleTimeoutTimer.startTimer();
	}

	@Override
	public void onSmallMediumLargeSelected() {
		mIdleTimeoutTimer.startTimer();
	}

	private void startSSO() {
		// If serverName is not set, the host part of the URL is empty.
		String myurl = "https://" + sharedPrefs.getString("serverName", "") + "/exzact/ssoLogin.php?login=1";

		Intent web = new Intent(this, SingleSignOnActivity.class);
		web.putExtra("URL", myurl);
		startActivity(web);
	}

	private void emptyDatabase() {

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

		alertDialogBuilder.setCancelable(true).setTitle(R.string.warning).setMessage(R.string.clear_database_message)
				.setPositiveButton(R.string.empty_database, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						AlertDialogFragment alert = new AlertDialogFragment();
						alert.setCancelable(false);
						Bundle args = new Bundle();
						args.putBoolean("show_cancel_button_key", false);
						// DatabaseHelper.emptyDatabase returns false on failure; then the
						// foreign-key message is shown with code 102 and the timer only restarts
						// after OK, while on success it restarts at once and code 104 is set.
						if (DatabaseHelper.emptyDatabase()) {
							args.putString("alert_fragment_message_key", getString(R.string.operation_completed));
							mIdleTimeoutTimer.startTimer();
							mAlertConfirmation = 104;
						} else {
							args.putString("alert_fragment_message_key", getString(R.string.foreign_key_constraint_delete_db_post_proc));
							mAlertConfirmation = 102;
						}
						alert.setArguments(args);
						alert.show(getSupportFragmentManager(), "alert_dialog_fragment");
					}
				}).setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				// Declining also resumes the idle timer.
				dialog.cancel();
				mIdleTimeoutTimer.startTimer();
			}
		});

		alertDialogBuilder.show();

	}

	private void openAboutURL() {
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse((String) getText(R.string.about_url)));
		startActivity(i);
	}

	private void openFAQURL() {
		ZCCompanyInfo companyInfo = ZCCompanyInfo.getSharedCompanyInfo();
		// Company info is loaded before its FAQ URL and file path are read.
		companyInfo.load();
		Intent i = new Intent(Intent.ACTION_VIEW);
		String faqURL = companyInfo.getFaqUrl();
		String faqFilePath = companyInfo.getFaqFilePath();
		// Online, a valid URL opens in a viewer, a faqURL that is not a URL is treated as a local
		// file path, and no faqURL falls back to the built-in FAQ link. Offline, faqURL is tried
		// as a file, then faqFilePath, then the built-in link only if faqURL is null.
		if (Util.isNetworkAvailable(this)) {
			if (faqURL != null) {
				if (URLUtil.isValidUrl(faqURL)) {
					i.setData(Uri.parse(faqURL));
					startActivity(i);
				} else {
					File faqFile = new File(faqURL);
					if (faqFile.exists()) {
						// The file is shared through a FileProvider content URI, and read
						// permission is granted to every activity that can handle the intent so
						// the chosen viewer can open it.
						Uri uriForFaqFile = FileProvider.getUriForFile(this, Constants.PROVIDER_AUTHORITY, faqFile);
						i.setData(uriForFaqFile);
						List<ResolveInfo> resolvedIntentActivities = getPackageManager().queryIntentActivities(i, PackageManager.MATCH_DEFAULT_ONLY);
						for (ResolveInfo resolvedIntentInfo : resolvedIntentActivities) {
							String packageName = resolvedIntentInfo.activityInfo.packageName;
							this.grantUriPermission(packageName, uriForFaqFile, Intent.FLAG_GRANT_READ_URI_PERMISSION);
						}
						startActivity(i);
					} else {
						// A faqURL that is neither a valid URL nor an existing file only gets a
						// toast.
						Toast.makeText(this, R.string.invalid_url, Toast.LENGTH_LONG).show();

					}
				}
			} else {
				i.setData(Uri.parse(getString(R.string.faq_url)));
				startActivity(i);
			}
		} else if (faqURL != null) {
			File faqFile = new File(faqURL);
			if (faqFile.exists()) {
				Uri uriForFaqFile = FileProvider.getUriForFile(this, Constants.PROVIDER_AUTHORITY, faqFile);
				i.setData(uriForFaqFile);
				List<ResolveInfo> resolvedIntentActivities = getPackageManager().queryIntentActivities(i, PackageManager.MATCH_DEFAULT_ONLY);
				for (ResolveInfo resolvedIntentInfo : resolvedIntentActivities) {
					String packageName = resolvedIntentInfo.activityInfo.packageName;
					this.grantUriPermission(packageName, uriForFaqFile, Intent.FLAG_GRANT_READ_URI_PERMISSION);
				}
				startActivity(i);
			} else if (faqFilePath != null) {
				File faqFileAtPath = new File(faqFilePath);
				Uri uriForFaqFile = FileProvider.getUriForFile(this, Constants.PROVIDER_AUTHORITY, faqFileAtPath);
				i.setData(uriForFaqFile);
				List<ResolveInfo> resolvedIntentActivities = getPackageManager().queryIntentActivities(i, PackageManager.MATCH_DEFAULT_ONLY);
				for (ResolveInfo resolvedIntentInfo : resolvedIntentActivities) {
					String packageName = resolvedIntentInfo.activityInfo.packageName;
					this.grantUriPermission(packageName, uriForFaqFile, Intent.FLAG_GRANT_READ_URI_PERMISSION);
				}
				startActivity(i);
			} else {
				Toast.makeText(this, R.string.invalid_url, Toast.LENGTH_LONG).show();
			}
		} else {
			i.setData(Uri.parse(getString(R.string.faq_url)));
			startActivity(i);
		}

	}

	private void openSupportURL() {
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse((String) getText(R.string.support_url)));
		startActivity(i);
	}

	private void contactDalledor() {
		Intent i = new Intent(Intent.ACTION_SEND);
		i.setType("plain/text");
		// EXTRA_EMAIL takes a String array; the chooser lets the user pick a mail app.
		i.putExtra(Intent.EXTRA_EMAIL, new String[]{(String) getText(R.string.contact_dalledor_to)});

		startActivity(Intent.createChooser(i, getText(R.string.contact_dalledor_chooser)));
	}

	@Override
	protected void onStop() {
		super.onStop();
		ZCFont.refresh();
	}

	@Override
	public void updateSyncStatus(String status) {
		// Progress text from SyncHandler; it is dropped if the sync dialog is already gone.
		SyncDialogFragment fragment = (SyncDialogFragment) getSupportFragmentManager().findFragmentByTag("sync_dialog_fragment");
		if (fragment != null) {
			fragment.setMessage(status);
		}
	}

	@Override
	public void syncCancelled(ArrayList<String> syncerrors) {

		SyncDialogFragment syncDialog = (SyncDialogFragment) getSupportFragmentManager().findFragmentByTag("sync_dialog_fragment");
		if (syncDialog != null) {
			syncDialog.dismiss();
		}
		AlertDialogFragment alert = new AlertDialogFragment();
		Bundle bundle = new Bundle();
		bundle.putBoolean("show_cancel_button_key", false);
		StringBuilder msgbuilder = new StringBuilder();
		// Each error goes on its own line, so an empty list gives an empty message; code 105 makes
		// OK only restart the timer.
		for (String message : syncerrors) {
			msgbuilder.append(message).append("\n");
		}
		bundle.putString("alert_fragment_message_key", msgbuilder.toString());
		alert.setArguments(bundle);
		alert.show(getSupportFragmentManager(), "alert_dialog_fragment");
		mAlertConfirmation = 105;
	}

	@Override
	public void onLogoutSyncCompleted(ArrayList<String> extraInfo) {
		// With the sync step done, the logout request runs next and carries the sync's extra info.
		new LogoutHandler(extraInfo).execute(this);
	}

	@Override
	public void onLogoutError(ArrayList<String> result, ArrayList<String> extraInfo) {
		SyncDialogFragment syncDialogFragment = (SyncDialogFragment) getSupportFragmentManager().findFragmentByTag("sync_dialog_fragment");
		if (syncDialogFragment != null) {
			syncDialogFragment.dismiss();
		}

		// The message lists the results, then the extra info, then a blank line and the
		// credentials hint; code 100 sends OK to switchUser.
		StringBuilder builder = new StringBuilder();
		for (String string : result) {
			builder.append(string).append("\n");
		}

		for (String string : extraInfo) {
			builder.append(string).append("\n");
		}

		builder.append("\n").append(getString(R.string.check_credentials));

		AlertDialogFragment alertDialog = new AlertDialogFragment();
		Bundle bundle = new Bundle();
		bundle.putString("pos_button_text_key", getString(R.string.go_to_login));
		bundle.putString("alert_fragment_message_key", builder.toString());
		alertDialog.setCancelable(false);
		alertDialog.setArguments(bundle);
		alertDialog.show(getSupportFragmentManager(), "alert_dialog_fragment");
		mAlertConfirmation = 100;
	}

	@Override
	public void logoutCompleted(ArrayList<String> result, ArrayList<String> byPassErrors) {
		// On a successful logout the app goes straight to switchUser, with no alert.
		Util.switchUser(this);
	}

	@Override
	public void logoutError(String error) {
		SyncDialogFragment fragment = (SyncDialogFragment) getSupportFragmentManager().findFragmentByTag("sync_dialog_fragment");
		if (fragment != null) {
			fragment.dismiss();
		}

		// After a remote wipe that alert is already showing, so no error alert is added.
		if (mShouldRemoteWipe) {
			return;
		}
		AlertDialogFragment alert = new AlertDialogFragment();
		Bundle bundle = new Bundle();
		bundle.putString("alert_fragment_message_key", Util.formatXmlrpcResponse(error) + "\n\n" + getString(R.string.check_credentials));
		bundle.putString("pos_button_text_key", getString(R.string.go_to_login));
		alert.setArguments(bundle);
		alert.setCancelable(false);
		alert.show(getSupportFragmentManager(), "alert_dialog_fragment");
		mAlertConfirmation = 100;
	}

	@Override
	public void onRemoteWipe(String message) {
		// The flag is set before the alert is shown so that a later logoutError stays silent; code
		// 101 switches user on OK.
		mShouldRemoteWipe = true;
		AlertDialogFragment alertDialog = new AlertDialogFragment();
		alertDialog.setCancelable(false);
		Bundle bundle = new Bundle();
		bundle.putString("alert_fragment_message_key", message);
		bundle.putBoolean("show_cancel_button_key", false);
		alertDialog.setArguments(bundle);
		alertDialog.show(getSupportFragmentManager(), "alert_dialog_fragment");
		mAlertConfirmation = 101;

	}

	@Override
	public Context getContext() {
		return this;
	}

	@Override
	public void openSSOWebView() {
	}

	@Override
	public void onPasswordSubmit(String reason, String password) {
		mIdleTimeoutTimer.startTimer();
		// When EMApplication.isAppEs() is true, the entry is compared with the application's last
		// good password; otherwise it is compared with the stored "password" preference, which is
		// empty if none was saved.
		String registeredPassword = EMApplication.isAppEs() ? EMApplication.getInstance().getLastGoodPassword() : PreferenceManager.getDefaultSharedPreferences(this).getString("password",
				"");

		// On a match the sync dialog is shown first so the service's MESSAGE_CALLBACK broadcasts
		// can update it; on a mismatch a toast appears near the top and the upload dialog reopens
		// with the same reason.
		if (password.equals(registeredPassword)) {
			SyncDialogFragment syncDialog = new SyncDialogFragment();
			syncDialog.setCancelable(false);
			syncDialog.show(getSupportFragmentManager(), "sync_dialog_fragment");

			Intent uploadService = new Intent(this, DbUploadIntentService.class);
			uploadService.putExtra("extra_reason", reason);
			startService(uploadService);
		} else {
			Toast wrongPasswordToast = Toast.makeText(this, R.string.wrong_password, Toast.LENGTH_LONG);
			wrongPasswordToast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 75);
			wrongPasswordToast.show();
			uploadDatabase(reason);
		}
	}

	/*
	 * Sync complete callback
	 */
	@Override
	public void syncCompleted(ArrayList<String> syncedRecords, ArrayList<String> syncRecordErrors) {
		// Not used in this class
	}

}
