/*
 * Shows each form page from the local database as a list row with its icon, label, per-page
 * branding colors, five record-status counts, a disabled cover and an optional structure-error
 * cover. The cursor, whether supplied or produced by the label filter query, is read by column
 * index in bindView, so its columns must follow the filter query's order. newView inflates a row
 * and stores its child views in a ViewHolder tag, which bindView reads back. Branding colors
 * parsed from a page's extras string are cached per page id in mFormCustomization until the cursor
 * changes.
 */
package com.dalledor.apps.iform.core.widget;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.FilterQueryProvider;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalledor.apps.iform.core.EMApplication;
import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.activities.FormInfoPropertiesActivity;
import com.dalledor.apps.iform.core.data.ZCCompanyInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FormListAdapter extends CursorAdapter {
	private Context mContext;
	private LayoutInflater mInflater;
	/**
	 * Per page id, six ints in fixed order: border flag (1 or 0), then the border, label, info
	 * bar, info text and record status colors. bindView fills an entry the first time it binds a
	 * page and reads it on later binds.
	 */
	private HashMap<Long, ArrayList<Integer>> mFormCustomization;

	/**
	 * Flag 0 tells CursorAdapter not to requery automatically and not to register a content
	 * observer.
	 */
	public FormListAdapter(Context context, Cursor cursor) {
		super(context, cursor, 0);
		mContext = context;
		mInflater = LayoutInflater.from(context);
		mFormCustomization = new HashMap<Long, ArrayList<Integer>>();
		setFilterQueryProvider(new FilterQueryProvider() {
			// The select list's column order is what bindView reads by index: 0 id, 1 label, 3
			// icon, 4 branding string, 5 disabled flag, and 7 to 11 the five record counts.
			public Cursor runQuery(CharSequence constraint) {
				// Forms whose label contains the constraint, with record counts per status
				String query = "select ZCPage.ID as _id, ZCPage.Label, ZCPage.Modified_Date, ZCPage.Icon, ZCPage.Reference_ID_5, ZCPage.Is_Disabled, ZCPage.Structure_Status,\n" +
											"(SELECT COUNT(ID) FROM ZCDataRecord WHERE ZCDataRecord.PARENT_ID=0 AND ZCDataRecord.PAGE_ID=ZCPage.ID AND ZCDataRecord.IS_FROM_SERVER=1 AND (ZCDataRecord.IS_LOOKUP IS NULL OR ZCDataRecord.IS_LOOKUP = 0)) as Downloaded_Data_Records,\n" +
											"(SELECT count(ID) FROM ZCDataRecord WHERE PARENT_ID=0 AND PAGE_ID=ZCPage.ID AND IS_DRAFT=0 AND UPLOADSTATUS=200) as Partially_Uploaded_Records,\n" + 
											"(SELECT COUNT(ID) FROM ZCDataRecord WHERE PARENT_ID=0 AND PAGE_ID=ZCPage.ID AND (UPLOADSTATUS < 100 OR UPLOADSTATUS IS NULL) AND IS_DRAFT=0) as Ready_Data_Record_Count,\n" + 
											"(SELECT count(ID) FROM ZCDataRecord WHERE PARENT_ID=0 AND PAGE_ID=ZCPage.ID AND IS_DRAFT=1 AND IS_FROM_SERVER=0) as Draft_Record_Count,\n" + 
											"(SELECT COUNT(ID) FROM ZCDataRecord WHERE PARENT_ID=0 AND PAGE_ID=ZCPage.ID AND UPLOADSTATUS=100 AND IS_DRAFT=0) as Uploaded_Record_Count\n" +
										"from ZCPage WHERE IS_SUB=0 AND IS_LOOKUP=0 AND LABEL LIKE ? ORDER BY ZCPage.SORT_ORDER;";
				// Wraps the constraint so LIKE matches it anywhere in the label, e.g. "tax"
				// becomes "%tax%"; it is passed as a bound argument rather than spliced into the
				// SQL text.
				String[] args = {"%" + constraint + "%"};
				
				// The filter machinery hands this cursor to the adapter through changeCursor,
				// which also clears the color cache.
				Cursor cursor = EMApplication.getDatabase().rawQuery(query, args);
				return cursor;
			}
		});
	}
	
	/**
	 * Clears the color cache whenever a new cursor arrives, so branding changed in the database is
	 * parsed again instead of being served from old entries.
	 */
	@Override
	public void changeCursor(Cursor cursor) {
		super.changeCursor(cursor);
		mFormCustomization = new HashMap<Long, ArrayList<Integer>>();
	}
	
	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}
	
	@Override
	public boolean isEnabled(int position) {
		return true;
	}
	
	/**
	 * The cursor is already positioned on the row. The six colors are resolved first because the
	 * label, bar, border, info icon and counters are all tinted with them.
	 */
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		final long pageId = cursor.getLong(0);
		ZCCompanyInfo companyInfo = ZCCompanyInfo.getSharedCompanyInfo();
		ViewHolder viewHolder = (ViewHolder) view.getTag();
		
		// A null blob hides the icon with GONE, so a recycled row does not keep a previous page's
		// bitmap; a non-null blob is decoded again on every bind.
		byte[] iconData = cursor.getBlob(3);
		if (iconData != null) {
			viewHolder.iconImage.setVisibility(View.VISIBLE);
			viewHolder.iconImage.setImageBitmap(BitmapFactory.decodeByteArray(iconData, 0, iconData.length));
		} else {
			viewHolder.iconImage.setVisibility(View.GONE);
		}
		
		// Defaults used when a page has no extras or lacks a key: no border, black label and
		// status text, and the company's base and top text colors for the info bar and its icon.
		int borderColor = 0;
		int labelColor = Color.BLACK;
		int barColor = companyInfo.getBaseColorInt();
		int textColor = companyInfo.getTopTextColorInt();
		int statusColor = Color.BLACK;
		boolean showBorder = false;
		
		// On a cache hit, the six values are read back in the order they were stored below.
		if (mFormCustomization.containsKey(pageId)) {
			ArrayList<Integer> config = mFormCustomization.get(pageId);
			showBorder = config.get(0) != 0;
			borderColor = config.get(1);
			labelColor = config.get(2);
			barColor = config.get(3);
			textColor = config.get(4);
			statusColor = config.get(5);
		} else {
			String extras = cursor.getString(4);
			
			// With no extras, the defaults are cached so the next bind skips this branch.
			if (extras == null) {
				mFormCustomization.put(pageId, new ArrayList<Integer>(Arrays.asList(
						showBorder ? 1 : 0, borderColor, labelColor, barColor, textColor, statusColor)));
			} else {
				// Items are split on semicolons, and each item is tested against all five keys; a
				// later item with the same key overwrites an earlier one. Example:
				// "FORMBRANDING_BORDERCOLOR=#FF0000; FORMBRANDING_FORMLABELCOLOR=00FF00" gives a
				// red border with showBorder set and a green label, while the other colors keep
				// their defaults.
				for (String item : extras.split(";")) {
					item = item.trim();
					
					// The pattern accepts an optional # and six uppercase hex digits found
					// anywhere in the item; a lowercase value such as ff0000 does not match, so
					// that color keeps its default.
					Pattern pattern = Pattern.compile("FORMBRANDING_BORDERCOLOR=#?([A-F0-9]{6})");
					Matcher matcher = pattern.matcher(item);
					if (matcher.find()) {
						String color = matcher.group(1);
						try {
							// The border is turned on only when a border color is given and
							// parses.
							borderColor = Color.parseColor("#" + color);
							showBorder = true;
						} catch (Exception e) {
							// throws an exception if the format is not correct
						}
					}
					
					pattern = Pattern.compile("FORMBRANDING_FORMLABELCOLOR=#?([A-F0-9]{6})");
					matcher = pattern.matcher(item);
					if (matcher.find()) {
						String color = matcher.group(1);
						try {
							labelColor = Color.parseColor("#" + color);
						} catch (Exception e) {
							// throws an exception if the format is not correct
						}
					}
					
					pattern = Pattern.compile("FORMBRANDING_INFOBARCOLOR=#?([A-F0-9]{6})");
					matcher = pattern.matcher(item);
					if (matcher.find()) {
						String color = matcher.group(1);
						try {
							barColor = Color.parseColor("#" + color);
						} catch (Exception e) {
							// throws an exception if the format is not correct
						}
					}
					
					pattern = Pattern.compile("FORMBRANDING_INFOTEXTCOLOR=#?([A-F0-9]{6})");
					matcher = pattern.matcher(item);
					if (matcher.find()) {
						String color = matcher.group(1);
						try {
							textColor = Color.parseColor("#" + color);
						} catch (Exception e) {
							// throws an exception if the format is not correct
						}
					}
					
					pattern = Pattern.compile("FORMBRANDING_RECORDSTATUSCOLOR=#?([A-F0-9]{6})");
					matcher = pattern.matcher(item);
					if (matcher.find()) {
						String color = matcher.group(1);
						try {
							statusColor = Color.parseColor("#" + color);
						} catch (Exception e) {
							// throws an exception if the format is not correct
						}
					}
				}
				
				// Results are cached even when no key matched, so a page's string is parsed at
				// most once until the next cursor change.
				mFormCustomization.put(pageId, new ArrayList<Integer>(Arrays.asList(
						showBorder ? 1 : 0, borderColor, labelColor, barColor, textColor, statusColor)));
			}
		}
		
		viewHolder.labelText.setText(cursor.getString(1));
		viewHolder.labelText.setTextColor(labelColor);
		
		viewHolder.bottomBarView.setBackgroundColor(barColor);
		if (showBorder) {
			viewHolder.borderView.setVisibility(View.VISIBLE);
			// Drawables loaded from one resource share state, so each is mutated before tinting;
			// otherwise one row's tint would show on the other rows.
			Drawable drawable = mContext.getResources().getDrawable(R.drawable.form_info_border).mutate();
			drawable.setColorFilter(borderColor, PorterDuff.Mode.MULTIPLY);
			viewHolder.borderView.setImageDrawable(drawable);
		} else {
			// INVISIBLE rather than GONE keeps the border's space in the layout.
			viewHolder.borderView.setVisibility(View.INVISIBLE);
		}
		
		// The triangle is tinted with the bar color by MULTIPLY. The info icon is tinted with the
		// text color by SRC_ATOP, which paints that color over the icon's opaque pixels.
		Drawable infoTriangle = mContext.getResources().getDrawable(R.drawable.form_info_triangle).mutate();
		infoTriangle.setColorFilter(barColor, PorterDuff.Mode.MULTIPLY);
		viewHolder.infoView.setImageDrawable(infoTriangle);
		
		Drawable infoImage = mContext.getResources().getDrawable(R.drawable.form_info).mutate();
		infoImage.setColorFilter(textColor, PorterDuff.Mode.SRC_ATOP);
		viewHolder.infoImageView.setImageDrawable(infoImage);
		
		// Same value as pageId, captured for the click listener below.
		final long pageCustomKey = cursor.getLong(0);
		// Each entry pairs a count column (7 downloaded, 8 partially uploaded, 9 ready, 10 draft,
		// 11 uploaded) with its text view, icon view and drawable, so one loop can bind all five
		// counters.
		ArrayList<ArrayList<Object>> mapViews = new ArrayList<ArrayList<Object>>();
		mapViews.add(new ArrayList<Object>(Arrays.asList(cursor.getInt(7), viewHolder.recordDownloadTextView, viewHolder.recordDownloadImageView, R.drawable.record_download)));
		mapViews.add(new ArrayList<Object>(Arrays.asList(cursor.getInt(8), viewHolder.recordPartialTextView, viewHolder.recordPartialImageView, R.drawable.record_partial)));
		mapViews.add(new ArrayList<Object>(Arrays.asList(cursor.getInt(9), viewHolder.recordWaitTextView, viewHolder.recordWaitImageView, R.drawable.record_wait)));
		mapViews.add(new ArrayList<Object>(Arrays.asList(cursor.getInt(10), viewHolder.recordDraftTextView, viewHolder.recordDraftImageView, R.drawable.record_draft)));
		mapViews.add(new ArrayList<Object>(Arrays.asList(cursor.getInt(11), viewHolder.recordDoneTextView, viewHolder.recordDoneImageView, R.drawable.record_done)));

		for (ArrayList<Object> entry : mapViews) {
			int count = (Integer) entry.get(0);
			TextView textView = (TextView) entry.get(1);
			ImageView imageView = (ImageView) entry.get(2);
			int resourceId = (Integer) entry.get(3);
			
			// A zero count hides both views. Otherwise the count is shown next to its icon, both
			// in the status color; e.g. 3 drafts shows "3" beside the draft icon.
			if (count == 0) {
				textView.setVisibility(View.GONE);
				imageView.setVisibility(View.GONE);
			} else {
				textView.setVisibility(View.VISIBLE);
				imageView.setVisibility(View.VISIBLE);
				textView.setText(Integer.toString(count));
				Drawable drawable = mContext.getResources().getDrawable(resourceId).mutate();
				// SRC_IN keeps the icon's shape from its alpha and fills it with statusColor.
				drawable.setColorFilter(statusColor, PorterDuff.Mode.SRC_IN);
				imageView.setImageDrawable(drawable);
				textView.setTextColor(statusColor);
			}
		}
		
		// A non-zero value in column 5 shows the disable cover; zero hides it.
		boolean disabled = cursor.getInt(5) != 0;
		viewHolder.disableCoverView.setVisibility(disabled ? View.VISIBLE : View.GONE);

		// The structure check runs only when both the user preference and the app's resource flag
		// are true; otherwise the error cover is hidden.
		boolean pageStatusCheckOption = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("validateFormStructure", false) && 
				context.getResources().getBoolean(R.bool.prefs_form_validation);

		if (pageStatusCheckOption) {
			int pageStatus = 0;
			String[] params = {Long.toString(pageId)};
			// Runs one extra query per bind for this page's status. A negative value shows the
			// missing-resources cover, and zero or above hides it. pageStatus stays 0 if the
			// cursor is null.
			Cursor cursor1 = EMApplication.getDatabase().rawQuery("SELECT STRUCTURE_STATUS FROM ZCPage WHERE ID= ?", params);
			try {
				if (cursor1 != null) {
					cursor1.moveToFirst();
					pageStatus = cursor1.getInt(0);
				}
			} finally {
				if (cursor1 != null) {
					cursor1.close();
				}
			}

			boolean isStructureValid = pageStatus >= 0;
			viewHolder.formMissingResources.setVisibility(isStructureValid ? View.GONE : View.VISIBLE);
		} else {
			viewHolder.formMissingResources.setVisibility(View.GONE);
		}
		
		// A new listener is set on each bind, so a recycled row opens the page it currently shows,
		// passing that page's id and whether validation was on.
		viewHolder.infoButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(mContext, FormInfoPropertiesActivity.class);
				intent.putExtra("PageId", pageCustomKey);
				intent.putExtra("PageValidationCheck", pageStatusCheckOption);
				mContext.startActivity(intent);
			}
		});
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// Inflates with attachToRoot false because the list attaches the row itself. Every child
		// is then looked up once and stored in the tag for bindView.
		View view = mInflater.inflate(R.layout.list_item_form, parent, false);
		ViewHolder viewHolder = new ViewHolder();
		viewHolder.iconImage = (ImageView) view.findViewById(R.id.form_icon);
		viewHolder.labelText = (TextView) view.findViewById(R.id.form_name);
		viewHolder.borderView = (ImageView) view.findViewById(R.id.form_border_view);
		viewHolder.formMissingResources = (RelativeLayout) view.findViewById(R.id.form_missing_cover);
		viewHolder.disableCoverView = (RelativeLayout) view.findViewById(R.id.form_disable_cover);
		viewHolder.bottomBarView = view.findViewById(R.id.form_bottom_bar);
		viewHolder.infoView = (ImageView) view.findViewById(R.id.form_info_view);
		viewHolder.infoImageView = (ImageView) view.findViewById(R.id.form_info_image_view);
		viewHolder.recordDoneTextView = (TextView) view.findViewById(R.id.form_info_record_done_text_view);
		viewHolder.recordDoneImageView = (ImageView) view.findViewById(R.id.form_info_record_done_image_view);
		viewHolder.recordDraftTextView = (TextView) view.findViewById(R.id.form_info_record_draft_text_view);
		viewHolder.recordDraftImageView = (ImageView) view.findViewById(R.id.form_info_record_draft_image_view);
		viewHolder.recordWaitTextView = (TextView) view.findViewById(R.id.form_info_record_wait_text_view);
		viewHolder.recordWaitImageView = (ImageView) view.findViewById(R.id.form_info_record_wait_image_view);
		viewHolder.recordPartialTextView = (TextView) view.findViewById(R.id.form_info_record_partial_text_view);
		viewHolder.recordPartialImageView = (ImageView) view.findViewById(R.id.form_info_record_partial_image_view);
		viewHolder.recordDownloadTextView = (TextView) view.findViewById(R.id.form_info_record_download_text_view);
		viewHolder.recordDownloadImageView = (ImageView) view.findViewById(R.id.form_info_record_download_image_view);
		viewHolder.infoButton = (Button) view.findViewById(R.id.form_info_info_button);
		
		view.setTag(viewHolder);
		return view;
	}
	
	/**
	 * Holds one row's child views, found once in newView so that bindView does not need
	 * findViewById on every bind.
	 */
	static class ViewHolder {
		ImageView iconImage;
		TextView labelText;
		ImageView borderView;
		RelativeLayout formMissingResources;
		RelativeLayout disableCoverView;
		View bottomBarView;
		ImageView infoView;
		ImageView infoImageView;
		TextView recordDoneTextView;
		ImageView recordDoneImageView;
		TextView recordDraftTextView;
		ImageView recordDraftImageView;
		TextView recordWaitTextView;
		ImageView recordWaitImageView;
		TextView recordPartialTextView;
		ImageView recordPartialImageView;
		TextView recordDownloadTextView;
		ImageView recordDownloadImageView;
		Button infoButton;
	}
}
