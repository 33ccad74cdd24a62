/*
 * Splits a token at length/2, so an odd length gives the extra character to the second half, e.g.
 * "0123456789abcdef" gives "01234567" and "89abcdef". It then hashes first + seed + second as
 * UTF-8 with SHA-256 and keeps the first 32 of the 64 hex digits. Any exception gives an empty
 * string in place of a key.
 */
package com.obvatra.IFTCrypto;

import java.security.MessageDigest;

import org.apache.commons.codec.binary.Hex;

// 보안키패드 토큰으로 AES 키를 만든다: 토큰의 앞/뒤 절반과 seed 를 SHA-256 으로 묶은 32자 16진 문자열
public class CryptoUtil {
    private static final CryptoUtil instance = new CryptoUtil();

    public static CryptoUtil getInstance() {
        return instance;
    }

    public byte[] firstKeyPart(String token) {
        // getBytes() without a charset uses the platform default, while buildKey encodes its
        // joined input as UTF-8.
        return token.substring(0, token.length() / 2).getBytes();
    }

    public byte[] secondKeyPart(String token) {
        return token.substring(token.length() / 2).getBytes();
    }

    public String buildKey(String seed, String first, String second) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            return new String(Hex.encodeHex(md.digest((first + seed + second).getBytes("UTF-8")))).substring(0, 32);
        } catch (Exception e) {
            return "";
        }
    }
}
