package com.dalledor.apps.iform.core.activities;

import android.content.Context;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.data.ZCPage;
import com.dalledor.apps.iform.core.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Shows a page's metadata and custom properties, both chosen by settings kept in the page's third
 * reference id. Inherits the idle lock from IdleTimeoutActivity.
 */
public class FormInfoPropertiesActivity extends IdleTimeoutActivity {
	private ZCPage mPage;
	private Toolbar mToolbar;
	private ListView mMetaListView;
	private ListView mCustomListView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_form_info_properties);

		Bundle b = getIntent().getExtras();
		// A missing "PageId" extra reads as 0.
		long pageId = b.getLong("PageId");

		// Get ZCPage
		mPage = new ZCPage(pageId);
		mPage.load();

		// Obtain the toolbar
		mToolbar = findViewById(R.id.toolbar);

		// Setup the toolbar
		Util.setToolBar(this, mToolbar);
		Util.prepareSupportActionBar(this, getString(R.string.activity_form_info_properties_title), true);

		// Setup the background
		Util.prepareViewBackground(this, findViewById(R.id.form_info_properties_background_view));

		// Select the views
		mMetaListView = findViewById(R.id.form_info_properties_activity_list_view_meta);
		mCustomListView = findViewById(R.id.form_info_properties_activity_list_view_custom);

		// Create a HashMap and add strings which allows mapping of the property text to the value from the database
		// The value in this HashMap is also an array which gets printed on the screen
		HashMap<String, String[]> metaMap = new HashMap<>();
		// Keys are lowercase because the requested names are lowercased before lookup, so
		// "Version" and "VERSION" both match "version".
		metaMap.put("id", new String[] {getString(R.string.form_info_properties_id), Long.toString(mPage.getPrimaryKey())});
		metaMap.put("version", new String[]{getString(R.string.form_info_properties_version), Integer.toString(mPage.getVersion())});
		metaMap.put("modified_date", new String[]{getString(R.string.form_info_properties_modified_date), mPage.getModifiedDate().toString()});
		metaMap.put("modified_by", new String[]{getString(R.string.form_info_properties_modified_by), mPage.getModifiedBy()});
		metaMap.put("created_date", new String[]{getString(R.string.form_info_properties_created_date), mPage.getCreatedDate().toString()});
		metaMap.put("created_by", new String[]{getString(R.string.form_info_properties_created_by), mPage.getCreatedBy()});

		// Create an array of array list in which we will insert the data to print
		ArrayList<String[]> metaPropertyList = new ArrayList<>();
		ArrayList<String[]> customPropertyList = new ArrayList<>();

		// Split references
		String reference3 = mPage.getReferenceId3();
		if (reference3 != null && !reference3.isEmpty()) {
			// Each ";" segment is trimmed and tested against both patterns, so both settings can
			// appear in one reference string.
			String[] referenceArray = reference3.split(";");

			for (String property : referenceArray) {
				property = property.trim();

				// Find FORMINFO_PROPERTYLIST
				Pattern pattern = Pattern.compile("FORMINFO_PROPERTYLIST=([a-zA-Z0-9_]+(,[a-zA-Z0-9_]+)*)");
				Matcher matcher = pattern.matcher(property);

				if (matcher.find()) {
					String metaProperties = matcher.group(1);
					String[] metaPropertyArray = metaProperties.split(",");

					for (String metaProperty : metaPropertyArray) {
						if (metaMap.containsKey(metaProperty.toLowerCase(Locale.ROOT))) {
							metaPropertyList.add(metaMap.get(metaProperty.toLowerCase(Locale.ROOT)));
						}
					}
				}

				// Find FORMINFO_CUSTOMPROPERTYLIST
				pattern = Pattern.compile("FORMINFO_CUSTOMPROPERTYLIST=([^,;]+(,[^,;]+)*)");
				matcher = pattern.matcher(property);

				if (matcher.find()) {
					String customProperties = matcher.group(1);
					String[] customPropertyArray = customProperties.split(",");

					// Entries come in key/value pairs
					for (int i = 0; i < customPropertyArray.length; i++) {
						String customKey = customPropertyArray[i];

						String customValue;

						if (i + 1 < customPropertyArray.length) {
							customValue = customPropertyArray[i + 1];
							// Skips the value just consumed so the next pass starts at a key.
							i++;
						} else {
							customValue = "";
						}

						customPropertyList.add(new String[] {customKey, customValue});
					}
				}
			}
		}

		// If there are no properties selected to print, print all of them
		if (metaPropertyList.isEmpty()) {
			metaPropertyList.add(metaMap.get("id"));
			metaPropertyList.add(metaMap.get("version"));
			metaPropertyList.add(metaMap.get("modified_date"));
			metaPropertyList.add(metaMap.get("modified_by"));
			metaPropertyList.add(metaMap.get("created_date"));
			metaPropertyList.add(metaMap.get("created_by"));
		}

		mMetaListView.setAdapter(new FormInfoPropertiesAdapter(this, metaPropertyList));
		mCustomListView.setAdapter(new FormInfoPropertiesAdapter(this, customPropertyList));

		// Resize ListViews depending on the amount of items inside
		setListViewHeightBasedOnChildren(mMetaListView);
		setListViewHeightBasedOnChildren(mCustomListView);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Resizes a ListView depending on the amount of items inside
	 *
	 * @param listView The ListView to auto resize
	 */
	private void setListViewHeightBasedOnChildren(ListView listView) {
		// Only works with ArrayAdapter subclasses, which both adapters here are.
		ArrayAdapter listAdapter = (ArrayAdapter) listView.getAdapter();

		if (listAdapter == null) {
			return;
		}

		int totalHeight = 0;

		for (int i = 0; i < listAdapter.getCount(); i++) {
			View listItem = listAdapter.getView(i, null, listView);
			// Zero specs are UNSPECIFIED, so each row reports its own natural height.
			listItem.measure(0, 0);
			totalHeight += listItem.getMeasuredHeight();
		}

		ViewGroup.LayoutParams params = listView.getLayoutParams();
		// Rows plus dividers between them. Example: 3 rows of 48px with 2px dividers gives 144 + 2
		// * 2 = 148.
		params.height = totalHeight + (listView.getDividerHeight() * Math.max(0, listAdapter.getCount() - 1));
		listView.setLayoutParams(params);
		listView.requestLayout();
	}

	/**
	 * Custom adapter for the form info properties, which allows some control over the styling and setting of the list.
	 */
	public class FormInfoPropertiesAdapter extends ArrayAdapter<String[]> {
		List<String[]> mPropertyList;

		public FormInfoPropertiesAdapter(Context context, List<String[]> list) {
			// The key TextView id lets the base getView inflate and recycle the row. The text it
			// fills in there is overwritten below.
			super(context, R.layout.list_item_form_info_properties, R.id.form_info_properties_list_key, list);
			mPropertyList = list;
		}

		@Override
		public boolean areAllItemsEnabled() {
			return true;
		}

		/**
		 * Rows are display-only and cannot be clicked or selected.
		 */
		@Override
		public boolean isEnabled(int position) {
			return false;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = super.getView(position, convertView, parent);

			TextView mFormInfoPropertiesKeyTextView = v.findViewById(R.id.form_info_properties_list_key);
			TextView mFormInfoPropertiesValueTextView = v.findViewById(R.id.form_info_properties_list_value);

			// Must run after super.getView, which has already set the key view's text.
			mFormInfoPropertiesKeyTextView.setText(mPropertyList.get(position)[0]); // Set the key
			mFormInfoPropertiesValueTextView.setText(mPropertyList.get(position)[1]); // Set the value

			return v;
		}
	}
}
