// Stand-in for the persistent-cookie-jar library, which no registry reachable here serves.
package com.franmontiel.persistentcookiejar;

import okhttp3.CookieJar;

/**
 * In this stub the interface declares no methods, unlike the library's, which adds clearSession
 * and clear.
 */
public interface ClearableCookieJar extends CookieJar {
}
