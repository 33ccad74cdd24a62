/*
 * Base for Robolectric tests that act as the app side of the library. Before each test it mounts
 * external storage and creates a fresh Activity. The listener appends every callback to events,
 * together with whether it ran on the main looper. A test may call serve to get a MockWebServer on
 * loopback, which is shut down after the test; url reads that server's port, so serve must come
 * first. The other helpers lay out certificate files, serve script files from stubs/host, run a
 * one-shot TLS server on port 443, walk view trees, and pump the main looper until a new dialog
 * shows.
 */
package com.obvatra.IFTCrypto;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/** An app's side of the library: an Activity, a listener that records its calls, a local server. */
@RunWith(RobolectricTestRunner.class)
public abstract class TestBase {
    /**
     * Recreated by setUpApp before every test, so no state carries over between tests.
     */
    protected Activity activity;
    protected MockWebServer server;
    /**
     * Synchronized because callbacks may be added from threads other than the test thread. A
     * success callback with data "ok" delivered on the main thread is recorded as
     * "complete:true:ok:true".
     */
    protected final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    protected final InfoTecCoreCompelete listener = new InfoTecCoreCompelete() {
        @Override public void onRequestComplete(boolean success, String data) {
            // The last field compares the calling thread's looper with the main looper, so tests
            // can assert on which thread the result was delivered.
            events.add("complete:" + success + ":" + data + ":" + (Looper.myLooper() == Looper.getMainLooper()));
        }
        @Override public void onRequestProgress(int type, String data) {
            events.add("progress:" + type + ":" + data + ":" + (Looper.myLooper() == Looper.getMainLooper()));
        }
    };

