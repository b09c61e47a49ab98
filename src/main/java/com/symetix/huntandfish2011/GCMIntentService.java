/*
 * Handles push messages delivered through the GCM client library. It registers with
 * MainActivityTemplate.SENDER_ID and only logs registration and errors. onMessage reads the
 * "message" extra as a JSON string with optional alert, title, type and id fields. When the app's
 * activity is visible, the push goes to MainActivityTemplate.callPushNotification; otherwise the
 * service posts an ongoing system notification.
 */
package com.symetix.huntandfish2011;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.symetix.main.MainActivityTemplate;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class GCMIntentService extends GCMBaseIntentService {
   public static final String PUSH_CHANNEL_ID = "push_channel";

   public GCMIntentService() {
      super(MainActivityTemplate.SENDER_ID);
      Log.d("GCM", "GCMIntentService init");
   }

   protected void onError(Context context, String errorId) {
      Log.d("GCM", "GCM ON ERROR: " + context + " " + errorId);
   }

   protected void onMessage(Context context, Intent intent) {
      String message = intent.getStringExtra("message");
      Log.d("GCM", "GOT MESSAGE: " + message);
      Iterator<String> iterator = intent.getExtras().keySet().iterator();

      while(iterator.hasNext()) {
         Log.d("GCM", "GOT MESSAGE, key: " + iterator.next());
      }

      // Malformed JSON, or a type or id that is not an integer, lands in the catch below, so
      // nothing is shown for that message.
      try {
         JSONObject json = new JSONObject(message);
         String alert = "";
         if(json.has("alert")) {
            alert = json.getString("alert");
         }

         String title = "";
         if(json.has("title")) {
            title = json.getString("title");
         }

         // Either field falls back to the other one when missing
         if(alert.isEmpty()) {
            alert = title;
         }

         if(title.isEmpty()) {
            title = alert;
         }

         Log.d("GCM", "GOT MESSAGE: " + alert + " " + title);
         // A message is dropped only when both alert and title are empty; for example
         // {"alert":"Hi"} shows "Hi" as both title and text.
         if(!title.isEmpty()) {
            // Absent type or id fields are passed on as -1.
            int type = json.has("type") ? json.getInt("type") : -1;
            int id = -1;
            if(json.has("id")) {
               id = json.getInt("id");
            }

            // A visible activity handles the push itself, so no system notification is posted and
            // the method returns early.
            if(MainActivityTemplate.isActivityVisible()) {
               MainActivityTemplate.callPushNotification(title, type, id);
               return;
            }

            Notification.Builder builder = new Notification.Builder(MainActivityTemplate.currentActivity != null ? MainActivityTemplate.currentActivity : this);
            NotificationManager manager = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
            // From Android O on, a notification needs a channel; creating a channel whose id
            // already exists changes nothing, so this can safely run on every message.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
               manager.createNotificationChannel(new NotificationChannel(PUSH_CHANNEL_ID, getText(R.string.pushmessage), NotificationManager.IMPORTANCE_DEFAULT));
               builder.setChannelId(PUSH_CHANNEL_ID);
            }
            builder.setAutoCancel(false);
            builder.setTicker(alert);
            builder.setContentTitle(title);
            builder.setContentText(alert);
            builder.setSmallIcon(R.drawable.icon);
            builder.setOngoing(true);
            builder.setNumber(100);
            // Reusing the same id 11 makes each new push replace the one shown before rather than
            // add another.
            manager.notify(11, builder.getNotification());
         }
      } catch (JSONException e) {
         e.printStackTrace();
      }
   }

   protected void onRegistered(Context context, String registrationId) {
      Log.d("GCM", "GCM ON REGISTERED: " + context);
   }

   protected void onUnregistered(Context context, String registrationId) {
      Log.d("GCM", "GCM ON UNREGISTERED: " + context + " " + registrationId);
   }
}
