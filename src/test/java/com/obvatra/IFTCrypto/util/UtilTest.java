/*
 * Exercises the util classes against the TestBase fixtures. HttpSessionClient runs against a local
 * MockWebServer, and CertFinder against certificate files placed on Robolectric's external
 * storage. The hex, gzip and name helpers, the no-op cookie store and AutoSizeButton's fitting are
 * checked with fixed inputs. Each test creates what it needs, so tests do not depend on their
 * order.
 */
package com.obvatra.IFTCrypto.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Environment;
import android.text.Layout;
import android.text.StaticLayout;
import android.view.View;

import com.obvatra.IFTCrypto.AutoSizeButton;
import com.obvatra.IFTCrypto.CookieStore2;
import com.obvatra.IFTCrypto.TestBase;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import okhttp3.Cookie;
import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okio.Buffer;

import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

public class UtilTest extends TestBase {

    @Test
    public void sessionClientPostsAndGets() throws Exception {
        // A null dispatcher makes responses come from enqueue in order, so each takeRequest pairs
        // with the call just before it.
        serve(null);
        HttpSessionClient client = HttpSessionClient.newInstance(3000);
        client.setCookie("sid", "s1");
        // A 500 status still returns the body; postString does not fail on error codes.
        server.enqueue(new MockResponse().setResponseCode(500).setBody("error body"));
        // The body is encoded with the given charset. Header lines are split on CRLF and values
        // trimmed, and a header with an empty value is not sent. The cookie set earlier arrives as
        // "sid=s1;".
        assertEquals("error body", client.postString(url("p"), "한", "euc-kr", "X-A: 1\r\nX-B:"));
        RecordedRequest r = server.takeRequest();
        assertArrayEquals("한".getBytes("EUC-KR"), r.getBody().readByteArray());
        assertEquals("sid=s1;", r.getHeader("Cookie"));
        assertEquals("1", r.getHeader("X-A"));
        assertNull(r.getHeader("X-B"));

        // The response claims EUC-KR but carries UTF-8 bytes. The assertion shows postUtf8 decodes
        // as UTF-8 whatever the header says.
        server.enqueue(new MockResponse().setBody(new Buffer().write("한".getBytes("UTF-8"))).addHeader("Content-Type", "text/plain; charset=EUC-KR"));
        assertEquals("한", client.postUtf8(url("u"), "한", "", ""));
        assertArrayEquals("한".getBytes("UTF-8"), server.takeRequest().getBody().readByteArray());

        server.enqueue(new MockResponse().setBody("got"));
        // "@" also separates header lines. This GET sends no Cookie header, although a cookie was
        // set earlier on the same client.
        assertEquals("got", client.getString(url("g"), "", "", "X-A: 1@X-B: 2"));
        r = server.takeRequest();
        assertEquals("2", r.getHeader("X-B"));
        assertNull(r.getHeader("Cookie"));

        server.enqueue(new MockResponse().setBody("pb").addHeader("X-R", "v"));
        // Index 0 is the body. Index 1 holds the response headers as "name:value\r\n" lines, with
        // no space after the colon.
        String[] post = client.postWithHeaders(url("ph"), "한", "", "");
        assertEquals("pb", post[0]);
        assertArrayEquals("한".getBytes("UTF-8"), server.takeRequest().getBody().readByteArray());
        assertTrue(post[1].contains("X-R:v\r\n"));
        server.enqueue(new MockResponse().setBody(new Buffer().write("한".getBytes("EUC-KR"))).addHeader("X-R", "w"));
        // The body is decoded with the "euc-kr" argument, so EUC-KR bytes come back as the
        // original text.
        String[] get = client.getWithHeaders(url("gh"), "", "euc-kr", "");
        assertEquals("한", get[0]);
        assertTrue(get[1].contains("X-R:w\r\n"));

        // The last byte is nonzero, so a body cut short or padded at its end fails the comparison.
        byte[] bytes = new byte[5000];
        bytes[4999] = 7;
        server.enqueue(new MockResponse().setBody(new Buffer().write(bytes)));
        assertArrayEquals(bytes, client.postBytes(url("b"), "", "", "X-A: 1"));
        server.enqueue(new MockResponse().setBody(new Buffer().write(bytes)));
        assertArrayEquals(bytes, client.getBytes(url("b"), "", "", "X-A: 1"));
        // Both byte methods must throw IOException when the connection drops mid-body, never
        // return a partial array. Catching Exception lets any other exception type fail the
        // assertion instead of escaping the test.
        for (boolean posting : new boolean[] {true, false}) {
            server.enqueue(new MockResponse().setBody(new Buffer().write(bytes)).setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY));
            try {
                if (posting) client.postBytes(url("b"), "", "", "X-A: 1");
                else client.getBytes(url("b"), "", "", "X-A: 1");
                fail("a cut body came back whole");
            } catch (Exception e) {
                assertTrue(e instanceof IOException);
            }
        }