    /**
     * Storage is set back to mounted for each test, because a test may unmount it;
     * certFinderScansTheStorageRoot does.
     */
    @Before
    public void setUpApp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        activity = Robolectric.setupActivity(Activity.class);
    }

    @After
    public void stopServer() throws IOException {
        // server stays null when a test never called serve.
        if (server != null) server.shutdown();
    }

    /**
     * A null dispatcher keeps MockWebServer's default queue, which answers enqueued responses in
     * order. Port 0 lets the system pick a free port.
     */
    protected MockWebServer serve(Dispatcher dispatcher) throws IOException {
        server = new MockWebServer();
        if (dispatcher != null) server.setDispatcher(dispatcher);
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        return server;
    }

    protected String url(String path) {
        return "http://127.0.0.1:" + server.getPort() + "/" + path;
    }

    /**
     * Runs the tasks already queued on the main looper, which is how callbacks posted there reach
     * events.
     */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The name is resolved from the classpath root. A missing resource gives a null stream, and
     * readAllBytes then throws NullPointerException.
     */
    protected static byte[] resource(String name) throws IOException {
        try (InputStream in = TestBase.class.getResourceAsStream("/" + name)) {
            return in.readAllBytes();
        }
    }

    /** Lays test certificate which (valid or expired) out as NPKI/yessign/User/folder/. */
    protected static File placeCert(String which, String folder) throws IOException {
        File dir = new File(Environment.getExternalStorageDirectory(), "NPKI/yessign/User/" + folder);
        // The result of mkdirs is ignored, so an existing folder is fine; files already there are
        // overwritten.
        dir.mkdirs();
        Files.write(new File(dir, "signCert.der").toPath(), resource("npki/" + which + "/signCert.der"));
        Files.write(new File(dir, "signPri.key").toPath(), resource("npki/" + which + "/signPri.key"));
        return dir;
    }

    protected static String hostFile(String name) throws IOException {
        // The path is relative to the test JVM's working directory.
        return new String(Files.readAllBytes(new File("stubs/host/" + name).toPath()), StandardCharsets.UTF_8);
    }

    /** The stand-in script host of stubs/ under v3/ and dev/; scripts go out encrypted under "9999". */
    protected class ScriptHost extends Dispatcher {
        /**
         * Synchronized because dispatch runs on server threads while the test reads the list;
         * count copies it before iterating.
         */
        public final List<String> paths = Collections.synchronizedList(new ArrayList<String>());
        public final List<String> missing = new ArrayList<>();
        public final Map<String, String> extra = new HashMap<>();

        @Override
        public MockResponse dispatch(RecordedRequest request) {
            String path = request.getPath();
            paths.add(path);
            try {
                // Everything after the first '=' is echoed, so "/balance?n=5" gives "1000:5". With
                // no '=', indexOf gives -1 and the whole path is echoed: "1000:/balance".
                if (path.startsWith("/balance")) return new MockResponse().setBody("1000:" + path.substring(path.indexOf('=') + 1));
                // The last path segment is the file name: "/v3/app.index.js" gives "app.index.js".
                // A query string would stay part of the name.
                String name = path.substring(path.lastIndexOf('/') + 1);
                // Because && binds tighter than ||, a name in missing always gives 404, even if
                // extra has it. Otherwise 404 comes only when neither extra nor a file on disk has
                // the name.
                if (missing.contains(name) || !extra.containsKey(name) && !new File("stubs/host/" + name).exists()) return new MockResponse().setResponseCode(404);
                // An extra entry wins over the file on disk.
                String body = extra.containsKey(name) ? extra.get(name) : hostFile(name);
                // Only names ending in ".index.js" are encrypted; every other file goes out as
                // plain text.
                if (name.endsWith(".index.js")) body = InfoTecJni.iftEncParam64("9999", body);
                return new MockResponse().setBody(body);
            } catch (IOException e) {
                // A failed file read becomes a 500 response rather than an exception on the server
                // thread.
                return new MockResponse().setResponseCode(500);
            }
        }

        /**
         * Counts exact matches of the full recorded path, including any query string.
         */
        public int count(String path) {
            int n = 0;
            for (String p : new ArrayList<>(paths)) if (p.equals(path)) n++;
            return n;
        }
    }

    /** Answers call while a TLS server with the test certificate listens on 127.0.0.1:443 and the default SSLContext trusts it. */
    protected static String withTlsServer(java.util.concurrent.Callable<String> call) throws Exception {
        // Index 0 is the server context and index 1 the client context.
        javax.net.ssl.SSLContext[] contexts = tlsContexts();
        javax.net.ssl.SSLContext before = javax.net.ssl.SSLContext.getDefault();
        // Try-with-resources closes the listening socket when call returns. That also ends an
        // accept that is still waiting; its IOException is swallowed in the thread.
        try (java.net.ServerSocket ss = contexts[0].getServerSocketFactory().createServerSocket(443, 1, InetAddress.getByName("127.0.0.1"))) {
            // Serves exactly one connection. It completes the handshake, then blocks reading one
            // byte until the client sends data or closes. Errors are swallowed, so a client that
            // rejects the handshake does not break the test thread.
            Thread t = new Thread(() -> {
                try (javax.net.ssl.SSLSocket s = (javax.net.ssl.SSLSocket) ss.accept()) {
                    s.startHandshake();
                    s.getInputStream().read();
                } catch (IOException e) {
                }
            });
            t.start();
            // The default is swapped only after the server thread has started. Clients that use
            // the default SSLContext during call then trust the test certificate.
            javax.net.ssl.SSLContext.setDefault(contexts[1]);
            return call.call();
        } finally {
            // The previous default is restored even when call throws.
            javax.net.ssl.SSLContext.setDefault(before);
        }
    }

    /** A server's and a client's TLS context for the test certificate, which names no host (the test JVM trusts it too). */
    protected static javax.net.ssl.SSLContext[] tlsContexts() throws Exception {
        java.security.cert.Certificate cert = java.security.cert.CertificateFactory.getInstance("X.509")
                .generateCertificate(new java.io.ByteArrayInputStream(resource("npki/valid/signCert.der")));
        // BouncyCastle decrypts the encrypted PKCS#8 key that belongs to the valid test
        // certificate.
        java.security.PrivateKey key = new org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter().getPrivateKey(
                new org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo(resource("npki/valid/signPri.key")).decryptPrivateKeyInfo(
                        new org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8DecryptorProviderBuilder()
                                .setProvider(new org.bouncycastle.jce.provider.BouncyCastleProvider()).build("pass1234!".toCharArray())));
        // An in-memory store with an empty password, holding the key and a chain of just this
        // certificate.
        java.security.KeyStore ks = java.security.KeyStore.getInstance("PKCS12");
        ks.load(null, null);
        ks.setKeyEntry("k", key, new char[0], new java.security.cert.Certificate[] {cert});
        javax.net.ssl.KeyManagerFactory kmf = javax.net.ssl.KeyManagerFactory.getInstance(javax.net.ssl.KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, new char[0]);
        javax.net.ssl.TrustManagerFactory tmf = javax.net.ssl.TrustManagerFactory.getInstance(javax.net.ssl.TrustManagerFactory.getDefaultAlgorithm());
        // The trust managers are built from the same store, so the client trusts the server's own
        // certificate.
        tmf.init(ks);
        javax.net.ssl.SSLContext serverCtx = javax.net.ssl.SSLContext.getInstance("TLS");
        serverCtx.init(kmf.getKeyManagers(), null, null);
        javax.net.ssl.SSLContext clientCtx = javax.net.ssl.SSLContext.getInstance("TLS");
        clientCtx.init(null, tmf.getTrustManagers(), null);
        return new javax.net.ssl.SSLContext[] {serverCtx, clientCtx};
    }

    /** Every view of class cls under root. */
    protected static <T extends android.view.View> List<T> views(android.view.View root, Class<T> cls) {
        List<T> out = new ArrayList<>();
        if (cls.isInstance(root)) out.add(cls.cast(root));
        if (root instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) out.addAll(views(g.getChildAt(i), cls));
        }
        return out;
    }

    /** Runs the main looper until a dialog other than old shows. */
    protected static android.app.Dialog awaitDialog(android.app.Dialog old) throws InterruptedException {
        // Up to 500 rounds with a 10 ms sleep each, about five seconds plus idle time, before it
        // fails. Pass null to wait for the first dialog.
        for (int i = 0; i < 500; i++) {
            idle();
            android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
            // Identity comparison with old, plus the isShowing check, skips the previous dialog
            // and any that were already dismissed.
            if (d != null && d != old && d.isShowing()) return d;
            Thread.sleep(10);
        }
        throw new AssertionError("no dialog");
    }
}
