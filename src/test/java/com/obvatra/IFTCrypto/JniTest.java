/*
 * Calls InfoTecJni's static methods directly. It covers HTTP through each client and response
 * mode, cookies, encrypted script fetching with version checks, and the captcha input dialog run
 * on a worker thread. It also covers the script and log stores, text and compression helpers,
 * progress and log output, and device queries. Tests that send requests call setUp, which builds
 * an iftCoreEnV2 before starting the local server.
 */
package com.obvatra.IFTCrypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class JniTest extends TestBase {

    private void setUp() throws Exception {
        new iftCoreEnV2(activity, listener);
        serve(null);
    }

    /**
     * The fourth and sixth arguments are always empty here, so only path, method, body and header
     * text vary.
     */
    private String get(String path, String method, String body, String headers) {
        return InfoTecJni.httpRequest(url(path), method, body, "", headers, "");
    }

    @Test
    public void httpRequestGoesThroughEachClient() throws Exception {
        setUp();
        // A POST with a body and a header line reaches the server with the method, body and header
        // as sent.
        server.enqueue(new MockResponse().setBody("verified"));
        assertEquals("verified", get("a", "POST", "x=1", "X-A: 1"));
        RecordedRequest r = server.takeRequest();
        assertEquals("POST", r.getMethod());
        assertEquals("x=1", r.getBody().readUtf8());
        assertEquals("1", r.getHeader("X-A"));

        server.enqueue(new MockResponse().setBody("session"));
        // An iftVersion header line is forwarded as a real request header.
        assertEquals("session", get("b", "GET", "", "iftVersion:1.0.0"));
        assertEquals("1.0.0", server.takeRequest().getHeader("iftVersion"));

        server.enqueue(new MockResponse().setBody("nossl"));
        // A URL containing this name is expected to take the no-SSL client; over plain HTTP it
        // still answers, and the full path reaches the server.
        assertEquals("nossl", get("kras.go.kr/page", "GET", "", ""));
        assertEquals("/kras.go.kr/page", server.takeRequest().getPath());

        // After shutdown, requests with and without iftVersion both answer OPEN_URL_ERROR:.
        server.shutdown();
        assertTrue(get("c", "GET", "", "").startsWith("OPEN_URL_ERROR:"));
        assertTrue(get("c", "GET", "", "iftVersion:1.0.0").startsWith("OPEN_URL_ERROR:"));

        // a trusted certificate that names another host: the verifying client refuses it, the no-SSL client takes it
        server = new MockWebServer();
        // false means no proxy tunnelling; the server presents the certificate from the first TLS
        // context.
        server.useHttps(tlsContexts()[0].getSocketFactory(), false);
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        server.enqueue(new MockResponse().setBody("nossl"));
        String https = "https://127.0.0.1:" + server.getPort() + "/";
        // The refused handshake consumes no queued response, so the single queued reply is still
        // there for the no-SSL request that follows.
        assertTrue(InfoTecJni.httpRequest(https + "a", "GET", "", "", "", "").startsWith("OPEN_URL_ERROR:"));
        assertEquals("nossl", InfoTecJni.httpRequest(https + "efine.go.kr/a", "GET", "", "", "", ""));
    }

    @Test
    public void httpRequestDecodesBytesHexAndZip() throws Exception {
        setUp();
        // The method suffix chooses how the reply is decoded: _UTF8 and _EUCKR decode text, and
        // _HEX gives lower-case hex.
        server.enqueue(new MockResponse().setBody(new Buffer().write("한글".getBytes("UTF-8"))));
        assertEquals("한글", get("u", "GET_UTF8", "", ""));
        server.enqueue(new MockResponse().setBody(new Buffer().write("한글".getBytes("EUC-KR"))));
        assertEquals("한글", get("e", "POST_EUCKR", "", ""));
        server.enqueue(new MockResponse().setBody(new Buffer().write(new byte[] {0x0a, (byte) 0xff})));
        assertEquals("0aff", get("h", "GET_HEX", "", ""));
        server.enqueue(new MockResponse().setBody(new Buffer().write(new byte[] {1})));
        // POSTHEX_ sends the body argument as the bytes its hex stands for, so c0ffee arrives as
        // three bytes.
        assertEquals("01", get("p", "POSTHEX_HEX", "c0ffee", ""));
        // The three earlier requests are taken and discarded to reach the POSTHEX one.
        server.takeRequest();
        server.takeRequest();
        server.takeRequest();
        assertEquals("c0ffee", server.takeRequest().getBody().readByteString().hex());

        // A zip with one entry comes back as its name, a marker, its content and another marker,
        // the same for GET and POST.
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("a.txt"));
            out.write("hello".getBytes());
        }
        for (String method : new String[] {"GET_UNZIP", "POST_UNZIP"}) {
            server.enqueue(new MockResponse().setBody(new Buffer().write(zip.toByteArray())));
            assertEquals("a.txt[IFT_POST_UNZIP]hello[IFT_POST_UNZIP]", get("z", method, "", ""));
        }
    }

    @Test
    public void httpRequestHeadersCookiesAndEncryptedScripts() throws Exception {
        setUp();
        server.enqueue(new MockResponse().setBody("b").addHeader("X-R", "v"));
        assertTrue(get("h", "GET_HEADER", "", "").matches("(?s)b\\[IFT_OPENURL_RESPONSE_HEADER\\].*X-R:v\r\n.*"));
        // POST_HEADER is sent as a POST; the takeRequest before the check removes the GET_HEADER
        // request.
        server.enqueue(new MockResponse().setBody("p").addHeader("X-R", "w"));
        assertTrue(get("h", "POST_HEADER", "", "").contains("[IFT_OPENURL_RESPONSE_HEADER]") );
        server.takeRequest();
        assertEquals("POST", server.takeRequest().getMethod());

        get("c", "SET_COOKIE", "sid", "abc");
        server.enqueue(new MockResponse().setBody("ok"));
        get("c", "GET", "", "");
        // SET_COOKIE took the name sid from the body slot and abc from the headers slot and sent
        // nothing, so the GET is the next request recorded and it carries the cookie.
        assertEquals("sid=abc", server.takeRequest().getHeader("Cookie"));

        // POST_DEC decrypts the reply with key "9999".
        server.enqueue(new MockResponse().setBody(InfoTecJni.iftEncParam64("9999", "plain answer")));
        assertEquals("plain answer", get("d", "POST_DEC", "", ""));
        server.takeRequest();

        // The first GET_DEC for s.js fetches s.js.ift and then s.js, and answers the decrypted
        // script only.
        server.enqueue(new MockResponse().setBody("var iftVer=\"1\";"));
        server.enqueue(new MockResponse().setBody(InfoTecJni.iftEncParam64("9999", "function f() {}")));
        assertEquals("function f() {}", get("s.js", "GET_DEC", "", ""));
        server.enqueue(new MockResponse().setBody("var iftVer=\"1\";"));
        // The second call fetches only s.js.ift; since the version is unchanged, it answers the
        // cached version line followed by the script.
        assertEquals("var iftVer=\"1\";function f() {}", get("s.js", "GET_DEC", "", ""));
        assertEquals("/s.js.ift", server.takeRequest().getPath());
        assertEquals("/s.js", server.takeRequest().getPath());
        assertEquals("/s.js.ift", server.takeRequest().getPath());
        // Seven requests: GET_HEADER, POST_HEADER, the cookie GET, POST_DEC, s.js.ift, s.js and
        // s.js.ift again; SET_COOKIE added none.
        assertEquals(7, server.getRequestCount());
        // A new p.js is fetched after its version file, and an unencrypted body is answered as is.
        server.enqueue(new MockResponse().setBody("var iftVer=\"1\";"));
        server.enqueue(new MockResponse().setBody("function p() {}"));
        assertEquals("function p() {}", get("p.js", "GET_DEC", "", ""));
    }

    /**
     * InputBox returns only once its dialog is answered, so it runs on a one-thread executor while
     * the test thread drives the dialog; shutdown lets that thread end after this one task.
     */
    private Future<String> inputBox(String url) {
        ExecutorService worker = Executors.newSingleThreadExecutor();
        // The title text shown in the dialog is passed as the second argument.
        Future<String> answer = worker.submit(() -> InfoTecJni.InputBox(url, "보안문자"));
        worker.shutdown();
        return answer;
    }

    @Test
    public void inputBoxAnswersTypedTextCancelAndNoInput() throws Exception {
        setUp();
        Future<String> answer = inputBox("");
        Dialog dialog = awaitDialog(null);
        AutoSizeButton ok = views(dialog.getWindow().getDecorView(), AutoSizeButton.class).get(0);
        ok.performClick();
        // Confirming with empty text shows a toast and leaves the dialog open.
        assertEquals("이미지의 텍스트를 입력하여 주십시오.", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        views(dialog.getWindow().getDecorView(), EditText.class).get(0).setText("4321");
        ok.performClick();
        assertEquals("4321", answer.get(5, TimeUnit.SECONDS));

        answer = inputBox("");
        Dialog second = awaitDialog(dialog);
        // The back key dismisses the dialog and the answer is CANCEL.
        second.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("CANCEL", answer.get(5, TimeUnit.SECONDS));

        // With url noInput, confirming with nothing typed answers 123456.
        answer = inputBox("noInput");
        Dialog third = awaitDialog(second);
        views(third.getWindow().getDecorView(), AutoSizeButton.class).get(0).performClick();
        assertEquals("123456", answer.get(5, TimeUnit.SECONDS));
    }

    @Test
    public void inputBoxShowsTheFetchedImage() throws Exception {
        setUp();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(7, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // The dispatcher holds the image reply until the latch is released, so the loop below can
        // idle the main thread while the download is still waiting.
        CountDownLatch release = new CountDownLatch(1);
        boolean[] released = {false};
        server.setDispatcher(new Dispatcher() {
            @Override public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
                // released records whether countDown came within 5 seconds; it is asserted only
                // after the dialog appears.
                released[0] = release.await(5, TimeUnit.SECONDS);
                return new MockResponse().setBody(new Buffer().write(png.toByteArray()));
            }
        });
        Future<String> answer = inputBox(url("captcha.png"));
        for (int i = 0; i < 30; i++) {
            idle(); // the main thread stays free while the image downloads
            Thread.sleep(10);
        }
        release.countDown();
        Dialog dialog = awaitDialog(null);
        assertTrue(released[0]);
        boolean shown = false;
        for (ImageView v : views(dialog.getWindow().getDecorView(), ImageView.class)) {
            // A width of 7 identifies the bitmap created above.
            shown |= v.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) v.getDrawable()).getBitmap().getWidth() == 7;
        }
        assertTrue(shown);
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("CANCEL", answer.get(5, TimeUnit.SECONDS));
    }

    @Test
    public void scriptStores() throws Exception {
        setUp();
        // SaveScript and writeToLog both store under a key that LoadScript reads back.
        InfoTecJni.SaveScript("k", "v");
        InfoTecJni.writeToLog("log", "line");
        assertEquals("v", InfoTecJni.LoadScript("k"));
        assertEquals("line", InfoTecJni.LoadScript("log"));
        // An unknown key loads as an empty string.
        assertEquals("", InfoTecJni.LoadScript("none"));

        // storeScript is given a version line, CRLF and encrypted body; getScript is expected to
        // answer the version line with the CRLF dropped, followed by the decrypted script.
        InfoTecJni.storeScript("var iftVer=\"2\";\r\n" + InfoTecJni.iftEncParam64("9999", "function g() {}"), "a/b.js");
        assertEquals("var iftVer=\"2\";function g() {}", InfoTecJni.getScript("a/b.js"));
        assertEquals("", InfoTecJni.getScript("none.js"));
        // checkScript compares against the version stored as b.js.ift: the first call answers
        // false and stores version 3, and the second finds a match and answers true.
        assertFalse(InfoTecJni.checkScript("b.js", "var iftVer=\"3\";"));
        assertEquals("var iftVer=\"3\";", InfoTecJni.loadVerScript("b.js.ift"));
        assertTrue(InfoTecJni.checkScript("b.js", "var iftVer=\"3\";"));

        server.enqueue(new MockResponse().setBody("function h() {}"));
        // httpGetJs sends Cache-Control: no-cache.
        assertEquals("function h() {}", InfoTecJni.httpGetJs(url("h.js"), "GET", ""));
        assertEquals("no-cache", server.takeRequest().getHeader("Cache-Control"));
    }

    @Test
    public void textConversions() throws Exception {
        // toEUCKR decodes EUC-KR text from Base64 without unescaping, so %ED%95%9C stays as
        // written.
        String euckr = android.util.Base64.encodeToString("%ED%95%9C 한".getBytes("EUC-KR"), 0);
        // toUTF8Unescape turns both %20 and + into spaces.
        assertEquals("a b 한", InfoTecJni.toUTF8Unescape(android.util.Base64.encodeToString("a%20b+한".getBytes("EUC-KR"), 0)));
        assertEquals("%ED%95%9C 한", InfoTecJni.toEUCKR(euckr));
        assertEquals("한글", InfoTecJni.toUTF8(android.util.Base64.encodeToString("한글".getBytes("UTF-8"), 0)));
        // U2E gives the character's EUC-KR bytes as upper-case hex.
        assertEquals("C7D1", InfoTecJni.U2E("한"));
        // encodeKR percent-encodes EUC-KR bytes and writes + for a space; decodeKR reverses that.
        assertEquals("%C7%D1+a", InfoTecJni.encodeKR("한 a"));
        assertEquals("한 a", InfoTecJni.decodeKR("%C7%D1+a"));
        // bytesToHex answers upper case whatever case hexToByte was given.
        assertEquals("0AFF", InfoTecJni.bytesToHex(InfoTecJni.hexToByte("0aff")));
        assertEquals("a한b", InfoTecJni.unescapeJava("a\\ud55cb"));
        assertEquals("example.com", InfoTecJni.getDomainName("https://www.example.com/x"));
        assertEquals("www.example.com", InfoTecJni.getDomainName2("www.example.com/x"));
        // Compress with UNZIP takes hex of zlib data and answers hex of the inflated bytes; 64
        // bytes of buffer hold this short stream.
        Deflater d = new Deflater();
        d.setInput("zip me".getBytes());
        d.finish();
        byte[] buf = new byte[64];
        int n = d.deflate(buf);
        assertEquals(InfoTecJni.bytesToHex("zip me".getBytes()), InfoTecJni.Compress("UNZIP", InfoTecJni.bytesToHex(java.util.Arrays.copyOf(buf, n))));
        // Dropping two bytes cuts the zlib stream short.
        String truncated = InfoTecJni.bytesToHex(java.util.Arrays.copyOf(buf, n - 2));
        // The call runs on a worker with a 5-second limit, so a hang fails the test; the answer is
        // the exception's message.
        assertEquals("Unexpected end of ZLIB input stream",
                Executors.newSingleThreadExecutor().submit(() -> InfoTecJni.Compress("UNZIP", truncated)).get(5, TimeUnit.SECONDS));
    }

    @Test
    public void progressAndLogs() throws Exception {
        // onProgress reaches the listener as type 0, whereas the bridge's progress uses type 4.
        new iftCoreEnV2(activity, listener);
        InfoTecJni.onProgress("조회중");
        for (int i = 0; i < 100 && events.isEmpty(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertEquals("progress:0:조회중:true", events.get(0));

        // System.out is swapped to capture printed logs and restored in finally, and logLevel is
        // reset so later tests start from an empty level.
        PrintStream out = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setOut(new PrintStream(captured, true, "UTF-8"));
        try {
            // With an empty logLevel, printLog prints nothing; with D, both displayLog and
            // printLog print.
            InfoTecJni.logLevel = "";
            InfoTecJni.printLog("hidden");
            InfoTecJni.logLevel = "D";
            InfoTecJni.displayLog("shown1");
            InfoTecJni.printLog("shown2");
        } finally {
            System.setOut(out);
            InfoTecJni.logLevel = "";
        }
        String log = captured.toString("UTF-8");
        assertFalse(log.contains("hidden"));
        assertTrue(log.contains(":shown1]") && log.contains("[LOG:shown2"));

        // DebugLog appends one line per call under external storage. Each line decrypts with key
        // "99999" to a 17-digit timestamp, a colon and the text.
        InfoTecJni.DebugLog("/iftlog/debug.txt", "first");
        InfoTecJni.DebugLog("/iftlog/debug.txt", "second");
        List<String> lines = Files.readAllLines(new File(Environment.getExternalStorageDirectory(), "iftlog/debug.txt").toPath());
        assertEquals(2, lines.size());
        assertTrue(new InfoTecJni().iftDecParam("99999", lines.get(1), "").matches("\\d{17}:second"));

        // writeToFile creates dump_<digits>.txt under download with the data as its content.
        InfoTecJni.writeToFile("dump", "data");
        File[] dumps = new File(Environment.getExternalStorageDirectory(), "download").listFiles();
        assertEquals(1, dumps.length);
        assertTrue(dumps[0].getName().matches("dump_\\d+\\.txt"));
        assertEquals("data", new String(Files.readAllBytes(dumps[0].toPath())));
    }

    @Test
    public void deviceAndServer() throws Exception {
        new iftCoreEnV2(activity, listener);
        // Without a device ID, the fixed value is answered. With READ_PHONE_STATE granted, the
        // 12-digit ID is split into colon-separated pairs.
        assertEquals("02:00:00:00:00:00", InfoTecJni.getSystemInfo(""));
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("123456789012");
        assertEquals("12:34:56:78:90:12", InfoTecJni.getSystemInfo(""));

        // CheckHttps reports the certificate subject while the TLS server runs, and ERROR after it
        // stops.
        assertTrue(withTlsServer(() -> InfoTecJni.CheckHttps("127.0.0.1")).contains("CN=Test User"));
        assertEquals("ERROR", InfoTecJni.CheckHttps("127.0.0.1"));

        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        InfoTecJni.showVirtualKeyboard();
        // The keyboard may appear later, so visibility is polled for up to about a second.
        for (int i = 0; i < 100 && !shadowOf(imm).isSoftInputVisible(); i++) Thread.sleep(10);
        assertTrue(shadowOf(imm).isSoftInputVisible());
    }
}
