/*
 * Receives Firebase Cloud Messaging callbacks and logs them. For each incoming message it logs the
 * sender, any data payload and any notification body. Each new token is passed on to
 * sendRegistrationToServer.
 */
package com.symetix.huntandfish2011;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class TheFirebaseMessagingService extends FirebaseMessagingService {
   private static final String TAG = "TheFirebaseMS";

   private void handleNow() {
      Log.d(TAG, "Short lived task is done.");
   }

   private void scheduleJob() {
   }

   private void sendRegistrationToServer(String token) {
   }

   @Override
   public void onMessageReceived(RemoteMessage message) {
      Log.d(TAG, "From: " + message.getFrom());
      // Only messages that carry a data payload reach scheduleJob; messages with just a
      // notification part are only logged.
      if(message.getData().size() > 0) {
         Log.d(TAG, "Message data payload: " + message.getData());
         this.scheduleJob();
      }

      if(message.getNotification() != null) {
         Log.d(TAG, "Message Notification Body: " + message.getNotification().getBody());
      }

   }

   @Override
   public void onNewToken(String token) {
      Log.d(TAG, "Refreshed token");
      this.sendRegistrationToServer(token);
   }
}
