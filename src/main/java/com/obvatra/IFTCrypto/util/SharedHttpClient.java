/*
 * Lazily builds one process-wide DefaultHttpClient under the class lock; every later call returns
 * that same instance.
 */
package com.obvatra.IFTCrypto.util;

import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.HttpParams;

public class SharedHttpClient {

    private static DefaultHttpClient client;

    public static synchronized DefaultHttpClient getClient() {

        if (client != null) {
            return client;
        }

        // A plain client is built first only to borrow its parameters and scheme registry for the
        // thread-safe connection manager that the kept client uses.
        client = new DefaultHttpClient();
        ClientConnectionManager mgr = client.getConnectionManager();
        HttpParams params = client.getParams();

        client = new DefaultHttpClient(new ThreadSafeClientConnManager(params, mgr.getSchemeRegistry()), params);

        return client;
    }
}
