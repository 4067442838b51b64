package com.evberel.notification;

import android.app.PendingIntent;

/**
 * Supplies the actions of a notification: what happens when it is swiped away, tapped, or one of
 * its buttons is pressed. Null means "no action from this listener".
 */
public interface INotificationActionListener
{
	PendingIntent getDeleteIntent(int notificationId);

	PendingIntent getNotificationTapAction(int notificationId);

	PendingIntent getNotificationButtonAction(int notificationId, int buttonId);
}
