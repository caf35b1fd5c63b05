/*
 * Shows the advanced preferences screen and keeps each preference summary in step with its stored
 * value. The host activity must implement three listener interfaces, which are cast in onAttach.
 * Scroll position comes from the fragment arguments and is applied in onStart, after onViewCreated
 * has found the list. Picking image size "3" reports the current scroll offset to the host instead
 * of updating the summary. setIdleTimeoutTimer must be called before the font preferences change,
 * because their listeners restart that timer.
 */
package com.dalledor.apps.iform.core.widget;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.interfaces.FragmentDetachedListener;
import com.dalledor.apps.iform.core.interfaces.FragmentTitleListener;
import com.dalledor.apps.iform.core.interfaces.ImageSizeAlertListener;
import com.dalledor.apps.iform.core.util.IdleTimeoutTimer;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AdvancedSettingsFragment extends PreferenceFragment {
	private ImageSizeAlertListener mImageSizeAlertListener;
	private FragmentDetachedListener mFragmentDetachedListener;
	private FragmentTitleListener mFragmentTitleListener;
	private IdleTimeoutTimer mIdleTimeoutTimer;

	private ListView mListView;
	private int mScrollIndex;
	private int mScrollTop;

	/**
	 * Casting the host to each listener throws ClassCastException if the host lacks any of them.
	 * The scroll top is read only when the index key exists; Bundle.getInt gives 0 if the top key
	 * is missing.
	 */
	public void onAttach(Context context) {
		super.onAttach(context);
		mFragmentDetachedListener = (FragmentDetachedListener) context;
		mImageSizeAlertListener = (ImageSizeAlertListener) context;
		mFragmentTitleListener = (FragmentTitleListener) context;
		if(getArguments() != null && getArguments().get("scroll_position_index_key") != null) {
			mScrollIndex = getArguments().getInt("scroll_position_index_key");
			mScrollTop = getArguments().getInt("scroll_position_top_key");
		}
	}

	/**
	 * Same setup as the Context overload, for platform versions that call only the Activity
	 * variant.
	 */
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mImageSizeAlertListener = (ImageSizeAlertListener) activity;
		mFragmentDetachedListener = (FragmentDetachedListener) activity;
		mFragmentTitleListener = (FragmentTitleListener) activity;
		if(getArguments() != null && getArguments().get("scroll_position_index_key") != null) {
			mScrollIndex = getArguments().getInt("scroll_position_index_key");
			mScrollTop = getArguments().getInt("scroll_position_top_key");
		}
	}

	public void onViewCreated (View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mListView = view.findViewById(android.R.id.list);
	}

	/**
	 * Depends on onViewCreated having set mListView. With no scroll arguments, both values stay 0
	 * and the list starts at the top.
	 */
	public void onStart() {
		super.onStart();
		mListView.setSelectionFromTop(mScrollIndex, mScrollTop);
	}

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The title is pushed to the host each time the view is created, before the list is
		// inflated.
		mFragmentTitleListener.setFragmentTitle(getActivity().getString(R.string.prefs_advanced_settings));
		return super.onCreateView(inflater, container, savedInstanceState);
	}

    @SuppressWarnings("deprecation")
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each preference below is looked up and null-checked before use, so a key missing from
        // the XML is skipped rather than failing.
        addPreferencesFromResource(R.xml.preferences_advanced);
        Preference preference = findPreference("serverName");
        if (preference != null) {
            preference.setSummary(getPreferenceManager().getSharedPreferences().getString("serverName", ""));
            preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    preference.setSummary(newValue.toString());
                    return true;
                }
            });
        }
        PreferenceGroup pg = (PreferenceGroup) findPreference(getString(R.string.prefs_key_sync_category));
        Preference syncPreference = findPreference("validateFormStructure");
        // The validateFormStructure entry is removed only when the resource flag is false and both
        // it and its category exist.
        if(!getResources().getBoolean(R.bool.prefs_form_validation) && syncPreference != null && pg != null) {
            pg.removePreference(syncPreference);
        }
        preference = findPreference("imageSize");
        if (preference != null) {
            // Values and labels are paired by index. For example, values ["1","2"] with labels
            // ["S","M"] map "2" to "M". The label array must be at least as long as the value
            // array.
            java.util.Map<String,String> imageSizeLabelsByValue = new HashMap<>();
            List<String> imageSizeLabels = Arrays.asList(getResources().getStringArray(R.array.imageSizeArrayLabel));
            List<String> imageSizeValues = Arrays.asList(getResources().getStringArray(R.array.imageSizeArrayValue));
            //fill the hashmap with respective values
            for (int i = 0; i < imageSizeValues.size(); i++) {
                imageSizeLabelsByValue.put(imageSizeValues.get(i), imageSizeLabels.get(i));
            }
            preference.setSummary(imageSizeLabelsByValue.get(getPreferenceManager().getSharedPreferences().getString("imageSize", "1")));
            preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // For "3", the summary is left unchanged. The first visible row and its offset
                    // below the list padding go to the host; a row top of 40 with padding 16 gives
                    // 24. Returning true still stores "3".
                    if (newValue.toString().equals("3")) {
                        int top = 0;
                        int index = mListView.getFirstVisiblePosition();
                        View v = mListView.getChildAt(0);
                        if (v != null) {
                            top = v.getTop() - mListView.getPaddingTop();
                        }
                        mImageSizeAlertListener.onExtraLargeSelected(index, top);
                    } else {
                        preference.setSummary(imageSizeLabelsByValue.get(newValue.toString()));
                        mImageSizeAlertListener.onSmallMediumLargeSelected();
                    }
                    return true;
                }
            });
        }
        preference = findPreference("labelFontType");
        if (preference != null) {
            final String[] fontArray = getResources().getStringArray(R.array.fontTypeArrayLabel);
            // The stored value is an index into the label array, defaulting to "0". A non-numeric
            // or out-of-range value throws.
            preference.setSummary(fontArray[Integer.valueOf(getPreferenceManager().getSharedPreferences().getString("labelFontType", "0"))]);
            preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    preference.setSummary(fontArray[Integer.valueOf(newValue.toString())]);
                    // Needs setIdleTimeoutTimer to have been called first, or mIdleTimeoutTimer is
                    // null here.
                    mIdleTimeoutTimer.startTimer();
                    return true;
                }
            });
        }
        ListPreference entryFieldLabelFontSize = (ListPreference) findPreference("labelFontSize");
        if (entryFieldLabelFontSize != null) {
            // The summary shows the raw stored size, defaulting to "16".
            entryFieldLabelFontSize.setSummary(getPreferenceManager().getSharedPreferences().getString("labelFontSize", "16"));
            entryFieldLabelFontSize.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    preference.setSummary(newValue.toString());
                    mIdleTimeoutTimer.startTimer();
                    return true;
                }
            });
        
        }
	}
	
    @Override
    public void onDetach() {
    	super.onDetach();
        // The host is notified after the platform has detached the fragment.
        mFragmentDetachedListener.onFragmentDetached();
    }

	public void setIdleTimeoutTimer(IdleTimeoutTimer idleTimeoutTimer) {
		mIdleTimeoutTimer = idleTimeoutTimer;
	}
}
