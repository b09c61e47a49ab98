/*
 * Callback contract for delivering a push notification's title, category and duration.
 */
package com.symetix.main;

public interface PushNotificationHandler {
    public void handlePushNotification(String title, int category, int duration);
}
