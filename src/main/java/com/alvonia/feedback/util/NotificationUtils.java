/*
 * Fetches the platform notification service from the given context and cancels a notification by
 * its numeric id alone.
 */
package com.alvonia.feedback.util;

import android.app.NotificationManager;
import android.content.Context;

public class NotificationUtils
{
    /**
     * Removes the app's notification with the given id, if it is shown.
     */
    public static void removeNotification(Context context, int id)
    {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(id);
    }
}
