/*
 * Hooks for attaching cookies to a connection and collecting them from it.
 */
package com.symetix.neoapplib.utils;

import java.net.HttpURLConnection;

public interface CookiesHolder {
    void setCookies(HttpURLConnection connection);
    void getCookies(HttpURLConnection connection);
}
