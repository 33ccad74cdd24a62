// Stand-in for the vendor's native core engine (libiftCoreEngine), which can't be had here.
// A Robolectric shadow of InfoTecJni's native methods, compiled with the tests. Its cipher is its
// own (AES under a key derived from the caller's key argument), not the maker's, so the first
// commit's encrypted strings stay undecoded. Scripts run in Mozilla Rhino.
package enginestub;

import com.obvatra.IFTCrypto.InfoTecJni;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.x509.CertificatePolicies;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8DecryptorProviderBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;
import org.json.JSONObject;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(InfoTecJni.class)
public class ShadowInfoTecJni {
    private static final String MAGIC = "IFT1:";
    private static final BouncyCastleProvider BC = new BouncyCastleProvider();

    // ---- cipher: AES-128-CBC, key = SHA-256(key argument)[0..16], Base64(iv + data) out ----

    private static SecretKeySpec keyOf(String key) throws Exception {
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(hash, 0, 16, "AES");
    }

    static String encrypt(String key, byte[] plain) {
        try {
            byte[] iv = new byte[16];
            new SecureRandom().nextBytes(iv);
            Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
            c.init(Cipher.ENCRYPT_MODE, keyOf(key), new IvParameterSpec(iv));
            byte[] body = c.doFinal(concat(MAGIC.getBytes(StandardCharsets.UTF_8), plain));
            return Base64.getEncoder().encodeToString(concat(iv, body));
        } catch (Exception e) {
            return "";
        }
    }

    /** The plain bytes, or null when data is not this cipher's text under key. */
    static byte[] decrypt(String key, String data) {
        try {
            byte[] all = Base64.getMimeDecoder().decode(data.trim());
            Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
            c.init(Cipher.DECRYPT_MODE, keyOf(key), new IvParameterSpec(all, 0, 16));
            byte[] plain = c.doFinal(all, 16, all.length - 16);
            String head = new String(plain, 0, Math.min(MAGIC.length(), plain.length), StandardCharsets.UTF_8);
            if (!MAGIC.equals(head)) return null;
            byte[] out = new byte[plain.length - MAGIC.length()];
            System.arraycopy(plain, MAGIC.length(), out, 0, out.length);
            return out;
        } catch (Exception e) {
            return null;
        }
    }

