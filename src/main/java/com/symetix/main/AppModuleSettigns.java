/*
 * Describes one app module: its type, a menu label per language, an icon, a link, login and venue
 * flags, and filter ids. An instance is built either from given values or from a JSON object. The
 * JSON constructor reads each key in its own try, so a missing or mistyped key leaves that field
 * at its default and does not stop the others. getName picks the label for a language and falls
 * back to the type.
 */
package com.symetix.main;

import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppModuleSettigns {
   public String awesome_ic = null;
   public boolean login = false;
   public Map<String, String> menu_name = new HashMap<>();
   public boolean venued = false;
   public String link = null;
   public String type = null;
   public long[] filters = new long[0];


   public AppModuleSettigns(String type, String name, String language, String awesome_ic) {
      this.type = type;
      // Only this one language has a label; getName for any other language returns type.
      this.menu_name.put(language, name);
      this.awesome_ic = awesome_ic;
   }

   public AppModuleSettigns(String type, Map<String, String> names, String awesome_ic) {
      this.type = type;
      // Entries are copied into this object's own map, so later changes to names do not affect it.
      Iterator<Map.Entry<String, String>> iterator = names.entrySet().iterator();

      while(iterator.hasNext()) {
         Map.Entry<String, String> entry = iterator.next();
         this.menu_name.put(entry.getKey(), entry.getValue());
      }

      this.awesome_ic = awesome_ic;
   }

   public AppModuleSettigns(JSONObject json) {
      try {
         this.link = json.getString("link");
      } catch (JSONException e) {
      }

      try {
         this.awesome_ic = json.getString("awesome_ic");
      } catch (JSONException e) {
      }

      try {
         this.type = json.getString("type");
      } catch (JSONException e) {
      }

      try {
         this.venued = json.getBoolean("venued");
      } catch (JSONException e) {
      }

      try {
         this.login = json.getBoolean("login");
      } catch (JSONException e) {
      }

      try {
         JSONArray filtersArray = json.getJSONArray("filters");
         Log.d("MY", "AppModuleSettings: has filters " + filtersArray.length());
         // The array is sized first; if any element is not a number, the catch resets filters to
         // empty, so [3, "x"] gives no filters at all.
         this.filters = new long[filtersArray.length()];

         for(int i = 0; i < filtersArray.length(); ++i) {
            this.filters[i] = filtersArray.getLong(i);
         }
      } catch (JSONException e) {
         this.filters = new long[0];
      }

      // If reading a name fails partway, the names read before it are kept.
      try {
         JSONObject names = json.getJSONObject("menu_name");
         Iterator<String> keys = names.keys();
         this.menu_name.clear();

         while(keys.hasNext()) {
            String key = keys.next();
            this.menu_name.put(key, names.getString(key));
         }
      } catch (JSONException e) {
      }

   }

   public String getName(String language) {
      Log.d("MY", "GET MODULE NAME: " + language);
      Iterator<String> iterator = this.menu_name.keySet().iterator();

      while(iterator.hasNext()) {
         String key = iterator.next();
         Log.d("MY", "POSSIBLE KEYS: " + key + " : " + this.menu_name.get(key));
      }

      // The lookup needs an exact key, so "en" does not match "en_US"; with no match the type is
      // returned, which is null if the JSON had no type.
      String name = this.menu_name.get(language);
      if(name == null) {
         name = this.type;
      }

      return name;
   }
}
