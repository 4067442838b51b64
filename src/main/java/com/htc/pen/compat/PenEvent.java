/*
 * Maps pen input to integer codes from one of two sources. After setNoPenSupported(true), pen
 * state comes from static flags that PenEventActivity sets from key presses; otherwise it comes
 * from the MotionEvent's source bits and meta state. enablePenEvent and hasPenEvent call
 * same-named static methods of com.htc.pen.PenEvent by reflection. Each flag is static, so all
 * callers in the process share it.
 */
package com.htc.pen.compat;

import android.app.Activity;
import android.view.MotionEvent;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class PenEvent {
	private static boolean penButton2;
	private static boolean noPenSupported;
	public static final int PEN_ACTION_DOWN = 30;
	public static final int PEN_ACTION_MOVE = 32;
	public static final int PEN_ACTION_UP = 31;
	public static final int PEN_BUTTON1 = 41;
	public static final int PEN_BUTTON2 = 42;
	public static final int PEN_BUTTON_NONE = 40;
	public static final int PEN_MOVE_BUTTON1_DOWN = 261;
	public static final int PEN_MOVE_BUTTON1_UP = 262;
	public static final int PEN_MOVE_BUTTON2_DOWN = 517;
	public static final int PEN_MOVE_BUTTON2_UP = 518;
	public static final int SOURCE_PEN_TOUCHSCREEN = 16386;
	private static boolean penButton1;
	private static boolean penEventActive;

	public PenEvent() {
		super();
	}

	public static boolean isPenEvent(final MotionEvent event) {
		// In no-pen mode the event is not inspected; the answer is the key-driven flag alone.
		if (PenEvent.noPenSupported) {
			if (PenEvent.isPenEvent()) {
				return true;
			}
		} else if (((event.getSource() & SOURCE_PEN_TOUCHSCREEN) == SOURCE_PEN_TOUCHSCREEN)) {
			return true;
		}
		return false;
	}

	public static void enablePenEvent(final Activity activity, final boolean enable) {
		try {
			final Method kMethod = com.htc.pen.PenEvent.class.getMethod("enablePenEvent", new Class[] { Activity.class, boolean.class });
			if (kMethod == null) {
				return;
			}
			// A null receiver because the target is static; the three reflection failures below
			// are swallowed, so the call then has no effect.
			kMethod.invoke(null, activity, enable);
		} catch (final NoSuchMethodException e) {
			// the pen library does not provide this method
		} catch (final InvocationTargetException e) {
			// the call failed inside the pen library
		} catch (final IllegalAccessException e) {
			// the method is not accessible
		}
	}

	public static boolean hasPenEvent(final Activity activity) {
		try {
			final Method kMethod = com.htc.pen.PenEvent.class.getMethod("hasPenEvent", new Class[] { Activity.class });
			if (kMethod == null) {
				return false;
			}
			return ((Boolean) kMethod.invoke(null, activity)).booleanValue();
		} catch (final NoSuchMethodException e) {
			// the pen library does not provide this method
		} catch (final InvocationTargetException e) {
			// the call failed inside the pen library
		} catch (final IllegalAccessException e) {
			// the method is not accessible
		}
		return false;
	}

	public static int PenAction(final MotionEvent event) {
		// Offsets the raw action by 30: ACTION_DOWN 0 gives 30 (PEN_ACTION_DOWN), ACTION_UP 1
		// gives 31 and ACTION_MOVE 2 gives 32; other action values land outside the named codes.
		return (event.getAction() + PenEvent.PEN_ACTION_DOWN);
	}

	public static int PenButton(final MotionEvent event) {
		if (noPenSupported) {
			// Button 1 wins when both key flags are set; with neither set this falls through to
			// the meta-state path.
			if (PenEvent.isPenButton1()) {
				return PenEvent.PEN_BUTTON1;
			} else if (PenEvent.isPenButton2()) {
				return PenEvent.PEN_BUTTON2;
			}
		}

		// Meta state 0 gives 40 (PEN_BUTTON_NONE), 1 gives 41 and 2 gives 42.
		return (event.getMetaState() + PenEvent.PEN_BUTTON_NONE);
	}

	public static void setPenEvent(boolean bEnable) {
		penEventActive = bEnable;
	}

	public static boolean isPenEvent() {
		return penEventActive;
	}

	public static void setPenButton1(boolean bEnable) {
		penButton1 = bEnable;
	}

	public static boolean isPenButton1() {
		return penButton1;
	}

	public static void setPenButton2(boolean bEnable) {
		penButton2 = bEnable;
	}

	public static boolean isPenButton2() {
		return penButton2;
	}

	public static void setNoPenSupported(boolean noPenSupport) {
		noPenSupported = noPenSupport;
	}
}
