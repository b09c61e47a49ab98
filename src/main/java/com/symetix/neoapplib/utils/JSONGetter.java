/*
 * Fetches a server response through HttpGetter.getStream and parses it as JSON with org.json. The
 * request variant reads the whole body, then closes the reader and disconnects even if reading
 * fails. It parses a JSONArray when the trimmed text starts with "[" and a JSONObject otherwise,
 * and returns the parsed value paired with the raw text. A non-200 response becomes an IOException
 * carrying the status code and URL.
 */
package com.symetix.neoapplib.utils;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class for fetching JSON response from server by
 * making HTTP GET and POST requests and returning it as JSONObject or JSONArray
 *
 */

public class JSONGetter {

    public static final Pair getJSON(
            String url,
            HttpReqType type,
            List<? extends Pair> params,
            int timeout,
            int connTimeout,
            boolean cookies
    ) throws IOException, JSONException {

        Log.d("Jsongetter", url);

        Pair<InputStream, HttpURLConnection> connection = HttpGetter.getStream(url, type, params, timeout, connTimeout, cookies);
        Log.d("Jsongetter", "GOT STREAM: " + connection.key);
        // A null stream means getStream got a status other than 200.
        if (connection.key != null) {

            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.key));
            StringBuilder sb = new StringBuilder();
            String line;
            try {
                while ((line = reader.readLine()) != null) {
                    // readLine strips line endings, so each line gets a "\n" back.
                    sb.append(line + "\n");
                }
            } finally {
                reader.close();
                connection.value.disconnect();
            }

            String jsonString = sb.toString();
            sb.delete(0, sb.length());

            String trimmed = jsonString.trim();
            Log.d("Jsongetter", "Response: " + trimmed);

            // Leading whitespace is ignored when choosing the type, e.g. " [1,2]" becomes an
            // array, but the untrimmed text is what gets parsed and returned.
            if (trimmed.startsWith("[")) {
                JSONArray json = new JSONArray(jsonString);
                return new Pair<>(json, jsonString);
            }
            else {
                JSONObject json = new JSONObject(jsonString);
                return new Pair<>(json, jsonString);
            }
        }
        else {
            // The status was already read by getStream, so this only returns it for the error
            // message.
            int code = connection.value.getResponseCode();
            connection.value.disconnect();
            throw new IOException("Invalid code: " + code + "\nfor " + url);
        }
    }


    public static final JSONObject getJSON(InputStream stream) throws IOException, JSONException {

        // The stream is decoded with the platform default charset, and closing it is left to the
        // caller.
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            sb.append(line + "\n");
        }

        String jsonString = sb.toString();
        sb.delete(0, sb.length());

        JSONObject json = new JSONObject(jsonString);

        return json;

    }



}
