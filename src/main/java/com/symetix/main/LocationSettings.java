/*
 * Parses the location's settings JSON into theme colours, ad and poll switches, and a list of
 * module settings. Each colour and flag is read in its own try, so a missing key keeps its default
 * of 0 or false.
 */
package com.symetix.main;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationSettings {
   public long darkColor = 0L;
   public boolean enablePoll = false;
   public long lightColor = 0L;
   public long mainColor = 0L;
   public List<AppModuleSettigns> modules;
   public long menuTextColor = 0L;
   public boolean showAds = false;
   public long textColor = 0L;


   public LocationSettings(String json) {
      Log.d("MY", "settings json: " + json);
      json = json.trim();
      // An empty or whitespace-only string leaves every field at its default and modules null.
      if(json.length() > 0) {
         try {
            JSONObject settings = new JSONObject(json);

            try {
               this.mainColor = settings.getLong("mainColor");
            } catch (JSONException e) {
            }

            try {
               this.lightColor = settings.getLong("lightColor");
            } catch (JSONException e) {
            }

            try {
               this.darkColor = settings.getLong("darkColor");
            } catch (JSONException e) {
            }

            try {
               this.textColor = settings.getLong("textColor");
            } catch (JSONException e) {
            }

            try {
               this.menuTextColor = settings.getLong("menuTextColor");
            } catch (JSONException e) {
            }

            try {
               this.showAds = settings.getBoolean("showAds");
            } catch (JSONException e) {
            }

            try {
               this.enablePoll = settings.getBoolean("enablePoll");
            } catch (JSONException e) {
            }

            // Unlike the fields above, "modules" has no own try: without it the outer catch leaves
            // modules null. An entry that is not an object stops the loop, and the modules added
            // before it are kept.
            JSONArray modulesArray = settings.getJSONArray("modules");
            this.modules = new ArrayList<>();

            for(int i = 0; i < modulesArray.length(); ++i) {
               this.modules.add(new AppModuleSettigns(modulesArray.getJSONObject(i)));
            }
         } catch (JSONException e) {
         }
      }

   }
}
