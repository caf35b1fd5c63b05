/*
 * Holds one timer's state: elapsed nanoseconds, start time, active and start-on-open flags, and
 * list position. It converts that state to and from a JSON object keyed by the element id. Elapsed
 * time is kept in nanoseconds but written as seconds. A start time of -1 means no start is
 * recorded; the first constructor, stopTimer and resetTimer all set it.
 */
package com.dalledor.apps.iform.core.widget;

import android.util.Log;

import com.dalledor.apps.iform.core.util.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class ZCTimer {
	
	private long mStartTime;
	private long mElapsedTimeNanos;
	private int mListViewPosition;
	private boolean mIsActive;
	private boolean mStartTimerOnOpen;
	private long mElementId;

	public ZCTimer(long elementId) {
		this.mListViewPosition = -1;
		this.mStartTime = -1;
		this.mElementId = elementId;
	}

	public ZCTimer(long elementId, JSONObject timerJson) {
		this.mListViewPosition = -1;
		this.mElementId = elementId;
		
		try {

			// Expects {"<elementId>": {isActive, startOnOpen, startTime, timeInSeconds}}. A
			// missing key throws and is logged, so fields read before it keep their values and the
			// rest keep defaults, with mStartTime left at 0 rather than -1.
			JSONObject json = timerJson.getJSONObject(String.valueOf(this.mElementId));
			this.mIsActive = json.getBoolean("isActive");
			this.mStartTimerOnOpen = json.getBoolean("startOnOpen");
			this.mStartTime = json.getLong("startTime");
			this.setTimeInSeconds(json.getDouble("timeInSeconds"));

		} catch (JSONException e) {
			Log.e("ZCTimer", e.getMessage());
		}
	}

	/**
	 * Reset clears the start time and elapsed time but leaves the flags alone. Stop clears the
	 * flags and start time but keeps elapsed time, so a later start can resume from it.
	 */
	public void resetTimer() {
		this.mStartTime = -1;
		this.mElapsedTimeNanos = 0;
	}

	public void stopTimer() {
		this.mStartTime = -1;
		this.mIsActive = false;
		this.mStartTimerOnOpen = false;
	}

	public long getStartTime() {
		return mStartTime;
	}

	public void setStartTime(Long startTime) {
		this.mStartTime = startTime;
	}

	public void setTimeInSeconds(Double timeInSeconds) {
		// For example, 1.5 s becomes 1.5e9 and then 1500000000 ns; longValue drops any fraction of
		// a nanosecond.
		mElapsedTimeNanos = Double.valueOf(timeInSeconds * 1e9).longValue();
	}

	public double getTimeInSeconds() {
		// This is the inverse of setTimeInSeconds: 1500000000 / 1e9 = 1.5.
		return mElapsedTimeNanos / 1e9;
	}

	public void setElapsedTimeNanos(long elapsedTimeNanos) {
		this.mElapsedTimeNanos = elapsedTimeNanos;
	}

	public long getElapsedTimeNanos() {
		return mElapsedTimeNanos;
	}

	public void setStartTimerOnOpen(boolean startTimerOnOpen) {
		this.mStartTimerOnOpen = startTimerOnOpen;
	}

	public boolean getStartTimerOnOpen() {
		return mStartTimerOnOpen;
	}

	public int getListViewPosition() {
		return mListViewPosition;
	}

	public void setListViewPosition(int listViewPosition) {
		this.mListViewPosition = listViewPosition;
	}

	public boolean isActive() {
		return mIsActive;
	}

	public void setActive(boolean isActive) {
		this.mIsActive = isActive;
	}

	public long getElementId() {
		return this.mElementId;
	}

	/**
	 * Writes the same shape the JSON constructor reads, so a timer round-trips; returns null if a
	 * put throws.
	 */
	public String getJsonString() {
		JSONObject json = new JSONObject();
		JSONObject timerProperties = new JSONObject();

		try {
			timerProperties.put("timeInSeconds", this.getTimeInSeconds());
			timerProperties.put("isActive", this.isActive());
			timerProperties.put("startOnOpen", this.getStartTimerOnOpen());
			timerProperties.put("startTime", this.getStartTime());
			json.put(String.valueOf(this.mElementId), timerProperties);
			return json.toString();

		} catch (JSONException e) {
			Log.e("ZCTimer", e.getMessage());
		}
		return null;
	}

	public String toString() {
		return this.mElementId + " at position " + this.mListViewPosition + " is Active " + this.mIsActive + " should start on open "
				+ this.mStartTimerOnOpen + " an has elapsed time " + Util.formatNanoseconds(mElapsedTimeNanos);
	}

}
