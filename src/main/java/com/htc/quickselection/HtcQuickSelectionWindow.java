/*
 * Declares a quick selection window type whose every constructor and method, including those of
 * the inner ActionSet, throws RuntimeException when called. The class is therefore only a type
 * with these signatures that other code can compile against. It implements KeyEvent.Callback and
 * the view click, touch, item-click and checked-change listener interfaces, so an instance fits
 * wherever those are expected, though each callback on it throws.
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

public class HtcQuickSelectionWindow implements KeyEvent.Callback, View.OnClickListener, View.OnTouchListener,
		AdapterView.OnItemClickListener, CompoundButton.OnCheckedChangeListener {
	/**
	 * Private and empty; it appears only as the return type of ActionSet.getAction.
	 */
	private class Action {
	}

	/**
	 * A non-static inner class, so creating one needs an enclosing HtcQuickSelectionWindow, whose
	 * own constructor throws; both ActionSet constructors throw as well.
	 */
	public class ActionSet {
		public ActionSet() {
			throw new RuntimeException("Stub!");
		}

		public ActionSet(int id) {
			throw new RuntimeException("Stub!");
		}

		public void setIcon(Drawable icon) {
			throw new RuntimeException("Stub!");
		}

		public Drawable getIcon() {
			throw new RuntimeException("Stub!");
		}

		public boolean AddAction(Object tag, String text, View.OnClickListener listener) {
			throw new RuntimeException("Stub!");
		}

		public boolean removeAction(Object tag) {
			throw new RuntimeException("Stub!");
		}

		public Action getAction(int index) {
			throw new RuntimeException("Stub!");
		}

		public int count() {
			throw new RuntimeException("Stub!");
		}
	}

	/**
	 * The one member with no throwing body: a caller supplies onOutsideTouched and passes the
	 * listener to setOutsideTouchListener.
	 */
	public static abstract interface OutsideTouchListener {
		public abstract void onOutsideTouched(MotionEvent event);
	}

	public HtcQuickSelectionWindow(Context context) {
		throw new RuntimeException("Stub!");
	}

	public void addActionSet(ActionSet actionSet) {
		throw new RuntimeException("Stub!");
	}

	public void addButton(Object tag, Drawable icon, View.OnClickListener listener,
			String text) {
		throw new RuntimeException("Stub!");
	}

	public void ShowDescription(String description) {
		throw new RuntimeException("Stub!");
	}

	public void showDescriptionWithProgress(String description, boolean showProgress) {
		throw new RuntimeException("Stub!");
	}

	public void HideDescription() {
		throw new RuntimeException("Stub!");
	}

	public void reset() {
		throw new RuntimeException("Stub!");
	}

	public boolean isShowing() {
		throw new RuntimeException("Stub!");
	}

	/**
	 * Both show overloads, fakeDismiss and dismiss lock the instance before throwing like every
	 * other member.
	 */
	public synchronized void show(View anchor, Rect rect) {
		throw new RuntimeException("Stub!");
	}

	public synchronized void show(View anchor, Rect rect, boolean animate) {
		throw new RuntimeException("Stub!");
	}

	public synchronized void fakeDismiss() {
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

	/**
	 * onKeyDown, onKeyLongPress, onKeyMultiple and onKeyUp make up KeyEvent.Callback; each throws,
	 * so none reports whether a key was handled.
	 */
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

	public void setOutsideTouchListener(OutsideTouchListener listener) {
		throw new RuntimeException("Stub!");
	}
}
