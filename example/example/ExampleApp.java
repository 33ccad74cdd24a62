/*
 * Runs the library end to end under Robolectric. It builds the core with a listener that only
 * prints progress, and writes a certificate and key into external storage where getCertList then
 * finds them. It checks the first listed pair with a password, then serves scripts from a local
 * HTTP server and starts a job pointed at it. Results are printed and nothing is asserted, so the
 * run fails only if something throws.
 */
package example;

import android.app.Activity;
import android.os.Environment;

import com.obvatra.IFTCrypto.InfoTecCoreCompelete;
import com.obvatra.IFTCrypto.InfoTecJni;
import com.obvatra.IFTCrypto.iftCoreEnV2;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.logging.Level;
import java.util.logging.Logger;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * An app's use of the library, run under Robolectric (README: mvn -B -q test -Pexample): it lists
 * the user's certificates, checks one, and runs a job against the stand-in script host of stubs/.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {

    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.setupActivity(Activity.class);
        // Completion is ignored here: the final answer is read from startEngine's return value,
        // and only progress text goes to the console.
        iftCoreEnV2 core = new iftCoreEnV2(activity, new InfoTecCoreCompelete() {
            @Override public void onRequestComplete(boolean success, String data) { }
            @Override public void onRequestProgress(int type, String data) {
                System.out.println("progress: " + data);
            }
        });

        // The user's certificate, as NPKI/<CA>/User/<folder>/ under external storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // mkdirs does nothing if the folder already exists, and Files.write truncates existing
        // files, so reruns reuse the same certificate folder.
        File dir = new File(Environment.getExternalStorageDirectory(), "NPKI/yessign/User/cn=Test User");
        dir.mkdirs();
        for (String name : new String[] {"signCert.der", "signPri.key"}) {
            // A missing resource makes getResourceAsStream return null, and readAllBytes then
            // throws NullPointerException, failing the run.
            try (InputStream in = ExampleApp.class.getResourceAsStream("/npki/valid/" + name)) {
                Files.write(new File(dir, name).toPath(), in.readAllBytes());
            }
        }

        String certList = core.getCertList();
        System.out.println("getCertList: " + certList);
        // Only the first entry is used; an empty list throws JSONException at getJSONObject(0).
        String cert = new JSONArray(certList).getJSONObject(0).getString("certPath");
        String key = new JSONArray(certList).getJSONObject(0).getString("keyPath");
        System.out.println("checkCert: " + core.checkCert(cert, key, "pass1234!"));

        // The organisation's script host (stubs/host) on 127.0.0.1; scripts go out encrypted.
        Logger.getLogger(MockWebServer.class.getName()).setLevel(Level.WARNING);
        MockWebServer server = new MockWebServer();
        // Requests are routed by path: /balance gets a fixed amount, and any other path is looked
        // up by its last segment under stubs/host, relative to the working directory, with 404 if
        // no such file exists.
        server.setDispatcher(new Dispatcher() {
            @Override public MockResponse dispatch(RecordedRequest request) {
                String path = request.getPath();
                if (path.startsWith("/balance")) return new MockResponse().setBody("1,000,000");
                File file = new File("stubs/host/" + path.substring(path.lastIndexOf('/') + 1));
                if (!file.isFile()) return new MockResponse().setResponseCode(404);
                try {
                    String body = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
                    // Only names ending in .index.js are encrypted with iftEncParam64 under key
                    // "9999"; other files, such as the .ift version files, go out as plain text.
                    return new MockResponse().setBody(file.getName().endsWith(".index.js") ? InfoTecJni.iftEncParam64("9999", body) : body);
                } catch (Exception e) {
                    return new MockResponse().setResponseCode(500);
                }
            }
        });
        // Port 0 asks the system for a free port, which getPort then reports for the job's iftUrl.
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        try {
            String job = "{\"orgCd\":\"bank\",\"userId\":\"hong\",\"iftUrl\":\"http://127.0.0.1:" + server.getPort() + "/\"}";
            System.out.println("startEngine: " + core.startEngine(job));
        } finally {
            // Shut down in finally so the server thread and port are released even when
            // startEngine throws.
            server.shutdown();
        }
    }
}
