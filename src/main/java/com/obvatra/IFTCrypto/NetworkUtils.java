/*
 * Sends blocking HTTP GET and POST requests through one OkHttpClient and returns the response body
 * as a string or bytes, sometimes with the response headers. The client is built once in the
 * constructor with a shared cookie jar and long timeouts, and every request method uses it.
 * Request headers arrive as one CRLF-separated string and are parsed the same way in each method.
 * I/O failures are never thrown to the caller; they come back as text starting with an error
 * marker. getInstance hands out one shared instance, while create builds a new one on each call.
 */
package com.obvatra.IFTCrypto;

import com.franmontiel.persistentcookiejar.ClearableCookieJar;

import java.io.IOException;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.Cookie;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Holds the configured client; the request methods have no state of their own beyond it, so calls
 * on one instance share cookies and the connection setup.
 */
public class NetworkUtils {

    private final String tag = "Tag.NetworkUtilsAcceptSelfSignedSslCert";

    /**
     * Set once by getInstance under the class lock and never cleared, so later calls get the first
     * instance whatever arguments they pass.
     */
    private static NetworkUtils instance;
    /**
     * Assigned in every path of the constructor, including the catch, so the request methods never
     * see it null.
     */
    private OkHttpClient client;
    private final String baseUrl = "https://192.168.43.176";
    private final String host = "192.168.43.176";

