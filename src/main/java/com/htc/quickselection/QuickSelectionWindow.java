/*
 * Declares a second quick selection window type with the same listener and key-callback interfaces
 * as HtcQuickSelectionWindow but fewer members: no action sets, descriptions, fakeDismiss or
 * outside-touch listener. Each constructor and method throws RuntimeException, so the class only
 * gives other code a type and signatures to compile against.
 */
package com.htc.quickselection;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;

public class QuickSelectionWindow implements KeyEvent.Callback, View.OnClickListener, View.OnTouchListener,
		AdapterView.OnItemClickListener, CompoundButton.OnCheckedChangeListener {
	/**
	 * Throws on construction whatever Context is passed.
	 */
	public QuickSelectionWindow(Context context) {
		throw new RuntimeException("Stub!");
	}

	/**
	 * Takes the values of an event-log list (android.util.EventLog.List, gone from the SDK, held an
	 * Object[]) where HtcQuickSelectionWindow.addButton takes a String.
	 */
	public void addButton(Object tag, Drawable icon, View.OnClickListener listener,
			Object[] list) {
		// Throws whatever array is passed, empty or not.
		throw new RuntimeException("Stub!");
	}

	public void reset() {
		throw new RuntimeException("Stub!");
	}

	public boolean isShowing() {
		throw new RuntimeException("Stub!");
	}

	/**
	 * As in HtcQuickSelectionWindow, both show overloads and dismiss lock the instance before
	 * throwing.
	 */
	public synchronized void show(View anchor, Rect rect) {
		throw new RuntimeException("Stub!");
	}

	public synchronized void show(View anchor, Rect rect, boolean animate) {
		throw new RuntimeException("Stub!");
	}

	public synchronized void dismiss() {
		throw new RuntimeException("Stub!");
	}

	public void onClick(View view) {
		throw new RuntimeException("Stub!");
	}

	public void onItemClick(AdapterView<?> parent, android.view.View view, int position, long id) {
		throw new RuntimeException("Stub!");
	}

	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		throw new RuntimeException("Stub!");
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		throw new RuntimeException("Stub!");
	}

	public boolean onKeyLongPress(int keyCode, KeyEvent event) {
		throw new RuntimeException("Stub!");
	}

	public boolean onKeyMultiple(int keyCode, int count, KeyEvent event) {
		throw new RuntimeException("Stub!");
	}

	public boolean onKeyUp(int keyCode, KeyEvent event) {
		throw new RuntimeException("Stub!");
	}

	public boolean onTouch(View view, MotionEvent event) {
		throw new RuntimeException("Stub!");
	}
}
