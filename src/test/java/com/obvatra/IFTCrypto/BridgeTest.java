/*
 * Drives InfoTecBridge directly, the object a page would call through the registered interface. It
 * checks listener delivery, HTTP variants, images, the script cache, crypto, text conversion,
 * dialogs and device queries. Each test gets its bridge from start, which makes a fresh WebView
 * and takes the bridge back from the shadow's registered interfaces. Results that arrive later are
 * waited for by idling the looper in a polling loop.
 */
package com.obvatra.IFTCrypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.util.Base64;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

import okhttp3.mockwebserver.MockResponse;
import okio.Buffer;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class BridgeTest extends TestBase {
    private WebView webView;
    private byte[] image;

    private InfoTecBridge start(boolean backTask, boolean withImageCallback) {
        // withImageCallback chooses between a lambda that stores the bytes in image and null; with
        // null, httpReqImg is expected to open a dialog instead. The eight-second delayed reply in
        // the HTTP test is expected to exceed the 5000 timeout.
        webView = InfoTecWeb.start(activity, listener, withImageCallback ? data -> image = data : null, 5000, backTask,
                "https://127.0.0.1/page.html");
        return (InfoTecBridge) shadowOf(webView).getJavascriptInterface(InfoTecWeb.BRIDGE_NAME);
    }

    /**
     * Polls up to 300 times, idling the main looper and sleeping 10 ms each time, so about three
     * seconds at most. It returns quietly when time runs out and leaves the failure to the
     * assertions that follow.
     */
    private void awaitEvents(int n) throws InterruptedException {
        for (int i = 0; i < 300 && events.size() < n; i++) {
            idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void startRegistersTheBridgeAndLoadsThePage() {
        InfoTecBridge bridge = start(false, false);
        assertNotNull(bridge);
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertEquals("https://127.0.0.1/page.html", shadowOf(webView).getLastLoadedUrl());
        assertNotNull(webView.getParent());
        assertSame(activity, bridge.mContext);
    }

    @Test
    public void resultsReachTheListenerOnceOnTheUiThread() throws Exception {
        // With backTask true, both events are expected after a single idle, and the second
        // onRequestComplete adds nothing, so exactly two events are recorded.
        InfoTecBridge bridge = start(true, false);
        bridge.onRequestProgress("50%");
        // The newline inside this JSON is expected to be gone from the delivered text.
        bridge.onRequestComplete("{\"errYn\":\"N\",\n\"data\":\"1\"}");
        bridge.onRequestComplete("{\"errYn\":\"N\"}");
        idle();
        assertEquals("progress:4:50%:true", events.get(0));
        assertEquals("complete:true:{\"errYn\":\"N\",\"data\":\"1\"}:true", events.get(1));
        assertEquals(2, events.size());

        events.clear();
        // With backTask false, each result is awaited by polling before the next call is made.
        bridge = start(false, false);
        bridge.onRequestProgress("10%");
        awaitEvents(1);
        bridge.onRequestComplete("{\"errYn\":\"N\",\"split\":\"1\"}");
        awaitEvents(2);
        assertEquals("progress:4:10%:true", events.get(0));
        // A reply that carries split reports success as false even though errYn is N.
        assertEquals("complete:false:{\"errYn\":\"N\",\"split\":\"1\"}:true", events.get(1));

        events.clear();
        // errYn Y reports failure, with the text passed through unchanged.
        start(false, false).onRequestComplete("{\"errYn\":\"Y\"}");
        awaitEvents(1);
        assertEquals("complete:false:{\"errYn\":\"Y\"}:true", events.get(0));
    }

    @Test
    public void httpRequestAnswersTextBytesHeadersAndTimeout() throws Exception {
        InfoTecBridge bridge = start(false, false);
        // SET_COOKIE with an empty URL only stores sid=s1; the first request the server records is
        // the POST, and that request carries the cookie.
        serve(null);
        bridge.httpRequest("", "SET_COOKIE", "sid", "", "s1");
        server.enqueue(new MockResponse().setBody("posted"));
        // The last argument carries request headers as "Name: value" text.
        assertEquals("posted", bridge.httpRequest(url("p"), "POST", "a=1", "", "X-A: 1"));
        assertTrue(server.takeRequest().getHeader("Cookie").contains("sid=s1"));
        server.enqueue(new MockResponse().setBody(new Buffer().write(new byte[] {(byte) 0xab})));
        // GET_HEX answers the body as lower-case hex, so the single byte 0xab gives "ab".
        assertEquals("ab", bridge.httpRequest(url("h"), "GET_HEX", "", "", "X-A: 1"));
        server.enqueue(new MockResponse().setBody(InfoTecJni.iftEncParam64("9999", "decrypted")));
        // GET_DEC decrypts a body made by iftEncParam64 with key "9999".
        assertEquals("decrypted", bridge.httpRequest(url("d"), "GET_DEC", "", "", ""));
        server.enqueue(new MockResponse().setBody("b").addHeader("X-R", "v"));
        // GET_HEADER appends a marker, then the response headers as Name:value after the body;
        // (?s) lets .* match across the line breaks.
        assertTrue(bridge.httpRequest(url("g"), "GET_HEADER", "", "", "").matches("(?s)b\\[IFT_OPENURL_RESPONSE_HEADER\\].*X-R:v.*"));
        server.enqueue(new MockResponse().setBody("b").addHeader("X-R", "v"));
        // httpReqHeader sends a POST and uses its own marker, @RECV_HEADER@.
        assertTrue(bridge.httpReqHeader(url("g"), "POST", "", "", "").matches("(?s)b@RECV_HEADER@.*X-R:v.*"));

        // The headers are held back for 8 seconds, longer than the bridge's 5000 timeout, so the
        // answer starts with TIMEOUT:.
        server.enqueue(new MockResponse().setBody("late").setHeadersDelay(8, TimeUnit.SECONDS));
        assertTrue(bridge.httpRequest(url("t"), "GET", "", "", "").startsWith("TIMEOUT:"));
        server.shutdown();
        // With the server stopped, the connection fails and the answer starts with
        // OPEN_URL_ERROR:.
        assertTrue(bridge.httpRequest(url("x"), "POST", "", "", "").startsWith("OPEN_URL_ERROR:"));
    }

    @Test
    public void imageGoesToTheCallbackOrTheDialog() throws Exception {
        serve(null);
        server.enqueue(new MockResponse().setBody(new Buffer().write(new byte[] {1, 2})));
        // With a callback, the two image bytes are in image as soon as the call returns, without
        // idling the looper.
        start(false, true).httpReqImg(url("i"), "GET", "", "", "");
        assertEquals(2, image.length);

        InfoTecBridge bridge = start(false, false);
        server.enqueue(new MockResponse().setBody(new Buffer().write(new byte[] {1, 2})));
        bridge.httpReqImg(url("i"), "POST", "", "", "");
        // Without a callback, the bytes open a dialog, and its confirm button is found by its
        // label.
        Dialog dialog = awaitDialog(null);
        Button ok = null;
        for (Button b : views(dialog.getWindow().getDecorView(), Button.class)) if ("확 인".contentEquals(b.getText())) ok = b;
        ok.performClick();
        // Confirming empty input shows a toast. Until text is confirmed, GetImageText answers #1#;
        // after ab12 is confirmed, it answers ab12 once and then #1# again.
        assertEquals("이미지의 텍스트를 입력하여 주십시오.", ShadowToast.getTextOfLatestToast());
        assertEquals("#1#", bridge.GetImageText());
        views(dialog.getWindow().getDecorView(), EditText.class).get(0).setText("ab12");
        ok.performClick();
        assertEquals("ab12", bridge.GetImageText());
        assertEquals("#1#", bridge.GetImageText());
    }

    @Test
    public void pageScriptsAreFetchedSavedAndLoaded() throws Exception {
        InfoTecBridge bridge = start(false, false);
        serve(null);
        server.enqueue(new MockResponse().setBody("function p() {}"));
        // httpGetJs returns the body and also stores it under the given name, and loadScript reads
        // plain text back with CRLF appended.
        assertEquals("function p() {}", bridge.httpGetJs(url("p.js"), "GET", "js/p.js"));
        assertEquals("function p() {}\r\n", bridge.loadScript("js/p.js"));
        String enc = InfoTecJni.iftEncParam64("9999", "function q() {}");
        server.enqueue(new MockResponse().setBody(enc));
        // Fetched with GET_DEC, the decrypted text is returned, and loadScript gives it back
        // without the CRLF.
        assertEquals("function q() {}", bridge.httpGetJs(url("q.js"), "GET_DEC", "q.js"));
        assertEquals("function q() {}", bridge.loadScript("q.js"));
        // The slash in the name becomes a dot in the file name under getFilesDir.
        bridge.saveScript("var x = 'a.js';", "s/x");
        assertTrue(new File(activity.getFilesDir(), "s.x").exists());
        // An unknown name loads as an empty string.
        assertEquals("", bridge.loadScript("none"));
    }

    @Test
    public void cryptoCalls() throws Exception {
        InfoTecBridge bridge = start(false, false);
        // decrypt uses the fixed key "9999"; decryptEx takes the key as an argument and also
        // URL-decodes, so %20 comes back as a space.
        assertEquals("abc", bridge.decrypt(InfoTecJni.iftEncParam64("9999", "abc")));
        assertEquals("a b", bridge.decryptEx(InfoTecJni.iftEncParam64("k1", "a%20b"), "k1"));
        // iftDecParam is expected to decrypt text made with the key passed to iftEncParam64 here.
        assertEquals("p=1", bridge.iftDecParam(InfoTecJni.iftEncParam64("4XhQby7gu4xzv6fvpoUynYZGgUb=", "p=1")));
        File dir = placeCert("valid", "web");
        // DER2PEM reads the DER certificate file and answers PEM text.
        assertTrue(bridge.cryptoGate("DER2PEM", new File(dir, "signCert.der").getPath(), "", "", "", "", "")
                .startsWith("-----BEGIN CERTIFICATE-----"));
        // X_ENC is expected to answer an empty string for these arguments.
        assertEquals("", bridge.cryptoGate("X_ENC", "", "", "", "한글", "data", ""));
    }

    @Test
    public void textCalls() throws Exception {
        InfoTecBridge bridge = start(false, false);
        // Each text call takes Base64 of encoded bytes; flag 0 is Base64.DEFAULT.
        assertEquals("한글", bridge.EucKR2UTF8(Base64.encodeToString("한글".getBytes("EUC-KR"), 0)));
        assertEquals("한글", bridge.toUTF8(Base64.encodeToString("한글".getBytes("UTF-8"), 0)));
        // toUTF8Unescape decodes EUC-KR and then URL-decodes, so %20 becomes a space.
        assertEquals("a b", bridge.toUTF8Unescape(Base64.encodeToString("a%20b".getBytes("EUC-KR"), 0)));
        String text = "a" + "압축".repeat(300); // characters that straddle the reads
        ByteArrayOutputStream gz = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(gz)) {
            out.write(text.getBytes());
        }
        // decompress must rebuild exactly the same text, so multi-byte characters split across
        // read boundaries have to be joined before decoding.
        assertEquals(text, InfoTecBridge.decompress(gz.toByteArray()));
    }

    @Test
    public void uiCalls() throws Exception {
        InfoTecBridge bridge = start(false, false);
        bridge.showToast("안내");
        assertEquals("안내", ShadowToast.getTextOfLatestToast());

        // withCallback is expected to load a javascript: URL calling InfoTechvCbHandler with a
        // fixed JSON once the looper idles; the arguments do not appear in it.
        bridge.withCallback("a", "b");
        idle();
        assertEquals("javascript: InfoTechvCbHandler('{\"name\":\"fName\",\"country\":\"india\"}')", shadowOf(webView).getLastLoadedUrl());

        // userAction "html" URL-decodes its second argument and shows the result in a WebView
        // inside a dialog.
        bridge.userAction("html", "%3Cb%3E%ED%99%95%EC%9D%B8%3C%2Fb%3E", "", "");
        Dialog dialog = awaitDialog(null);
        WebView html = views(dialog.getWindow().getDecorView(), WebView.class).get(0);
        assertEquals("<b>확인</b>", shadowOf(html).getLastLoadDataWithBaseURL().data);
    }

    @Test
    public void deviceCalls() throws Exception {
        InfoTecBridge bridge = start(false, false);
        // With no device ID set, getSystemInfo answers this fixed value.
        assertEquals("02:00:00:00:00:00", bridge.getSystemInfo(""));
        // checkHttps reports the server certificate's subject while the TLS server runs, and ERROR
        // once nothing is listening.
        assertTrue(withTlsServer(() -> bridge.checkHttps("127.0.0.1")).contains("CN=Test User"));
        assertEquals("ERROR", bridge.checkHttps("127.0.0.1"));
        // 0x0100007f holds the address low byte first: 0x7f, 0x00, 0x00, 0x01, so 127.0.0.1.
        assertEquals("127.0.0.1", InfoTecBridge.FormatIP(0x0100007f));
        assertEquals("", InfoTecBridge.getMACAddress("no-such-interface"));
        // An unknown interface gives an empty MAC, and getIPAddress is expected to be empty in
        // this environment.
        assertEquals("", InfoTecBridge.getIPAddress(activity));
        // getMobileIP may find no address and answer null; otherwise it must be a dotted IPv4
        // address that is not loopback.
        String ip = InfoTecBridge.getMobileIP();
        assertTrue(ip == null || ip.matches("\\d+\\.\\d+\\.\\d+\\.\\d+") && !ip.startsWith("127."));
    }

    @Test
    public void formPostGivesTheBodyOfA200() throws Exception {
        // Two tasks run one after the other against a 200 reply and a 500 reply; each is waited
        // for by sleeping and idling up to 300 times until its listener fills its slot.
        serve(null);
        server.enqueue(new MockResponse().setBody("form ok"));
        server.enqueue(new MockResponse().setResponseCode(500).setBody("error page"));
        HashMap<String, String> params = new HashMap<>();
        params.put("name", "홍길동");
        final String[] result = new String[2];
        for (int n = 0; n < 2; n++) {
            // n is copied into a final local so the lambda can capture it.
            final int i = n;
            InfoTecBridge.HttpPostTask task = new InfoTecBridge.HttpPostTask(params);
            task.setListener(r -> result[i] = r);
            task.execute(url("form"));
            for (int k = 0; k < 300 && result[i] == null; k++) {
                Thread.sleep(10);
                idle();
            }
        }
        assertEquals("form ok", result[0]);
        // A 500 reply gives an empty string rather than the error page body.
        assertEquals("", result[1]);
        // The first form body holds the value URL-encoded from its UTF-8 bytes.
        assertEquals("name=%ED%99%8D%EA%B8%B8%EB%8F%99", server.takeRequest().getBody().readUtf8());
    }
}