    private static String decryptText(String key, String data) {
        byte[] plain = decrypt(key, data);
        return plain == null ? "" : new String(plain, StandardCharsets.UTF_8);
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] out = new byte[a.length + b.length];
        System.arraycopy(a, 0, out, 0, a.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    @Implementation
    protected String iftEncParam(String key, String data) {
        return encrypt(key, data.getBytes(StandardCharsets.UTF_8));
    }

    @Implementation
    protected static String iftEncParam64(String key, String data) {
        return encrypt(key, data.getBytes(StandardCharsets.UTF_8));
    }

    @Implementation
    protected String iftDecParam(String key, String data, String outtype) {
        return decryptText(key, data);
    }

    @Implementation
    protected static String iftDecrypt(String servicecode, String data, String typeCode) {
        return decryptText(servicecode, data);
    }

    @Implementation
    protected String iftDecryptEx(String key, String data, String meta) {
        byte[] plain = decrypt(key, data);
        return plain == null ? "" : Base64.getEncoder().encodeToString(plain);
    }

    @Implementation
    protected static String iftDecryptExt(String servicecode, String data, String typeCode) {
        String sep = String.valueOf((char) 0xCA);
        StringBuilder out = new StringBuilder();
        String[] parts = data.split(sep, -1);
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) out.append(sep);
            out.append(decryptText(servicecode, parts[i]));
        }
        return out.toString();
    }

    @Implementation
    protected static String xml2json(String data) {
        JSONObject json = new JSONObject();
        Matcher m = Pattern.compile("<(\\w+)>(.*?)</\\1>", Pattern.DOTALL).matcher(data);
        try {
            while (m.find()) json.put(m.group(1), m.group(2));
        } catch (Exception e) {
            return "{}";
        }
        return json.toString();
    }

    // ---- certificates: CERT_INFO, DER2PEM, KEY2PEM, VID, CMS_SIGN ----

    private static X509Certificate readCert(String path) throws Exception {
        byte[] der = Files.readAllBytes(new File(path).toPath());
        return (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new java.io.ByteArrayInputStream(der));
    }

    /** The private key of keyPath opened with pwd, or null when the password or the key is wrong. */
    private static PrivateKey openKey(String keyPath, String pwd) {
        try {
            PKCS8EncryptedPrivateKeyInfo info = new PKCS8EncryptedPrivateKeyInfo(Files.readAllBytes(new File(keyPath).toPath()));
            return new JcaPEMKeyConverter().setProvider(BC).getPrivateKey(info.decryptPrivateKeyInfo(
                    new JceOpenSSLPKCS8DecryptorProviderBuilder().setProvider(BC).build(pwd.toCharArray())));
        } catch (Exception e) {
            return null;
        }
    }

    private static boolean belongs(PrivateKey key, X509Certificate cert) throws Exception {
        byte[] probe = "IFT".getBytes(StandardCharsets.UTF_8);
        Signature s = Signature.getInstance("SHA256withRSA", BC);
        s.initSign(key);
        s.update(probe);
        byte[] sig = s.sign();
        s.initVerify(cert.getPublicKey());
        s.update(probe);
        return s.verify(sig);
    }

    private static String pem(String type, byte[] der) {
        return "-----BEGIN " + type + "-----\n"
                + Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(der)
                + "\n-----END " + type + "-----\n";
    }

    @Implementation
    protected String cryptoGate(String cmd, String certPath, String keyPath, String pwd, String data, String format, String option) {
        try {
            if ("CERT_INFO".equals(cmd)) {
                X509Certificate cert = readCert(certPath);
                SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss");
                String policy = "";
                byte[] ext = cert.getExtensionValue(Extension.certificatePolicies.getId());
                if (ext != null) {
                    CertificatePolicies policies = CertificatePolicies.fromExtensions(
                            new JcaX509CertificateHolder(cert).getExtensions());
                    policy = policies.getPolicyInformation()[0].getPolicyIdentifier().getId();
                }
                return "DATE1: " + f.format(cert.getNotBefore()) + "\nDATE2: " + f.format(cert.getNotAfter())
                        + "\nPolicy: " + policy + "\nSERIAL: " + cert.getSerialNumber().toString(16) + "\n";
            } else if ("DER2PEM".equals(cmd)) {
                return pem("CERTIFICATE", readCert(certPath).getEncoded());
            } else if ("KEY2PEM".equals(cmd)) {
                return pem("ENCRYPTED PRIVATE KEY", Files.readAllBytes(new File(keyPath).toPath()));
            } else if ("VID".equals(cmd)) {
                PrivateKey key = openKey(keyPath, pwd);
                if (key == null || !belongs(key, readCert(certPath))) return "";
                StringBuilder hex = new StringBuilder();
                for (byte b : MessageDigest.getInstance("SHA-256").digest(key.getEncoded())) hex.append(String.format("%02X", b));
                return hex.toString();
            } else if ("CMS_SIGN".equals(cmd)) {
                PrivateKey key = openKey(keyPath, pwd);
                if (key == null) return "";
                X509Certificate cert = readCert(certPath);
                CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
                gen.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(
                        new JcaDigestCalculatorProviderBuilder().setProvider(BC).build())
                        .build(new JcaContentSignerBuilder("SHA256withRSA").setProvider(BC).build(key), cert));
                gen.addCertificates(new JcaCertStore(Collections.singletonList(cert)));
                byte[] signed = gen.generate(new CMSProcessableByteArray(data.getBytes(StandardCharsets.UTF_8)), true).getEncoded();
                return Base64.getEncoder().encodeToString(signed);
            }
        } catch (Exception e) {
            return "";
        }
        return "";
    }

    // ---- scripts ----

    @Implementation
    protected static String startEngine(String json, String script, String envScript, String jquery) {
        Context cx = Context.enter();
        try {
            cx.setOptimizationLevel(-1);
            Scriptable scope = cx.initStandardObjects();
            cx.evaluateString(scope, envScript, "env.js", 1, null);
            cx.evaluateString(scope, jquery, "jquery.js", 1, null);
            cx.evaluateString(scope, script, "index.js", 1, null);
            Function start = (Function) scope.get("startEngine", scope);
            return Context.toString(start.call(cx, scope, scope, new Object[] {json}));
        } catch (Exception e) {
            return "";
        } finally {
            Context.exit();
        }
    }
}
