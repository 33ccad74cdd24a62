/*
 * Stores cookies taken from responses and returns the ones to send with a request, both keyed by
 * URL.
 */
package com.obvatra.IFTCrypto;

import java.util.Collections;
import java.util.List;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

public interface CookieStore2 {
    public void saveFromResponse(HttpUrl url, List<Cookie> cookies);
    public List<Cookie> loadForRequest(HttpUrl url);
    /**
     * Keeps nothing and always returns an empty list.
     */
    CookieStore2 NONE = new CookieStore2() {
        @Override public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
        }
        @Override public List<Cookie> loadForRequest(HttpUrl url) {
            return Collections.emptyList();
        }
    };
}
