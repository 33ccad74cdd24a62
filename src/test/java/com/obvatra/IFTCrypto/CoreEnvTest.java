/*
 * Exercises iftCoreEnV2, the entry point an app calls. It covers engine runs against a local
 * ScriptHost, certificate lookup by name, the on-device script cache and version check, and
 * parameter encryption. It also covers certificate listing, checking and CMS signing, keypad
 * password decryption, and small helpers. Engine answers are JSON text carrying errYn, and on
 * failure they carry an ENGINE- code that the tests match with contains.
 */
package com.obvatra.IFTCrypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Base64;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.mockwebserver.MockResponse;

import org.apache.commons.codec.binary.Hex;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;

public class CoreEnvTest extends TestBase {
    /**
     * The password the valid and expired test keys are expected to open with.
     */
    private static final String PWD = "pass1234!";

    private iftCoreEnV2 env() {
        return new iftCoreEnV2(activity, listener);
    }

    private JSONObject job(String extra) throws Exception {
        // url("") is the server root, and extra is spliced in before the closing brace, so a
        // non-empty extra must start with a comma.
        return new JSONObject("{\"orgCd\":\"bank\",\"userId\":\"kim\",\"iftUrl\":\"" + url("") + "\"" + extra + "}");
    }

    @Test
    public void setUpMakesClientsThatSendRequests() throws Exception {
        serve(null).enqueue(new MockResponse().setBody("pong"));
        iftCoreEnV2 env = new iftCoreEnV2(activity);
        // After the one-argument constructor, setContext is expected to leave
        // InfoTecJni.httpRequest ready to send.
        env.setContext(activity, listener);
        assertEquals("pong", InfoTecJni.httpRequest(url("ping"), "GET", "", "", "", ""));
        assertEquals("/ping", server.takeRequest().getPath());
    }

    @Test
    public void startEngineRunsTheOrganisationScript() throws Exception {
        ScriptHost host = new ScriptHost();
        serve(host);
        iftCoreEnV2 env = env();
        // The first run fetches pbk.index.js once, and a balance of 1000:kim shows the script
        // received the job's userId.
        JSONObject answer = new JSONObject(env.startEngine(job("").toString()));
        assertEquals("N", answer.getString("errYn"));
        assertEquals("kim", answer.getString("userId"));
        assertEquals("1000:kim", answer.getString("balance"));
        assertEquals(1, host.count("/v3/pbk.index.js"));

        // Same job as <root> XML; the .ift version is unchanged, so the cached script runs.
        String xml = "<root><orgCd>bank</orgCd><userId>lee</userId><iftUrl>" + url("") + "</iftUrl></root>";
        // The .ift version file is fetched on every run while the script is not, which is why the
        // counts are 1 and 2.
        assertEquals("1000:lee", new JSONObject(env.startEngine(xml)).getString("balance"));
        assertEquals(1, host.count("/v3/pbk.index.js"));
        assertEquals(2, host.count("/v3/pbk.index.js.ift"));
    }

