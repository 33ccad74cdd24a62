/*
 * Static helpers for certificate handling: gzip round trips of strings, reading a whole file into
 * memory, hex encoding and decoding, mapping certificate authority identifiers and certificate
 * policy OIDs to Korean display labels, and counting whole days from today to an expiry date. The
 * methods keep no state and work independently, except that daysUntil builds on digitsOnly and
 * today. gzipCompress and gzipDecompress both use the platform default charset, so a string only
 * survives the round trip when both sides share that charset.
 */
package com.obvatra.IFTCrypto.util;

import android.annotation.SuppressLint;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Formatter;
import java.util.Locale;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class CryptoUtils {
  /**
   * The output buffer starts at the string's character count, which is only a first guess because
   * the buffer grows as needed.
   */
  public static byte[] gzipCompress(String output) throws IOException {
    ByteArrayOutputStream bos = new ByteArrayOutputStream(output.length());
    GZIPOutputStream gzip = new GZIPOutputStream(bos);
    gzip.write(output.getBytes());
    // Closing the gzip stream writes the remaining compressed data and the trailer, so it must
    // happen before toByteArray or the result would be truncated.
    gzip.close();
    byte[] compressed = bos.toByteArray();
    bos.close();
    return compressed;
  }

  public static String gzipDecompress(byte[] compressed) throws IOException {
    int bytes = compressed.length;
    ByteArrayInputStream bIn = new ByteArrayInputStream(compressed);
    // GZIPInputStream rejects a buffer size of zero, so an empty input array fails here with
    // IllegalArgumentException instead of producing an empty string.
    GZIPInputStream gzIn = new GZIPInputStream(bIn, bytes);

    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // Decompressed data is copied in chunks the size of the compressed input until read returns -1
    // at the end of the gzip data.
    byte[] buf = new byte[bytes];
    while (true) {
      int len = gzIn.read(buf);
      if (len == -1) {
        break;
      }

      out.write(buf, 0, len);
    }
    gzIn.close();
    bIn.close();
    return out.toString();
  }

  public static byte[] readFileBytes(String filePath) throws IOException {
    File file = new File(filePath);
    InputStream in = null;
    ByteArrayOutputStream output = null;

    in = new FileInputStream(file);
    output = new ByteArrayOutputStream();
    // The file is read in 5120-byte chunks until end of file, so the whole file ends up in memory.
    // A missing file fails earlier with FileNotFoundException from the FileInputStream
    // constructor.
    byte[] buffer = new byte[5 * 1024];
    int len = 0;
    while ((len = in.read(buffer)) != -1) {
      output.write(buffer, 0, len);
    }
    in.close();
    return output.toByteArray();
  }

  /**
   * Writes two lowercase hex digits per byte. Formatter prints a negative byte as its unsigned
   * value, so {0x0f, -1} becomes "0fff".
   */
  public static String toHex(byte[] bytes) {
    StringBuilder sb = new StringBuilder(bytes.length * 2);
    Formatter formatter = new Formatter(sb);
    for (byte b : bytes) {
      formatter.format("%02x", b);
    }
    formatter.close();
    return sb.toString();
  }

  public static byte[] fromHex(String hexStr) {
    if (hexStr == null) {
      return null;
    }

    // Length divided by two rounds down, so a trailing odd character is ignored.
    byte[] bytes = new byte[(hexStr.length() / 2)];
    for (int i = 0; i < bytes.length; i++) {
      // For example, "0aff" parses "0a" as 10 and "ff" as 255, which the cast turns into -1. A
      // pair that is not hex throws NumberFormatException.
      bytes[i] = (byte) Integer.parseInt(hexStr.substring(i * 2, (i * 2) + 2), 16);
    }
    return bytes;
  }

  /**
   * Matches known authority identifiers case-insensitively to Korean display names and returns any
   * other value unchanged. A null argument throws NullPointerException from compareToIgnoreCase.
   */
  public static String getCaName(String certCA) {
    String caNm = certCA;
    if ("yessign".compareToIgnoreCase(certCA) == 0) {
      caNm = "금융결제원";
    } else if ("kica".compareToIgnoreCase(certCA) == 0) {
      caNm = "한국정보인증";
    } else if ("signkorea".compareToIgnoreCase(certCA) == 0) {
      caNm = "코스콤(증권전산)";
    } else if ("crosscert".compareToIgnoreCase(certCA) == 0) {
      caNm = "한국전자인증";
    } else if ("tradesign".compareToIgnoreCase(certCA) == 0) {
      caNm = "한국무역정보통신";
    } else if ("ncasign".compareToIgnoreCase(certCA) == 0) {
      caNm = "한국전산원";
    }
    return caNm;
  }

  @SuppressLint("SimpleDateFormat")
  public static String today() {
    Date now = new Date();
    SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
    return formatter.format(now);
  }

  /**
   * Each comparison is an exact, case-sensitive match, and several OIDs share the same label. An
   * unknown OID gets a generic label, and a null argument throws NullPointerException.
   */
  public static String getPolicyName(String policyoid) {
    if ("1.2.410.200005.1.1.1".compareTo(policyoid) == 0) {
      return "범용(개인)";
    } else if ("1.2.410.200005.1.1.2".compareTo(policyoid) == 0) {
      return "은행/신용카드/보험(법인)";
    } else if ("1.2.410.200005.1.1.4".compareTo(policyoid) == 0) {
      return "은행/신용카드/보험(개인)";
    } else if ("1.2.410.200005.1.1.5".compareTo(policyoid) == 0) {
      return "범용(법인)";
    } else if ("1.2.410.200004.5.2.1.1".compareTo(policyoid) == 0) {
      return "1등급 법인";
    } else if ("1.2.410.200004.5.2.1.2".compareTo(policyoid) == 0) {
      return "1등급 개인";
    } else if ("1.2.410.200004.5.2.1.7.1".compareTo(policyoid) == 0) {
      return "은행/신용카드/보험용";
    } else if ("1.2.410.200004.5.1.1.5".compareTo(policyoid) == 0) {
      return "범용(개인)";
    } else if ("1.2.410.200004.5.1.1.7".compareTo(policyoid) == 0) {
      return "범용(법인)";
    } else if ("1.2.410.200004.5.1.1.9".compareTo(policyoid) == 0) {
      return "증권/보험(개인)";
    } else if ("1.2.410.200004.5.1.1.10".compareTo(policyoid) == 0) {
      return "증권/보험용(개인)";
    } else if ("1.2.410.200004.5.1.1.10.1".compareTo(policyoid) == 0) {
      return "은행/보험용(개인)";
    } else if ("1.2.410.200004.5.4.1.1".compareTo(policyoid) == 0) {
      return "범용(개인)";
    } else if ("1.2.410.200004.5.4.1.2".compareTo(policyoid) == 0) {
      return "범용(법인)";
    } else if ("1.2.410.200004.5.4.1.101".compareTo(policyoid) == 0) {
      return "은행/보험용";
    } else if ("1.2.410.200012.1.1.1".compareTo(policyoid) == 0) {
      return "범용(개인)";
    } else if ("1.2.410.200012.1.1.3".compareTo(policyoid) == 0) {
      return "범용(법인)";
    } else if ("1.2.410.200012.1.1.101".compareTo(policyoid) == 0) {
      return "은행/보험용";
    } else {
      return "인증서";
    }
  }

  public static String digitsOnly(String str) {
    if (str == null) {
      return "";
    }

    // Removes every non-digit character, so "12-34 5" becomes "12345".
    return str.replaceAll("[^\\d]", "");
  }

  public static long daysUntil(String expireDate) {
    // 1000*60*60*24 = 86,400,000 ms, which still fits in an int before it is widened to long.
    final long oneDay = 1000 * 60 * 60 * 24;
    long result = 0;

    String expire = digitsOnly(expireDate);
    // Fewer than eight digits yields 0, the same value as a parse failure or an expiry of today.
    if (expire.length() < 8) {
      return 0;
    }

    try {
      SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH);
      // Only the first eight digits are used, so any trailing time part is ignored.
      // SimpleDateFormat is lenient by default, so an out-of-range month or day rolls over instead
      // of failing.
      Date expired = formatter.parse(expire.substring(0, 8));
      // Parsing today's formatted string gives midnight, so both dates are compared at the same
      // time of day. An expiry three days ahead gives 259,200,000 / 86,400,000 = 3, and a past
      // expiry gives a negative count.
      Date now = formatter.parse(CryptoUtils.today());

      // result = expired - now / milisec in a day
      result = (expired.getTime() - now.getTime()) / (oneDay);
    } catch (ParseException e) {
      result = 0;
    }

    return result;
  }
}
