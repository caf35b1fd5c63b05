package com.dalledor.apps.iform.core.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.data.ZCElement;
import com.dalledor.apps.iform.core.util.Util;
import com.dalledor.apps.iform.core.util.ZCFont;

// A timer is designed to be operated similar to a stopwatch, meaning the timer is either active or paused

public class TimerListViewItem extends ZCInlineEditListViewItem implements View.OnClickListener, View.OnLongClickListener {

	// Timer components in widget view
	private TextView mTimerTextView;
	private Button mTimerStart, mTimerStop;
	private ZCTimer zcTimer;

	// elapsedTime is the actual time elapsed since the scope of the widget while
	// the startTime is the time the timer is restarted.
	// e.g., open timer page, timer auto starts with 0 (elapsedTime = SystemClock.elapsedRealtimeNanos() - Startime) 0 = current time - current time,
	// user will see 00:00:00.000000, hitting stop => 00...
	// open timer page, timer DOES NOT auto start with 0 (startTime is 0/null)
	// user starts timer at time 0, hits stop at time 10,
	// user starts timer again in 30 seconds (from time 10 to time 30), timer elapsedTime will be 10 = 30 - 20, timer will show 10...
	private long elapsedTime, startTime;

	private Handler mHandler = new Handler();
	private final int REFRESH_RATE = 100;

	/**
	 * Recomputes elapsed time from startTime on each tick instead of adding up intervals, so late
	 * ticks never drift. It reposts itself until removeCallbacks is called and keeps zcTimer in
	 * step, so a stop keeps the latest value.
	 */
	private Runnable startTimer = new Runnable() {
		public void run() {

			elapsedTime = SystemClock.elapsedRealtimeNanos() - startTime;

			updateTimerViewValue(elapsedTime);
			zcTimer.setElapsedTimeNanos(elapsedTime);

			mHandler.postDelayed(this, REFRESH_RATE);
		}
	};

	public TimerListViewItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {

		super.onFinishInflate();

		// Update timer text view
		mTimerTextView = (TextView) findViewById(R.id.element_details);
		mTimerTextView.setTextSize(ZCFont.defaultFontSize());
		mTimerTextView.setTypeface(ZCFont.defaultFontType());

		mTimerTextView.setOnLongClickListener(this);

		// Start timer button
		mTimerStart = (Button) findViewById(R.id.startTimer);
		mTimerStart.setOnClickListener(this);

		// Stop timer button
		mTimerStop = (Button) findViewById(R.id.stopTimer);
		mTimerStop.setOnClickListener(this);

	}

	@Override
	public void setElementAndDataObject(ZCElement element, Object dataObject) {

		// Set class variables for the element in list view
		super.setElementAndDataObject(element, dataObject);

		// Set timer object
		if (mDataObject instanceof ZCTimer) {
			zcTimer = (ZCTimer) mDataObject;
		}

		// Update views when page opens: either show running state, or show stored time
		if (zcTimer.isActive() == true) {
			// An active timer only has its buttons switched here. Its text is not refreshed and no
			// tick is posted from this method.
			mTimerStop.setVisibility(View.VISIBLE);
			mTimerStart.setVisibility(View.GONE);
		} else {
			updateTimerViewValue(zcTimer.getElapsedTimeNanos());
			mTimerStop.setVisibility(View.GONE);
			mTimerStart.setVisibility(View.VISIBLE);
		}

		mTimerStart.setEnabled(!isReadOnly());
		mTimerStop.setEnabled(!isReadOnly());
	}
	
	/**
	 * Starts or resumes the timer on this item's handler. It saves at once with startTimerOnOpen
	 * cleared, so a later stop takes the local handler branch.
	 */
	private void beginTimer() { // i.e., start timer

		// Set button to stop
		mTimerStart.setVisibility(View.GONE);
		mTimerStop.setVisibility(View.VISIBLE);

		// Update timer view value
		if (zcTimer.getElapsedTimeNanos() > 0) { // timer has been previously started and stopped
			// Backdates startTime by the stored elapsed time so the count resumes instead of
			// restarting. E.g. 10 s stored at clock 30 s gives startTime 20 s, and the first tick
			// shows 10 s.
			startTime = SystemClock.elapsedRealtimeNanos() - zcTimer.getElapsedTimeNanos();
			zcTimer.setStartTime(startTime);

		} else { // timer was never started
			startTime = SystemClock.elapsedRealtimeNanos();
			zcTimer.setStartTime(startTime);
		}

		// Removing first keeps a repeated start from running two tick loops at once.
		mHandler.removeCallbacks(startTimer);
		mHandler.postDelayed(startTimer, 0);

		zcTimer.setActive(true);
		zcTimer.setStartTimerOnOpen(false);

		// Save updated timer values
		mController.saveObject(zcTimer, mElement.getPrimaryKey());

		// Timer is now in start state
	}
	
