/*
 * Rotates banner ads, loaded from the local ads table, through a single ImageView, switching every
 * five seconds on a background thread. init reloads the list in position order, first stopping and
 * joining any earlier thread, then starts a new AdsSpinThread. setAdView binds the view and its
 * activity. Both paths end in updateAdView, which posts image and visibility changes to the UI
 * thread. All state is static and shared between the UI and spinner threads; activateAd opens the
 * current ad's link in a browser.
 */
package com.symetix.main;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.symetix.main.huntandfish2011.activities.MainActivity;
import com.symetix.neoapplib.db.ISqlSelectMode;
import com.symetix.neoprofilelib.Profile;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AdsSpinner {
   private static final long AD_SHOW_TIME = 5000L;
   private static ImageView adView;
   private static List<AdInfo> ads;
   private static Activity context;
   private static AdInfo curAd;
   private static int currentAd;
   private static boolean running;
   private static AdsSpinThread thread;

   public static void activateAd() {
      Log.d("MY", "ACTIVATE AD " + curAd);
      if(curAd != null && curAd.company_id <= -1L && curAd.event_id <= -1L && curAd.href.length() > 0) {
         String href = curAd.href;
         if(!href.startsWith("http://") && !href.startsWith("https://")) {
            href = "http://" + href;
         }

         Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(href));
         context.startActivity(intent);

         try {
            (new JSONObject()).put("url", href);
         } catch (JSONException e) {
         }
      }

   }

   public static void init() {
      // Joining waits for the old thread to leave its loop, which happens within one 100 ms sleep
      // after stop, before the ad list is replaced.
      if(thread != null) {
         stop();
         try {
            thread.join();
         } catch (InterruptedException e) {
         }
      }
      ads = new ArrayList<>();
      SQLiteCursor cursor = Profile.myDbHelper.select(new SelectAds());
      // Columns are read in the order SelectAds selects them: image file, company id, event id,
      // link.
      if(cursor.moveToFirst()) {
         while(true) {
            AdInfo info = new AdInfo();
            info.image_file = cursor.getString(0);
            info.company_id = cursor.getLong(1);
            info.event_id = cursor.getLong(2);
            info.href = cursor.getString(3);
            ads.add(info);
            if(!cursor.moveToNext()) {
               break;
            }
         }
      }
      cursor.close();

      // running must be true before the thread starts, or its loop would end at once.
      running = true;
      thread = new AdsSpinThread();
      thread.start();
   }

   public static synchronized void setAdView(ImageView view, Activity activity) {
      // Binding the same view and activity again does nothing, so repeated calls do not reload the
      // image.
      if(activity != context || adView != view) {
         adView = view;
         context = activity;
         updateAdView();
      }
   }

   public static void stop() {
      running = false;
   }

   public static synchronized void updateAdView() {
      if(MainActivity.ShowAds() && ads != null && currentAd < ads.size()) {
         Log.d("ADS", "Update ad view: " + ads.size() + " " + curAd + " " + adView);
         curAd = ads.get(currentAd);
         if(adView != null) {
            String imageFile = curAd.image_file;
            Log.d("ADS", "Show: " + imageFile);
            // Use the @2x variant of the image, inserted before the extension
            int dotIndex = imageFile.lastIndexOf(".");
            String fileName = dotIndex > -1 ? imageFile.substring(0, dotIndex) + "@2x" + imageFile.substring(dotIndex) : imageFile;
            final Bitmap bitmap = BitmapFactory.decodeFile(MainActivity.currentMapDir() + "/data/ads/" + fileName);
            // The bitmap is decoded on the calling thread, and only setImageBitmap is posted,
            // because views may be changed only on the UI thread.
            context.runOnUiThread(new Runnable() {
               public void run() {
                  adView.setImageBitmap(bitmap);
               }
            });
         }
      }

      // Hides the banner when there are no ads or ads are switched off, on the UI thread, as this
      // may run on the spinner thread.
      if((ads == null || ads.size() == 0 || !MainActivity.ShowAds()) && adView != null) {
         final ImageView view = adView;
         context.runOnUiThread(new Runnable() {
            public void run() {
               view.setVisibility(View.GONE);
            }
         });
      }
   }

   /**
    * The default ids of -1 match the only case in which activateAd opens href.
    */
   static class AdInfo {
      public long company_id = -1L;
      public long event_id = -1L;
      public String href = "";
      public String image_file = "";
   }

   /**
    * Shows the first ad at once, then checks every 100 ms and moves to the next ad, wrapping back
    * to 0, once more than AD_SHOW_TIME has passed; an interrupt ends the loop.
    */
   private static class AdsSpinThread extends Thread {
      public void run() {
         if(ads == null) {
            running = false;
         }

         currentAd = 0;
         updateAdView();
         long lastSwitch = System.currentTimeMillis();

         while(running) {
            if(System.currentTimeMillis() - lastSwitch > AD_SHOW_TIME) {
               lastSwitch = System.currentTimeMillis();
               ++currentAd;
               if(currentAd >= ads.size()) {
                  currentAd = 0;
               }

               updateAdView();
            }

            try {
               sleep(100L);
            } catch (InterruptedException e) {
               running = false;
            }
         }
      }
   }

   /**
    * The position ordering sets the order in which the ads rotate.
    */
   static class SelectAds implements ISqlSelectMode {
      public String getSelectRequest() {
         return "SELECT image_file, company_id, event_id, href FROM ads ORDER BY position";
      }
   }
}