        server.enqueue(new MockResponse().setBody("fast"));
        assertEquals("fast", client.postAsync(url("a"), "", "", "X-A: 1"));
        server.enqueue(new MockResponse().setBody("slow").setHeadersDelay(2, TimeUnit.SECONDS));
        // With headers held back for 2 seconds, postAsync gives up and returns an empty string
        // instead of waiting for the body.
        assertEquals("", client.postAsync(url("a"), "", "", "X-A: 1"));

        // getInstance with the same argument returns one shared object.
        assertSame(HttpSessionClient.getInstance(5000), HttpSessionClient.getInstance(5000));
    }

    @Test
    public void sharedClientIsOneThreadSafeClient() {
        assertSame(SharedHttpClient.getClient(), SharedHttpClient.getClient());
        assertTrue(SharedHttpClient.getClient().getConnectionManager() instanceof ThreadSafeClientConnManager);
    }

    @Test
    public void certFinderScansTheStorageRoot() throws Exception {
        File dir = placeCert("valid", "found");
        new File(Environment.getExternalStorageDirectory(), "NPKI/KICA").createNewFile(); // a vendor entry that can't be listed
        File half = new File(Environment.getExternalStorageDirectory(), "NPKI/yessign/User/half");
        half.mkdirs();
        Files.copy(new File(dir, "signCert.der").toPath(), new File(half, "signCert.der").toPath());

        CertFinder finder = new CertFinder();
        ArrayList<CertInfo> certs = finder.getCertInfos();
        // Exactly one entry is expected. The folder holding a certificate but no key is left out,
        // and a plain file where a vendor folder should be is tolerated.
        assertEquals(1, certs.size());
        CertInfo ci = certs.get(0);
        assertEquals(0, ci.index);
        assertEquals(new File(dir, "signPri.key").getAbsolutePath(), ci.keyPath);
        assertEquals("yessign", ci.issuerName);
        assertEquals("1.2.410.200005.1.1.1", ci.policy);
        // notAfter is formatted with dots between year, month and day.
        assertEquals("2045.12.31", ci.notAfter);
        assertTrue(ci.subjectDN.contains("CN=Test User"));
        assertTrue(ci.toDescription().contains("\t\"oid\"=\"1.2.410.200005.1.1.1\""));
        // A null filter returns every certificate found.
        assertEquals(1, finder.getCertInfosWith(null).size());

        // reset empties the static found list, which would otherwise keep earlier results.
        finder.reset();
        assertEquals(0, CertFinder.found.size());
        // A missing file and a file that is not a certificate both give null. A certificate with
        // no key beside it still gives an entry, but with a null keyPath.
        assertNull(finder.readCertInfo("yessign", null, new File(half, "none.der")));
        assertNull(finder.readCertInfo("yessign", null, new File(dir, "signPri.key")));
        assertNull(finder.readCertInfo("yessign", null, new File(dir, "signCert.der")).keyPath);

        assertEquals(Environment.getExternalStorageDirectory(), CertFinder.getStorageRoot());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        // When storage is not mounted, the root falls back to the system root directory; setUpApp
        // mounts it again for the next test.
        assertEquals(Environment.getRootDirectory(), CertFinder.getStorageRoot());
    }

    @Test
    public void cryptoUtils() throws Exception {
        String text = "a" + "압축 text".repeat(300); // characters that straddle the reads
        assertEquals(text, CryptoUtils.gzipDecompress(CryptoUtils.gzipCompress(text)));
        File f = File.createTempFile("bytes", ".bin");
        byte[] data = new byte[6000];
        data[5999] = 9;
        Files.write(f.toPath(), data);
        assertArrayEquals(data, CryptoUtils.readFileBytes(f.getPath()));
        // Two lowercase digits per byte; -1 becomes "ff".
        assertEquals("0fff", CryptoUtils.toHex(new byte[] {0x0f, -1}));
        // Case is ignored, and the unpaired last digit of an odd-length string is dropped: "aBc"
        // gives the single byte 0xab.
        assertArrayEquals(new byte[] {(byte) 0xab}, CryptoUtils.fromHex("aBc"));
        assertEquals("금융결제원", CryptoUtils.getCaName("YESSIGN"));
        // An unknown CA name comes back unchanged, and an unknown policy OID gets a generic label.
        assertEquals("other", CryptoUtils.getCaName("other"));
        assertEquals("증권/보험용(개인)", CryptoUtils.getPolicyName("1.2.410.200004.5.1.1.10"));
        assertEquals("인증서", CryptoUtils.getPolicyName("1.2.3"));
        assertEquals("12", CryptoUtils.digitsOnly("a1-b2"));
        assertEquals("", CryptoUtils.digitsOnly(null));
        assertTrue(CryptoUtils.today().matches("\\d{8}"));
        assertEquals(0, CryptoUtils.daysUntil(CryptoUtils.today()));
        // A date exactly one year earlier is about -365 days, or -366 across a leap day. Integer
        // division by 365 gives -1 for either.
        assertEquals(-1, CryptoUtils.daysUntil(Integer.parseInt(CryptoUtils.today().substring(0, 4)) - 1 + CryptoUtils.today().substring(4)) / 365);
        // A string not in the eight-digit form gives 0 rather than throwing.
        assertEquals(0, CryptoUtils.daysUntil("2020-01"));
    }

    @Test
    public void hexCodec() throws Exception {
        assertEquals("3cff", new String(Hex2.encode(new byte[] {0x3c, -1})));
        // Whitespace is skipped anywhere, even between the two digits of one byte, as in "f f".
        assertArrayEquals(new byte[] {0x3c, -1}, Hex2.decode(" 3C\n f f \r\n"));
        assertArrayEquals(new byte[] {0x3c}, Hex2.decode("3c\t".getBytes()));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Offset 1 and length 2 encode bytes 2 and 3; the return value counts the characters
        // written, so 4.
        assertEquals(4, Hex2.encode(new byte[] {1, 2, 3}, 1, 2, out));
        assertEquals("0203", out.toString());
        out.reset();
        // Decoding into a stream returns the number of bytes written, here 2.
        assertEquals(2, Hex2.decode("0a 0B", out));
        assertArrayEquals(new byte[] {10, 11}, out.toByteArray());
    }

    @Test
    public void noCookieStoreKeepsNothing() {
        HttpUrl url = HttpUrl.parse("http://127.0.0.1/");
        // NONE discards saved cookies, so nothing is loaded back for the same URL.
        CookieStore2.NONE.saveFromResponse(url, Collections.singletonList(Cookie.parse(url, "a=1")));
        assertTrue(CookieStore2.NONE.loadForRequest(url).isEmpty());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void autoSizeButtonShrinksTextToOneLine() {
        AutoSizeButton button = new AutoSizeButton(activity);
        button.setTextSize(40);
        float asked = button.getTextSize();
        button.setText("확인 버튼의 아주 긴 글자");
        button.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        button.layout(0, 0, 300, 100);
        float fitted = button.getTextSize();
        // After layout, the size is below the one set by setTextSize, and the text fits on one
        // line.
        assertTrue(fitted < asked);
        assertEquals(1, shownLines(button));
        button.layout(0, 0, 300, 101);
        // A 1-pixel change in height leaves the fitted size unchanged.
        assertEquals(fitted, button.getTextSize(), 0);
        button.setText("확인");
        // Short text gets back the originally requested size, so the button keeps the asked size
        // apart from the fitted one.
        assertEquals(asked, button.getTextSize(), 0);
        button.setAllCaps(true);
        // With all caps, fitting has to measure the transformed text; uppercase letters are wider
        // and would otherwise wrap.
        button.setText("ttttttttttttttt");
        assertEquals(1, shownLines(button));
    }

    /** Lines of the text as the button shows it (transformed, such as all caps). */
    private static int shownLines(AutoSizeButton b) {
        // The same 300-pixel width the button was laid out with, minus its padding.
        int width = 300 - b.getPaddingLeft() - b.getPaddingRight();
        CharSequence shown = b.getTransformationMethod() == null ? b.getText() : b.getTransformationMethod().getTransformation(b.getText(), b);
        // The line count of a layout built with the button's paint and the fitted size, not of
        // what the button itself drew.
        return new StaticLayout(shown, b.getPaint(), width, Layout.Alignment.ALIGN_CENTER, 0, 0, true).getLineCount();
    }
}