	public void onClick(View v) {
		if (v.getId() == R.id.startTimer) {
			beginTimer();
		} else if (v.getId() == R.id.stopTimer) {
			stopTimer();
		}
	}

	/**
	 * Stops the timer but keeps the elapsed time, so the next start resumes from it.
	 */
	private void stopTimer() {

		// Set button state to be ready to start the timer again
		mTimerStop.setVisibility(View.GONE);
		mTimerStart.setVisibility(View.VISIBLE);

		// A timer started on open runs through the controller's timer callbacks
		if (zcTimer.getStartTimerOnOpen()) {
			// A timer started on open is driven by the controller's timer thread, not this item's
			// handler, so that thread is stopped instead.
			zcTimer.stopTimer();
			mController.getTimerCallbacks().stopTimerThread(zcTimer);
		} else {
			mHandler.removeCallbacks(startTimer);
			zcTimer.stopTimer();
		}

		// Update necessary values
		mDataObject = zcTimer;

		// Save updated timer values
		mController.saveObject(mDataObject, mElement.getPrimaryKey());

		// Timer is now in stopped state
	}

	/**
	 * Only a long press on the time text opens the reset dialog, and never in read-only mode.
	 * Returning true consumes the press.
	 */
	public boolean onLongClick(View v) {

		if (v != mTimerTextView || isReadOnly()) {
			return false;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setCancelable(true);
		builder.setTitle(getResources().getString(R.string.widget_timer_reset_confirmation_title));

		String message = getResources().getString(R.string.widget_counter_reset_confirmation_message)
				.replace("{{element_label}}", (mElement != null) ? mElement.getLabel() : "counter");

		builder.setMessage(message);
		builder.setPositiveButton(getResources().getString(R.string.widget_counter_reset_confirm), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				timerReset();
			}
		});

		builder.setNegativeButton(getResources().getString(R.string.cancel_button), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		builder.show();
		return true;
	}

	/**
	 * Clears the elapsed time and saves it, leaving the timer stopped at zero.
	 */
	private void timerReset() {

		// Set button state
		mTimerStop.setVisibility(View.GONE);
		mTimerStart.setVisibility(View.VISIBLE);

		// Reset timer
		zcTimer.stopTimer();
		// Callbacks must be removed before resetTimer, or a later tick would write a non-zero
		// elapsed time back into zcTimer.
		mHandler.removeCallbacks(startTimer);

		zcTimer.resetTimer();

		// Reset timer label
		updateTimerViewValue(zcTimer.getElapsedTimeNanos());

		// Reset time on background
		elapsedTime = 0;

		// Save updated timer values
		mController.saveObject(zcTimer, mElement.getPrimaryKey());

		// Timer is now in reset state
	}

	/**
	 * Stops and saves the timer with its elapsed time kept, then saves the page data.
	 */
	public void finish() {

		mTimerStop.setVisibility(View.GONE);
		mTimerStart.setVisibility(View.VISIBLE);

		boolean startedOnOpen = zcTimer.getStartTimerOnOpen();
		zcTimer.stopTimer();
		if (startedOnOpen) {
			mController.getTimerCallbacks().stopTimerThread(zcTimer);
		}
		mHandler.removeCallbacks(startTimer);

		mDataObject = zcTimer;

		mController.saveObject(zcTimer, mElement.getPrimaryKey());
		mController.savePageData(false);

	}

	public void updateTimerViewValue(long timeInNanoseconds) {

		mTimerTextView.setText(Util.formatNanoseconds(timeInNanoseconds));
	}

}