    @Test
    public void startEngineReadsDevHostAndReportsFailures() throws Exception {
        ScriptHost host = new ScriptHost();
        serve(host);
        iftCoreEnV2 env = env();
        // delScript removes the cached env.js so that this run has to fetch it from the host
        // again.
        env.delScript("env.js");
        // devMode T makes the script come from the /dev/ path instead of /v3/.
        assertEquals("N", new JSONObject(env.startEngine(job(",\"devMode\":\"T\"").toString())).getString("errYn"));
        assertEquals(1, host.count("/dev/pbk.index.js"));

        env.delScript("env.js");
        // With env.js deleted locally and missing on the host, the run answers ENGINE-020.
        host.missing.add("env.js");
        assertTrue(env.startEngine(job("").toString()).contains("ENGINE-020"));
        host.missing.clear();

        // A script that fails in the engine gives an empty answer.
        host.extra.put("pcd.index.js", "function startEngine(j) { throw 'x'; }");
        // Switching orgCd to card is expected to load pcd.index.js, and its throw gives
        // ENGINE-001.
        assertTrue(env.startEngine(job("").put("orgCd", "card").toString()).contains("ENGINE-001"));

        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Both Wi-Fi and mobile are marked disconnected, after which the run answers ENGINE-N01.
        for (int type : new int[] {ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE}) {
            shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                    type, 0, true, NetworkInfo.State.DISCONNECTED));
        }
        assertTrue(env.startEngine(job("").toString()).contains("ENGINE-N01"));
    }

    @Test
    public void startEngineFindsTheCertificateByName() throws Exception {
        File dir = placeCert("valid", "cn=Test User");
        serve(new ScriptHost());
        iftCoreEnV2 env = env();
        // certNm is Base64 of a lower-case name and still matches the certificate under the cn=
        // folder, so the match ignores case.
        String certNm = Base64.encodeToString("test user".getBytes(), Base64.NO_WRAP);
        JSONObject answer = new JSONObject(env.startEngine(job(",\"certNm\":\"" + certNm + "\"").toString()));
        assertEquals(new File(dir, "signCert.der").getAbsolutePath(), answer.getString("signCert"));

        String other = Base64.encodeToString("nobody".getBytes(), Base64.NO_WRAP);
        // A name that matches no certificate gives ENGINE-205.
        assertTrue(env.startEngine(job(",\"certNm\":\"" + other + "\"").toString()).contains("ENGINE-205"));
        // "Q" is a single character, which cannot be valid Base64, and gives ENGINE-204.
        assertTrue(env.startEngine(job(",\"certNm\":\"Q\"").toString()).contains("ENGINE-204"));
        String gone = "/NPKI/yessign/User/x/";
        // An explicit signCert path that does not exist gives ENGINE-201, and a missing signPri
        // gives ENGINE-202.
        assertTrue(env.startEngine(job(",\"signCert\":\"" + gone + "signCert.der\",\"signPri\":\"k\"").toString()).contains("ENGINE-201"));
        assertTrue(env.startEngine(job(",\"signCert\":\"c\",\"signPri\":\"" + gone + "signPri.key\"").toString()).contains("ENGINE-202"));
    }

    @Test
    public void scriptCacheStoresLoadsAndDeletes() {
        iftCoreEnV2 env = env();
        // The slash in the name becomes a dot in the stored file name.
        env.saveScript("function a() {}", "js/a.js");
        assertTrue(new File(activity.getFilesDir(), "js.a.js").exists());
        // Plain text is read back with CRLF appended.
        assertEquals("function a() {}\r\n", env.loadScript("js/a.js"));
        // Text encrypted with key "9999" is decrypted on load and returned without CRLF.
        env.saveScript(InfoTecJni.iftEncParam64("9999", "secret setting"), "conf");
        assertEquals("secret setting", env.loadScript("conf"));
        // loadVerScript returns the stored line without its trailing newline.
        env.saveScript("var iftVer=\"2\";\n", "a.ift");
        assertEquals("var iftVer=\"2\";", env.loadVerScript("a.ift"));
        // After delScript, the same name loads as an empty string.
        env.delScript("js/a.js");
        assertEquals("", env.loadVerScript("js/a.js"));
    }

    @Test
    public void checkScriptComparesAndStoresTheVersion() throws Exception {
        serve(null);
        iftCoreEnV2 env = env();
        // The first check has no stored version, so it answers false and stores the fetched line
        // as pbk.index.js.ift; the next check sees the same version and answers true.
        server.enqueue(new MockResponse().setBody("var iftVer=\"3\";"));
        assertFalse(env.checkScript(url(""), "pbk.index.js"));
        assertEquals("var iftVer=\"3\";", env.loadVerScript("pbk.index.js.ift"));
        server.enqueue(new MockResponse().setBody("var iftVer=\"3\";"));
        assertTrue(env.checkScript(url(""), "pbk.index.js"));
    }

    @Test
    public void parametersRoundTrip() {
        iftCoreEnV2 env = env();
        // The encrypted form must not contain the plain text and must decrypt back exactly, Korean
        // included.
        String enc = env.iftEncPrarm("a=1&b=한글");
        assertFalse(enc.contains("a=1"));
        assertEquals("a=1&b=한글", env.iftDecPrarm(enc));
        // Parts are joined by the char 0xCA; each part is decrypted with the given key and the
        // parts are rejoined with the same separator.
        char sep = (char) 0xCA;
        String both = InfoTecJni.iftEncParam64("7777", "one") + sep + InfoTecJni.iftEncParam64("7777", "two");
        assertEquals("one" + sep + "two", env.iftDecryptExt("7777", both));
    }

    @Test
    public void certificateListCheckPasswordAndSign() throws Exception {
        File dir = placeCert("valid", "cn=valid");
        String cert = new File(dir, "signCert.der").getPath(), key = new File(dir, "signPri.key").getPath();
        iftCoreEnV2 env = env();

        // The first listed entry is expected to carry the issuer and policy names in Korean and
        // the key file path.
        JSONObject listed = new JSONArray(env.getCertList()).getJSONObject(0);
        assertEquals("금융결제원", listed.getString("issuerKName"));
        assertEquals("범용(개인)", listed.getString("oidName"));
        assertEquals(key, listed.getString("keyPath"));

        // checkCert codes: 012 for a wrong password, 010 for a missing certificate, 011 for a
        // missing key, and 013 for an expired certificate.
        assertTrue(env.checkCert(cert, key, PWD).contains("\"errYn\":\"N\""));
        assertTrue(env.checkCert(cert, key, "wrong").contains("ENGINE-012"));
        assertTrue(env.checkCert(cert + ".none", key, PWD).contains("ENGINE-010"));
        assertTrue(env.checkCert(cert, key + ".none", PWD).contains("ENGINE-011"));
        File old = placeCert("expired", "cn=old");
        assertTrue(env.checkCert(new File(old, "signCert.der").getPath(), new File(old, "signPri.key").getPath(), PWD).contains("ENGINE-013"));

        assertTrue(env.checkPassword(cert, key, PWD));
        assertFalse(env.checkPassword(cert, key, "wrong"));

        // The CMS result is Base64; it must embed the signed content and verify against the
        // certificate read from the DER file.
        CMSSignedData signed = new CMSSignedData(Base64.decode(env.CMS_SIGN(cert, key, PWD, "data to sign", "", ""), Base64.DEFAULT));
        assertEquals("data to sign", new String((byte[]) signed.getSignedContent().getContent()));
        SignerInformation signer = signed.getSignerInfos().getSigners().iterator().next();
        X509CertificateHolder holder = new X509CertificateHolder(Files.readAllBytes(new File(cert).toPath()));
        assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(holder)));
        // A wrong password gives an empty signature.
        assertEquals("", env.CMS_SIGN(cert, key, "wrong", "data to sign", "", ""));
    }

    @Test
    public void keypadPasswordIsDecrypted() throws Exception {
        // The test derives the key with CryptoUtil and encrypts with plain "AES", which in the JDK
        // means ECB with PKCS5 padding, then hex-encodes; nFilterPassword must undo exactly that.
        String tokenA = "0123456789abcdef", tokenB = "seedtoken";
        CryptoUtil util = CryptoUtil.getInstance();
        // The key is 32 hex characters, used as 32 ASCII bytes, which makes it an AES-256 key.
        String key = util.buildKey(tokenB, new String(util.firstKeyPart(tokenA)), new String(util.secondKeyPart(tokenA)));
        Cipher aes = Cipher.getInstance("AES");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(), "AES"));
        String hex = Hex.encodeHexString(aes.doFinal("112233".getBytes()));

        iftCoreEnV2 env = env();
        assertEquals("112233", env.nFilterPassword(hex, tokenA, tokenB));
        // With a different token the derived key differs, and the hex input comes back unchanged.
        assertEquals(hex, env.nFilterPassword(hex, "other-token", tokenB));
    }

    @Test
    public void helpers() throws Exception {
        iftCoreEnV2 env = env();
        File f = new File(activity.getFilesDir(), "f.bin");
        Files.write(f.toPath(), new byte[] {1, 2, 3});
        // trim strips any line break the encoder adds; the bytes 1, 2, 3 encode as AQID.
        assertEquals("AQID", env.fileToBase64(f.getPath()).trim());
        // A missing file gives its path back unchanged.
        assertEquals("/none", env.fileToBase64("/none"));

        // Only upper-case letters and digits are expected.
        assertTrue(iftCoreEnV2.randomAlphaNumeric(12).matches("[A-Z0-9]{12}"));
        assertTrue(env.getDateTime().matches("\\d{17}"));
        SimpleDateFormat f2 = new SimpleDateFormat("yyyyMMddHHmm");
        // 09:30 to 11:00 is 90 minutes, and a null start gives 0.
        assertEquals(90, iftCoreEnV2.minutesDiff(f2.parse("202601010930"), f2.parse("202601011100")));
        assertEquals(0, iftCoreEnV2.minutesDiff(null, new Date()));
        // inizEngine with empty JSON answers errYn N.
        assertTrue(env.inizEngine("{}").contains("\"errYn\":\"N\""));
    }
}
