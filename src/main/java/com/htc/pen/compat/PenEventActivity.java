/*
 * Activity base class that feeds key presses into PenEvent's static pen flags and forwards pen
 * motion events to one registered view. A P or Q key-down marks the pen active, after which 1 and
 * 2 mark its buttons pressed, and each key-up clears its flag. onResume tries to register the
 * activity with the pen library by reflection. The screen height stored in onCreate and on
 * configuration change is used to shift forwarded events into the view's coordinates.
 */
package com.htc.pen.compat;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

@SuppressWarnings({ "rawtypes", "unchecked" })
public class PenEventActivity extends Activity {
	private boolean noPenSupport;
	private boolean legacyPenSupport;
	private View     registeredView;
	private int      screenHeight;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bResult = true;

		// Only the first back press is handled, returning true without reaching super; repeats go
		// through the switch and on to super.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
			onBackPressed();
			return bResult;
		}

		switch (keyCode) {
			case 116:
			case 209:
			case KeyEvent.KEYCODE_M:
				if (event.getRepeatCount() == 0) {
					onPenMenuDown();
				}

				break;

			case KeyEvent.KEYCODE_2:
				// Button flags are set only while the pen flag is on, so P or Q must go down
				// before 1 or 2.
				if (PenEvent.isPenEvent()) {
					PenEvent.setPenButton2(true);
				}

				break;

			case KeyEvent.KEYCODE_1:
				if (PenEvent.isPenEvent()) {
					PenEvent.setPenButton1(true);
				}

				break;

			case KeyEvent.KEYCODE_P:
			case KeyEvent.KEYCODE_Q:
				PenEvent.setPenEvent(true);

				break;

			default:
		}

		bResult = super.onKeyDown(keyCode, event);

		return bResult;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean bResult = true;

		switch (keyCode) {
			case 116:
			case 209:
			case KeyEvent.KEYCODE_M:
				final int repeat = event.getRepeatCount();
				if (repeat == 0) {
					onPenMenuUp();
				}

				break;

			case KeyEvent.KEYCODE_2:
				PenEvent.setPenButton2(false);

				break;

			case KeyEvent.KEYCODE_1:
				PenEvent.setPenButton1(false);

				break;

			case KeyEvent.KEYCODE_P:
			case KeyEvent.KEYCODE_Q:
				// P and Q share one flag, so releasing either clears it even while the other is
				// still held.
				PenEvent.setPenEvent(false);

				break;

			default:
		}

		bResult = super.onKeyUp(keyCode, event);

		return bResult;
	}

	// Empty hooks for subclasses, called once per press and once per release of the menu keys.
	public void onPenMenuUp() {
	}

	public void onPenMenuDown() {
	}

	public void registerView(View view) {
		registeredView = view;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig){
		super.onConfigurationChanged(newConfig);
		getScreenHeight();
	}

	/**
	 * Height in px.
	 * Called at creation and when the configuration changes.
	 */
	public void getScreenHeight(){
		Display display = getWindowManager().getDefaultDisplay();
	    screenHeight = display.getHeight();
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getScreenHeight();
	}

	@Override
	public void onResume() {
		super.onResume();
		updatePenState(this, true);
		// The pen library is asked to deliver events only when noPenSupport is false; otherwise
		// PenEvent switches to the key-driven flags.
		if (!noPenSupport) {
			legacyPenSupport = registerPenEventHandler(this);
		} else {
			PenEvent.setNoPenSupported(noPenSupport);
		}
	}

	public boolean onPenEventReceived(MotionEvent event) {
		if (registeredView != null) {
			// Shift the event from screen coordinates into the registered view's coordinates
			float y = event.getY() - (screenHeight - registeredView.getHeight());
			event.setLocation(event.getX(), y);

			registeredView.dispatchTouchEvent(event);
		}
		return true;
	}

	private boolean registerPenEventHandler(Activity activity) {
		Method kMethod = null;
		try {
			kMethod = com.htc.pen.PenEvent.class.getMethod("setPenEventHandler", new Class[] { Activity.class, Boolean.TYPE });
			if (kMethod != null) {
				// A completed call gives true; any of the three reflection failures gives false,
				// which onResume stores as legacyPenSupport.
				kMethod.invoke(null, new Object[] { activity, Boolean.valueOf(true) });
			}
		} catch (NoSuchMethodException e) {
			return false;
		} catch (IllegalAccessException e) {
			return false;
		} catch (InvocationTargetException e) {
			return false;
		}
		return true;
	}

	private void updatePenState(Activity activity, boolean isPenEvent) {
	}

	public boolean dispatchPenEvent(MotionEvent event) {
		return onPenEventReceived(event);
	}

	public boolean isLegacyPenSupport() {
		return this.legacyPenSupport;
	}

	public boolean isNoPenSupport() {
		return this.noPenSupport;
	}

}
