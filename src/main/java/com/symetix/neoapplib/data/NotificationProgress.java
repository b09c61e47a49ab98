/*
 * Abstract base for progress notifications with three hooks (setup, counted progress update,
 * recaching update), each given a context and the NotificationManager to post through.
 */
package com.symetix.neoapplib.data;

import android.app.NotificationManager;
import android.content.Context;

public abstract class NotificationProgress {

    public abstract void initProgress(Context context, NotificationManager notificationManager);

    public abstract void updateProgress(Context context, int i, int Class, int bnCount, NotificationManager notificationManager);

    public abstract void updateRecaching(Context context, int bnCount, NotificationManager notificationManager);

}
