package com.evberel.helper.listeners;

import com.evberel.enums.ConfirmReadingNextAction;
import com.evberel.signature.ReadingTaskRectangle;

/**
 * Told when a confirm-reading rectangle of the document view gets or loses the focus.
 */
public interface ConfirmReadingTaskFocusListener
{
	void onConfirmReadingTaskGotFocus(ReadingTaskRectangle rect);

	void onConfirmReadingTaskLostFocus(ReadingTaskRectangle rect, ConfirmReadingNextAction action);
}
