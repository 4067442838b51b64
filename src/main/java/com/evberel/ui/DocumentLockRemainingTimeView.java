/*
 * Shows a remaining lock time as hh:mm:ss in a TextView inflated from a layout. setRemainingTime
 * stores the milliseconds and reformats the text right away.
 */
package com.evberel.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evberel.helper.AppContext;
import com.evberel.signature_sdk.R;

@SuppressWarnings("JavadocReference")
public class DocumentLockRemainingTimeView
	extends RelativeLayout {
	private final int SECOND_MS = 1000;
	private final int MINUTE_MS = 60000;
	private final int HOUR_MS = 3600000;

	private long remainingMillis = 0;

	private TextView timeText;

	public DocumentLockRemainingTimeView(Context context) {
		super(context);
		initView();
	}

	public DocumentLockRemainingTimeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	public DocumentLockRemainingTimeView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView();
	}

	private void initView() {
		LayoutInflater layoutInflater = AppContext.getLayoutInflater(true);

		layoutInflater.inflate(R.layout.lock_time_remaining_layout, this, true);

		// The failure is only logged, and timeText stays null; updateText checks for that and
		// skips the update.
		try {
			timeText = findViewById(R.id.document_lock_remaining_time_value);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setRemainingTime(long remainingTimeMs) {
		this.remainingMillis = remainingTimeMs;
		this.updateText();
	}

	@SuppressLint("DefaultLocale")
	private void updateText() {
		long remainingMs = this.remainingMillis;
		long hours;
		byte minutes, seconds;
		// Leftover milliseconds below one second are dropped.
		hours = remainingMs / HOUR_MS;
		// Whole hours are taken off first, then minutes, then seconds. For example, 3,725,000 ms
		// gives 1 h, leaves 125,000, gives 2 min, leaves 5,000, gives 5 s and shows "01:02:05".
		// Hours are not capped, so 100 or more prints three digits.
		remainingMs -= hours * HOUR_MS;
		minutes = (byte)(remainingMs / MINUTE_MS);
		remainingMs -= minutes * MINUTE_MS;
		seconds = (byte)(remainingMs / SECOND_MS);
		String text = String.format("%02d:%02d:%02d", hours, minutes, seconds);

		if (this.timeText != null) {
			this.timeText.setText(text);
		}
	}
}