    /**
     * Builds the client in one of three ways, all with the same cookie jar, a 180 s connect
     * timeout and a 360 s read timeout. With force true it uses an SSLContext backed by the no-op
     * trust manager plus a host name verifier that accepts every name. With force false it uses
     * TLSSocketFactory with x509TrustManager. If anything above throws, it uses OkHttp's default
     * TLS settings.
     */
    public NetworkUtils(final ClearableCookieJar cookieJar, boolean force) {

        try {
            // Create a trust manager that does not validate certificate chains
            final TrustManager[] trustAllCerts = new TrustManager[] {
                    new X509TrustManager() {
                        @Override
                        public void checkClientTrusted(
                                final java.security.cert.X509Certificate[] chain,
                                final String authType) {
                            System.out.println("Tag.NetworkUtilsAcceptSelfSignedSslCert: authType: " + authType);
                        }

                        @Override
                        public void checkServerTrusted(
                                final java.security.cert.X509Certificate[] chain,
                                final String authType) {
                            System.out.println("Tag.NetworkUtilsAcceptSelfSignedSslCert: authType: " + authType);
                        }

                        @Override
                        public java.security.cert.X509Certificate[] getAcceptedIssuers() {
                            return new java.security.cert.X509Certificate[]{};
                        }
                    }
            };

            // Paired with TLSSocketFactory in the non-force branch; its check methods only print
            // the auth type and never throw, so they reject no chain.
            X509TrustManager x509TrustManager = new X509TrustManager() {
                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType) {
                    System.out.println("Tag.NetworkUtilsAcceptSelfSignedSslCert: authType: " + authType);
                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType) {
                    System.out.println("Tag.NetworkUtilsAcceptSelfSignedSslCert: authType: " + authType);
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[]{};
                }
            };

            // Its check methods are empty and it lists no accepted issuers; it initialises the
            // SSLContext and is passed to OkHttp as the matching trust manager in the force
            // branch.
            final TrustManager[] trustAllNoOpCerts = new TrustManager[]{
                    new X509TrustManager() {
                        @Override
                        public void checkClientTrusted(X509Certificate[] chain, String authType) {}

                        @Override
                        public void checkServerTrusted(X509Certificate[] chain, String authType) {}

                        @Override
                        public X509Certificate[] getAcceptedIssuers() {
                            return new X509Certificate[]{};
                        }
            }};

            // Returns true for every host and session; it is installed only when force is true.
            final HostnameVerifier trustAllHostNameVerifier = new HostnameVerifier() {
                @Override
                public boolean verify(String s, SSLSession sslSession) {
                    return true;
                }
            };

            // Install the all-trusting trust manager
            final SSLContext sslContext = SSLContext.getInstance("SSL");

            // Create an ssl socket factory with our all-trusting manager
            sslContext.init(null, trustAllNoOpCerts, new java.security.SecureRandom());
            // Sockets from this factory use the trust manager given to init above, so both
            // settings in the force branch agree.
            final javax.net.ssl.SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();

            if (force) {
                client = new OkHttpClient.Builder()
                        .cookieJar(cookieJar)
                        .connectTimeout(180, TimeUnit.SECONDS)
                        .readTimeout(360, TimeUnit.SECONDS)
                        .sslSocketFactory(sslSocketFactory, (X509TrustManager) trustAllNoOpCerts[0])
                        .hostnameVerifier(trustAllHostNameVerifier)
                        .build();
            } else {
                // TLSSocketFactory is constructed inside the try, so an exception from it also
                // falls through to the catch.
                client = new OkHttpClient.Builder()
                        .cookieJar(cookieJar)
                        .connectTimeout(180, TimeUnit.SECONDS)
                        .readTimeout(360, TimeUnit.SECONDS)
                        .sslSocketFactory(new TLSSocketFactory(), x509TrustManager)
                        .build();
            }
        } catch (Exception e) {
            // Reached for any exception in the try, for example from SSLContext.getInstance or
            // init; certificate and host checks are then OkHttp's defaults.
            client = new OkHttpClient.Builder()
                    .cookieJar(cookieJar)
                    .connectTimeout(180, TimeUnit.SECONDS)
                    .readTimeout(360, TimeUnit.SECONDS)
                    .build();
        }
    }

    /**
     * Creates the instance lazily on the first call; cookieJar and force matter only then. Locking
     * on the class object makes concurrent first calls build just one instance.
     */
    public static NetworkUtils getInstance(ClearableCookieJar cookieJar, boolean force) {
        synchronized (NetworkUtils.class) {
            if (instance == null) {
                instance = new NetworkUtils(cookieJar, force);
            }
            return instance;
        }
    }

    /**
     * Always builds a new instance with force false and does not touch the shared one.
     */
    public static NetworkUtils create(ClearableCookieJar cookieJar) {
        return new NetworkUtils(cookieJar, false);
    }

    public void reset() {}

    private String formatCookies(List<Cookie> cookies) {
        return "";
    }

    /**
     * POSTs dataString and returns the body text. HTTP error statuses are not exceptions in
     * OkHttp, so a 4xx or 5xx body is returned like any other; only an IOException yields
     * "OPEN_URL_ERROR:" plus the message, which callers must check for.
     */
    public String postString(String endPoint,
                             String dataString,
                             String charset,
                             String headers) {

        // Request headers arrive as "Name: value" lines separated by CRLF
        Headers.Builder headersBuilder = new Headers.Builder();
        // headers must not be null. An empty string gives one empty line, which is skipped below.
        String[] headerLines = headers.split("\r\n");
        for (int i = 0; i < headerLines.length; i++) {
            // Splitting here only tests for a colon followed by text; "Name:" splits to one part
            // because trailing empty strings are dropped, so a header with an empty value is not
            // sent.
            String[] keyVal = headerLines[i].split(":");
            if (keyVal.length >= 2) {
                // The value is taken from after the first colon, so colons inside it survive:
                // "Host: a:8080" splits into three parts but yields value "a:8080".
                String value = headerLines[i].substring(headerLines[i].indexOf(":") + 1).trim();
                headersBuilder.add(keyVal[0], value);
            }
        }

        Headers requestHeaders = headersBuilder.build();

        // With a null media type OkHttp encodes the string as UTF-8 and sends no Content-Type from
        // the body; one can still come from the parsed headers.
        RequestBody body = RequestBody.create(null, dataString);

        Request request = new Request.Builder()
                .url(endPoint)
                .headers(requestHeaders)
                .post(body)
                .build();

        Response response = null;

        try {
            // execute blocks the calling thread for up to the timeouts set in the constructor.
            response = client.newCall(request).execute();
            // string() reads the whole body into memory and closes it.
            return response.body().string();
        } catch (IOException e) {
            return "OPEN_URL_ERROR:" + e.getMessage();
        }
    }

    public String[] postWithHeaders(String endPoint,
                                    String dataString,
                                    String charset,
                                    String headers) {
        // Slot 0 holds the body and slot 1 the response headers; on failure slot 1 holds the error
        // text and slot 0 stays null.
        String[] result = new String[2];

        Headers.Builder headersBuilder = new Headers.Builder();
        String[] headerLines = headers.split("\r\n");
        for (int i = 0; i < headerLines.length; i++) {
            String[] keyVal = headerLines[i].split(":");
            if (keyVal.length >= 2) {
                String value = headerLines[i].substring(headerLines[i].indexOf(":") + 1).trim();
                headersBuilder.add(keyVal[0], value);
            }
        }

        Headers requestHeaders = headersBuilder.build();

        RequestBody body = RequestBody.create(null, dataString);

        Request request = new Request.Builder()
                .url(endPoint)
                .headers(requestHeaders)
                .post(body)
                .build();

        Response response = null;

        try {
            response = client.newCall(request).execute();

            result[0] = response.body().string();
            String temp = "";
            Headers responseHeaders = response.headers();
            for (int i = 0; i < responseHeaders.size(); i++) {
                // Each header becomes "name:value\r\n" with no space after the colon, including
                // the last one, so two headers give "A:1\r\nB:2\r\n"; a repeated name appears once
                // per value.
                temp = temp + responseHeaders.name(i) + ":" +
                        responseHeaders.value(i) + "\r\n";

            }

            result[1] = temp;
            return result;
        } catch (IOException e) {
            e.printStackTrace();
            result[1] = "OPEN_URL_ERROR:" + e.getMessage();
            return result;
        }
    }

    /**
     * Sends a GET with the parsed headers and no body, returning the body text or the
     * "OPEN_URL_ERROR:" text on IOException.
     */
    public String getString(String endPoint,
                            String dataString,
                            String charset,
                            String headers) {

        Headers.Builder headersBuilder = new Headers.Builder();
        String[] headerLines = headers.split("\r\n");
        for (int i = 0; i < headerLines.length; i++) {
            String[] keyVal = headerLines[i].split(":");
            if (keyVal.length >= 2) {
                String value = headerLines[i].substring(headerLines[i].indexOf(":") + 1).trim();
                headersBuilder.add(keyVal[0], value);
            }
        }

        Headers requestHeaders = headersBuilder.build();


        // No method is set on the builder, so OkHttp sends GET.
        Request request = new Request.Builder()
                .url(endPoint)
                .headers(requestHeaders)
                .build();

        Response response = null;

        try {
            response = client.newCall(request).execute();

            return response.body().string();
        } catch (IOException e) {
            e.printStackTrace();
            return "OPEN_URL_ERROR:" + e.getMessage();
        }
    }

    /**
     * Same result layout as postWithHeaders, but the request is a GET with no body.
     */
    public String[] getWithHeaders(String endPoint,
                                   String dataString,
                                   String charset,
                                   String headers) {
        Headers.Builder headersBuilder = new Headers.Builder();
        String[] headerLines = headers.split("\r\n");
        for (int i = 0; i < headerLines.length; i++) {
            String[] keyVal = headerLines[i].split(":");
            if (keyVal.length >= 2) {
                String value = headerLines[i].substring(headerLines[i].indexOf(":") + 1).trim();
                headersBuilder.add(keyVal[0], value);
            }
        }

        Headers requestHeaders = headersBuilder.build();


        Request request = new Request.Builder()
                .url(endPoint)
                .headers(requestHeaders)
                .build();

        Response response = null;

        String[] result = new String[2];

        try {
            response = client.newCall(request).execute();

            result[0] = response.body().string();
            String temp = "";
            Headers responseHeaders = response.headers();
            for (int i = 0; i < responseHeaders.size(); i++) {
                temp = temp + responseHeaders.name(i) + ":" +
                        responseHeaders.value(i) + "\r\n";

            }

            result[1] = temp;
            return result;
        } catch (IOException e) {
            e.printStackTrace();
            result[1] = "OPEN_URL_ERROR:" + e.getMessage();
            return result;
        }
    }

    /**
     * A plain GET to endPoint without any of the caller's headers; the body is returned as raw
     * bytes.
     */
    public byte[] getBytes2(String endPoint,
                            String dataString,
                            String charset,
                            String headers) {
        Request request = new Request.Builder()
                .url(endPoint)
                .build();

        Response response = null;

        try {
            response = client.newCall(request).execute();

            return response.body().bytes();
        } catch (IOException e) {
            e.printStackTrace();
            // The error marker here has spaces instead of an underscore and is encoded in the
            // platform default charset, so callers must compare bytes against "OPEN URL ERROR:" to
            // detect failure.
            return ("OPEN URL ERROR:" + e.getMessage()).getBytes();
        }
    }

    /**
     * Same request as postString, but the response body is returned as raw bytes with the
     * byte-form error marker on IOException.
     */
    public byte[] postBytes(final String endPoint, final String dataString, final String charset, final String headers) {

        Headers.Builder headersBuilder = new Headers.Builder();
        String[] headerLines = headers.split("\r\n");
        for (int i = 0; i < headerLines.length; i++) {
            String[] keyVal = headerLines[i].split(":");
            if (keyVal.length >= 2) {
                String value = headerLines[i].substring(headerLines[i].indexOf(":") + 1).trim();
                headersBuilder.add(keyVal[0], value);
            }
        }

        Headers requestHeaders = headersBuilder.build();

        RequestBody body = RequestBody.create(null, dataString);

        Request request = new Request.Builder().url(endPoint).headers(requestHeaders).post(body).build();

        Response response = null;

        try {
            response = client.newCall(request).execute();

            return response.body().bytes();
        } catch (IOException e) {
            e.printStackTrace();
            return ("OPEN URL ERROR:" + e.getMessage()).getBytes();
        }
    }

    // Decodes a hex string into bytes, two characters per byte
    private byte[] hexToBytes(String s) {
        // A null or empty input yields an empty array, so postBinary then posts an empty body.
        if ((s == null) || (s.length() == 0))
            return new byte[0];
        // Integer division drops a trailing odd character: "abc" gives one byte 0xab. "0aFF" gives
        // {0x0a, (byte) 0xFF = -1}; a non-hex pair throws NumberFormatException.
        byte[] tempBytes = new byte[s.length() / 2];
        for (int i = 0; i < tempBytes.length; i++) {
            tempBytes[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return tempBytes;
    }

    /**
     * dataString must be hex text; it is decoded into bytes and posted as
     * application/octet-stream. A NumberFormatException from decoding is not an IOException, so it
     * is not caught here and reaches the caller.
     */
    public byte[] postBinary(String endPoint, String dataString, String charset, String headers) {

        Headers.Builder headersBuilder = new Headers.Builder();
        String[] headerLines = headers.split("\r\n");
        for (int i = 0; i < headerLines.length; i++) {
            String[] keyVal = headerLines[i].split(":");
            if (keyVal.length >= 2) {
                String value = headerLines[i].substring(headerLines[i].indexOf(":") + 1).trim();
                headersBuilder.add(keyVal[0], value);
            }
        }

        Headers requestHeaders = headersBuilder.build();

        byte[] bytes = hexToBytes(dataString);

        RequestBody body = RequestBody.create(MediaType.parse("application/octet-stream"), bytes);
        Request request = new Request.Builder().url(endPoint).headers(requestHeaders).post(body).build();

        Response response = null;

        try {
            response = client.newCall(request).execute();

            return response.body().bytes();
        } catch (IOException e) {
            e.printStackTrace();
            return ("OPEN URL ERROR:" + e.getMessage()).getBytes();
        }

    }
}
