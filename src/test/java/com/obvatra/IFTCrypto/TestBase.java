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
    protected Activity activity;
    protected MockWebServer server;
    protected final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    protected final InfoTecCoreCompelete listener = new InfoTecCoreCompelete() {
        @Override public void onRequestComplete(boolean success, String data) {
            events.add("complete:" + success + ":" + data + ":" + (Looper.myLooper() == Looper.getMainLooper()));
        }
        @Override public void onRequestProgress(int type, String data) {
            events.add("progress:" + type + ":" + data + ":" + (Looper.myLooper() == Looper.getMainLooper()));
        }
    };

    @Before
    public void setUpApp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        activity = Robolectric.setupActivity(Activity.class);
    }

    @After
    public void stopServer() throws IOException {
        if (server != null) server.shutdown();
    }

    protected MockWebServer serve(Dispatcher dispatcher) throws IOException {
        server = new MockWebServer();
        if (dispatcher != null) server.setDispatcher(dispatcher);
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        return server;
    }

    protected String url(String path) {
        return "http://127.0.0.1:" + server.getPort() + "/" + path;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static byte[] resource(String name) throws IOException {
        try (InputStream in = TestBase.class.getResourceAsStream("/" + name)) {
            return in.readAllBytes();
        }
    }

    /** Lays test certificate which (valid or expired) out as NPKI/yessign/User/folder/. */
    protected static File placeCert(String which, String folder) throws IOException {
        File dir = new File(Environment.getExternalStorageDirectory(), "NPKI/yessign/User/" + folder);
        dir.mkdirs();
        Files.write(new File(dir, "signCert.der").toPath(), resource("npki/" + which + "/signCert.der"));
        Files.write(new File(dir, "signPri.key").toPath(), resource("npki/" + which + "/signPri.key"));
        return dir;
    }

    protected static String hostFile(String name) throws IOException {
        return new String(Files.readAllBytes(new File("stubs/host/" + name).toPath()), StandardCharsets.UTF_8);
    }

    /** The stand-in script host of stubs/ under v3/ and dev/; scripts go out encrypted under "9999". */
    protected class ScriptHost extends Dispatcher {
        public final List<String> paths = Collections.synchronizedList(new ArrayList<String>());
        public final List<String> missing = new ArrayList<>();
        public final Map<String, String> extra = new HashMap<>();

        @Override
        public MockResponse dispatch(RecordedRequest request) {
            String path = request.getPath();
            paths.add(path);
            try {
                if (path.startsWith("/balance")) return new MockResponse().setBody("1000:" + path.substring(path.indexOf('=') + 1));
                String name = path.substring(path.lastIndexOf('/') + 1);
                if (missing.contains(name) || !extra.containsKey(name) && !new File("stubs/host/" + name).exists()) return new MockResponse().setResponseCode(404);
                String body = extra.containsKey(name) ? extra.get(name) : hostFile(name);
                if (name.endsWith(".index.js")) body = InfoTecJni.iftEncParam64("9999", body);
                return new MockResponse().setBody(body);
            } catch (IOException e) {
                return new MockResponse().setResponseCode(500);
            }
        }

        public int count(String path) {
            int n = 0;
            for (String p : new ArrayList<>(paths)) if (p.equals(path)) n++;
            return n;
        }
    }
}
