/*
 * Builds and opens HTTP connections for GET or POST requests and returns the response stream
 * together with its connection. getStream appends the encoded params to the query string for GET
 * or writes them as a UTF-8 body for POST, using getParamDataString in both cases. A single static
 * CookiesHolder, registered through setCookiesHolder and shared by every call, is asked to add
 * cookies before the request is sent and to read them back only after a 200 response. With no
 * holder registered, the cookie steps do nothing.
 */
package com.symetix.neoapplib.utils;

import android.util.Log;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

/**
 * Class for making HTTP GET and POST requests to server
 *
 */

public class HttpGetter {

    /**
     * Shared by all requests in the process; it stays null until setCookiesHolder is called, and
     * while it is null both cookie helpers do nothing.
     */
    private static CookiesHolder cookiesHolder;

    public static void setCookiesHolder(CookiesHolder cookiesHolder) {
        HttpGetter.cookiesHolder = cookiesHolder;
    }

    private static void setCookies(HttpURLConnection connection) {
        if (null != cookiesHolder) {
            cookiesHolder.setCookies(connection);
        }
    }

    private static void getCookies(HttpURLConnection connection) {
        if (null != cookiesHolder) {
            cookiesHolder.getCookies(connection);
        }
    }

    /**
     * Perform GET or POST request
     *
     * @param url URL to request
     * @param type Request type (HttpReqType.GET or HttpReqType.POST)
     * @param params Request params (query string for GET, body for POST)
     * @param timeout IO timeout
     * @param connTimeout Connection timeout
     * @param cookies Is cookies accepted for request
     * @return Pair<stream, connection> for reading response
     * @throws IOException
     */
    public static final Pair<InputStream, HttpURLConnection> getStream(
            String url,
            HttpReqType type,
            List<? extends Pair> params,
            int timeout,
            int connTimeout,
            boolean cookies
    ) throws IOException {
        if (type == HttpReqType.GET) {
            if (null != params && params.size() > 0) {
                int start = url.lastIndexOf("?");
                Log.d("HTTPGETTER", "GETTER: " + start);
                if (start >= 0) url += "&"; else
                    url += "?";
                String dataStr = getParamDataString(params);
                url += dataStr;
            }
        }
        URL urlToRequest = new URL(url);
        Log.d("HTTPGETTER", "ASK URL: " + url + " " + urlToRequest + " : " + type.toString());
        HttpURLConnection urlConnection = (HttpURLConnection) urlToRequest.openConnection();
        // The method name is taken from type.toString(), so it must yield an HTTP method name such
        // as GET or POST.
        urlConnection.setRequestMethod(type.toString());

        // Cookies have to be added here, before getOutputStream or getResponseCode connects,
        // because request headers cannot be changed once the connection is open.
        if (cookies) {
            setCookies(urlConnection);
        }

        // Non-positive values fall back to defaults of 10000 ms for reads and 15000 ms for
        // connecting; e.g. a timeout of 0 gives a 10 s read timeout.
        if (timeout > 0) {
            urlConnection.setReadTimeout(timeout);
        } else {
            urlConnection.setReadTimeout(10000);
        }
        if (connTimeout > 0) {
            urlConnection.setConnectTimeout(connTimeout);
        } else {
            urlConnection.setConnectTimeout(15000);
        }
        urlConnection.setDoInput(true);

        Log.d("HTTPGETTER", "TIMEOUTS: " + timeout + " : " + connTimeout);

        // setDoOutput must come before getOutputStream, and opening the output stream connects the
        // request, so this block has to follow all header setup.
        if (type == HttpReqType.POST) {
            urlConnection.setDoOutput(true);

            OutputStream os = urlConnection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(os, "UTF-8"));
            writer.write(getParamDataString(params));
            writer.flush();
            // Closing the writer finishes the body before getResponseCode waits for the reply.
            writer.close();
            os.close();

        }

        // This sends the request if it has not been sent yet and blocks until the status line
        // arrives, bounded by the timeouts set above.
        int responseCode = urlConnection.getResponseCode();
        Log.d("HTTPGETTER", "" + responseCode);

        // Only status 200 yields a stream; any other code, other 2xx codes included, returns a
        // null stream with the connection so the caller can read the code. The caller is left to
        // disconnect.
        if (responseCode == 200) {
            if (cookies) {
                getCookies(urlConnection);
            }
            InputStream response = urlConnection.getInputStream();

            return new Pair<>(response, urlConnection);
        } else {
            return new Pair<>(null, urlConnection);
        }
    }

    /**
     * Convert params to URL format string
     *
     * @param params request params
     * @return URL params
     * @throws UnsupportedEncodingException
     */
    public static String getParamDataString(List<? extends Pair> params) throws UnsupportedEncodingException {
        StringBuilder sb = new StringBuilder();

        if (null != params) {
            boolean first = true;
            // The raw list is read as String pairs, so any key or value that is not a String fails
            // with a ClassCastException.
            for (Pair<String, String> pair : params) {
                if (first)
                    first = false;
                else
                    sb.append("&");

                // Keys and values are URL-encoded as UTF-8, e.g. [(q,"a b"),(n,"1")] becomes
                // "q=a+b&n=1". A null value adds nothing beyond the "&" already appended, and null
                // params yield an empty string.
                if (pair.value != null) {
                    sb.append(URLEncoder.encode(pair.key, "UTF-8"));
                    sb.append("=");
                    sb.append(URLEncoder.encode(pair.value, "UTF-8"));
                }
            }
            Log.d("HttpGetter", "POST: " + sb.toString());
        }
        return sb.toString();
    }
}
