package com.symetix.huntandfish2011;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class TheFirebaseMessagingService extends FirebaseMessagingService {
   private static final String TAG = "TheFirebaseMS";

   private void handleNow() {
      Log.d("TheFirebaseMS", "Short lived task is done.");
   }

   private void scheduleJob() {
   }

   private void sendRegistrationToServer(String token) {
   }

   @Override
   public void onMessageReceived(RemoteMessage message) {
      Log.d("TheFirebaseMS", "From: " + message.getFrom());
      // Data and notification payloads are checked separately, so one message can log both.
      if(message.getData().size() > 0) {
         Log.d("TheFirebaseMS", "Message data payload: " + message.getData());
         this.scheduleJob();
      }

      // Only the body is logged; other notification fields are not read here.
      if(message.getNotification() != null) {
         Log.d("TheFirebaseMS", "Message Notification Body: " + message.getNotification().getBody());
      }

   }

   @Override
   public void onNewToken(String token) {
      Log.d("TheFirebaseMS", "Refreshed token");
      this.sendRegistrationToServer(token);
   }
}
