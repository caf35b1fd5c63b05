package com.dalledor.apps.iform.core.widget;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.interfaces.FragmentTitleListener;
import com.dalledor.apps.iform.core.util.SettingsMenuClickListener;

/**
 * Main settings list: the preferences of R.xml.preferences followed by menu rows, each passing
 * its id to the SettingsMenuClickListener. Host activity must implement FragmentTitleListener.
 */
public class SettingsFragment extends PreferenceFragment {
	private SettingsMenuClickListener mListener;

	public void setListener(SettingsMenuClickListener listener) {
		mListener = listener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		((FragmentTitleListener) getActivity()).setFragmentTitle(getActivity().getString(R.string.description_setting));
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A fragment the framework recreates has no listener set; its host is the listener then.
		if (mListener == null && getActivity() instanceof SettingsMenuClickListener) {
			mListener = (SettingsMenuClickListener) getActivity();
		}
		addPreferencesFromResource(R.xml.preferences);
		addMenuItem(R.string.prefs_advanced_settings, 10);
		if (getResources().getBoolean(R.bool.prefs_temperature_flag)) {
			addMenuItem(R.string.bt_devices_title, 12);
		}
		addMenuItem(R.string.empty_database, 3);
		addMenuItem(R.string.upload_db_title, 8);
		addMenuItem(R.string.download_from_s3, 9);
		if (getResources().getBoolean(R.bool.prefs_sso_flag)) {
			addMenuItem(R.string.settings_menu_sso, 1);
		}
		addMenuItem(R.string.settings_menu_about, 4);
		addMenuItem(R.string.settings_menu_faq, 5);
		addMenuItem(R.string.settings_menu_support, 6);
		addMenuItem(R.string.settings_menu_contact, 7);
		// FormsActivity passes "LoginFlag" when it opens the settings; log out is offered only then.
		if (getActivity().getIntent().getBooleanExtra("LoginFlag", false)) {
			addMenuItem(R.string.logout, 11);
		}
	}

	@SuppressWarnings("deprecation")
	private void addMenuItem(int titleId, final int menuItemId) {
		Preference item = new Preference(getActivity());
		item.setTitle(titleId);
		item.setPersistent(false);
		item.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				mListener.clickMenu(menuItemId);
				return true;
			}
		});
		getPreferenceScreen().addPreference(item);
	}
}
