/*
 * Connects a native engine, loaded from the "iftCoreEngine" library, to Android services. The
 * helpers cover HTTP requests, a blocking input dialog, script caching in app-private files,
 * logging, and string and byte conversions. Call init first: it stores the Context and listener in
 * static fields and builds three HTTP clients, two of which share one persistent cookie jar.
 * httpRequest routes by URL substring or header to httpRequestV1 or httpRequestNoSSL, otherwise by
 * method name. All request paths report failure as "OPEN_URL_ERROR:" plus a message instead of
 * throwing. The GET_DEC branches pair a ".ift" marker fetch with getScript and storeScript, so a
 * script is downloaded again only when the cached copy lacks the current marker.
 */
package com.obvatra.IFTCrypto;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.StrictMode;
import android.telephony.TelephonyManager;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.franmontiel.persistentcookiejar.ClearableCookieJar;
import com.franmontiel.persistentcookiejar.PersistentCookieJar;
import com.franmontiel.persistentcookiejar.cache.SetCookieCache;
import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor;
import com.obvatra.IFTCrypto.util.HttpSessionClient;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.net.SocketFactory;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.security.cert.X509Certificate;

import okhttp3.Cookie;

import org.apache.commons.codec.binary.Hex;

/**
 * All state is static, so every instance shares one context, listener, client set and script map,
 * and calling init on any instance replaces them for all.
 */
public class InfoTecJni {
    /**
     * Null until init runs; while it is null, onProgress does nothing, storeScript does nothing,
     * getScript returns "", and getSystemInfo falls back to its fixed string.
     */
    static Context mContext = null;
    /**
     * Receives progress text from onProgress, always with 0 as the first argument.
     */
    static InfoTecCoreCompelete mListener = null;
    /**
     * Built with the argument 5000 and used by httpRequestV1; SET_COOKIE on that path goes through
     * its own setCookie, not through cookieJar.
     */
    static HttpSessionClient client_v1 = null;
    /**
     * Default client, used by httpRequest's fall-through branches, InputBox's image fetch and
     * httpGetJs, and also by httpRequestV1 for its ".ift" marker fetch.
     */
    static NetworkUtils client = null;
    /**
     * Gets the same cookieJar object as client, so a cookie added by either SET_COOKIE branch goes
     * into the one jar that both clients were given.
     */
    static NetworkUtils clientNoSSL = null;
    public static int MAX_CONNECT_COUNT = 40;
    public static String[] scriptArray = new String[999];
    /**
     * In-memory map written by SaveScript and writeToLog and read by LoadScript; because both
     * writers use the same map, a writeToLog name equal to a script class replaces that script.
     */
    static HashMap<String, String> mapScript = new HashMap<String, String>();

    /**
     * Persisted through SharedPreferences, so cookies outlive the process; the SET_COOKIE branches
     * cast it to PersistentCookieJar to call addCookies.
     */
    private static ClearableCookieJar cookieJar;  //쿠키 저장용

    /**
     * Must run before any request method, because the clients are null until here; a request made
     * earlier hits a NullPointerException and returns "OPEN_URL_ERROR:null". Calling init again
     * builds a new jar and new clients.
     */
    public void init(Context con, InfoTecCoreCompelete listener){
        try {
            // permitAll lets network calls run on the calling thread, including the main thread,
            // where Android would otherwise throw NetworkOnMainThreadException; the policy applies
            // only to the thread that calls init.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();

            StrictMode.setThreadPolicy(policy);
            mContext = con;
            mListener = listener;

            // The persistor reads and writes cookies through SharedPreferences of the given
            // context, so cookies stored in an earlier run are loaded here.
            cookieJar = new PersistentCookieJar(new SetCookieCache(), new SharedPrefsCookiePersistor(con));

            client = NetworkUtils.create(cookieJar);
            clientNoSSL = NetworkUtils.getInstance(cookieJar, true);
            client_v1 = HttpSessionClient.getInstance(5000);

        }
        catch(Exception ex){
            // A failure is only printed, and any field assigned before the exception keeps its new
            // value while the rest keep their old ones.
            System.out.print(ex.getMessage());
        }
    }


    /*
     *
     * 로컬 엔진 PI
     *
     * cmd : 명령구조
     * key : 대상키
     * data : 대상자료
     * iv  : IV
     * add1 : 추가정보1
     * add2 : 추가정보2
     * add3 : 추가정보3
     */
    public native String cryptoGate(String cmd, String key, String data, String iv, String add1, String add2, String add3);
    /*
    ** api명 : iftEncrypt
    ** parameters : servicecode - 서비스코드(4자리)
    ** 		  data - 대상 비밀번호
    */
    public static native String iftEncrypt(String servicecode, String data);

    /*
    ** api명 : iftDecrypt
    ** parameters : servicecode - 서비스코드(4자리)
    ** 		  data - 대상 데이터
    ** 		  반환코드종류
    */
    public static native String iftDecrypt(String servicecode, String data ,String TypeCode);/*반환코드*/

    /*
    ** api명 : iftDecryptExt
    ** parameters : servicecode - 서비스코드(4자리)
    ** 		  data - 대상 데이터1[0xCA]대상데이터2
    ** 		  반환코드종류
    */
    public static native String iftDecryptExt(String servicecode, String tmpcd ,String TypeCode);/*반환코드*/


    /**
     * This method and iftEncParam, iftDecParam and iftDecParamT are instance natives, so callers
     * need an InfoTecJni object; the static natives can be called on the class.
     */
    public native String iftDecryptEx(String key,String guid,String meta);
    public native String iftEncParam(String meta,String data);
    public native String iftDecParam(String data,String iv,String outtype);

    public static native String xml2json(String data);
    public native String iftDecParamT(String data,String iv,String outtype);

    /*IFTParamSDK Type*/
    public static native String iftEncParam64(String data,String iv);
    public static native String iftDecParam64(String key,String guid,String meta);

    /*엔진설정하기*/
    public static native String startEngine(String licenseIssuerPublickey ,String license , String toDay, String businessHint);
    public static native String initEngine(String servicecode, String serviceId, String loadRes, String resPath);

    private static boolean bFirst = true;
    /**
     * Empty by default, so displayLog and printLog print nothing until code in this package sets
     * the value to "D".
     */
    static String logLevel = "";

    /**
     * 코어 연결을 위한 JNI
     */
    static {
        try {
            // Runs once, when the class is first initialized, so the native methods are bound
            // before any of them can be called.
            System.loadLibrary("iftCoreEngine");
        }
        catch(Exception e){}
    }

    /**
     * Prints to standard output as "[LOG-" plus a 17-digit year-to-millisecond stamp, a colon, the
     * text and "]".
     */
    public static void displayLog(String str)
    {
        try {
            // equals is called on the static field, so a null logLevel raises an exception, which
            // the empty catch swallows.
            if(logLevel.equals("D"))
            {
                // A new formatter is built on each call, so no SimpleDateFormat, which is not
                // thread-safe, is shared by the threads that log.
                SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmssSSS");
                Date d1 = Calendar.getInstance().getTime();
                String currentTimeString = format.format(d1);
                System.out.println("[LOG-" + currentTimeString + ":" + str + "]");
            }
        }
        catch(Exception e){}
    }

    // 핸들러 선언
    Handler handler;

    /**
     * @method  : onProgress
     * @desc    : 코어 진행표시기 올리는 메쏘드
     */
    public static void onProgress(final String str)
    {
        // Reports nothing unless init has set both the context and the listener, str is non-null,
        // and the context is an Activity; with an application context no progress is shown.
        try {
            if (mContext != null && mListener != null && str != null) {
                if (mContext instanceof Activity) {
                    // Each call starts its own thread only to post to the UI thread, so the method
                    // returns at once, and two quick calls are not guaranteed to reach the
                    // listener in call order.
                    new Thread(
                            new Runnable() {
                                @Override
                                public void run() {
                                    ((Activity) mContext).runOnUiThread(
                                            new Runnable() {
                                                @Override
                                                public void run() {
                                                    try {
                                                        // Listener and logging exceptions are swallowed
                                                        // here, so a failing listener cannot crash the UI
                                                        // thread.
                                                        mListener.onRequestProgress(0, str);
                                                        displayLog(str);
                                                    } catch (Exception ex) {
                                                    }
                                                }
                                            }
                                    );
                                }
                            }

                    ).start();
                }
            }
        }
        catch(Exception e){}
    }

    /**
     * Uses the same "D" gate as displayLog but adds no timestamp.
     */
    public static void printLog(String data)
    {
        try {
            if(logLevel.equals("D")) {
                System.out.println("[LOG:" + data );
            }
        }
        catch(Exception e){}
    }

    /**
     * Formats the first 12 characters of the telephony device id as six colon-separated pairs, so
     * "356938035643809" gives "35:69:38:03:56:43". A missing context, a SecurityException from
     * lacking phone-state permission, a null id, or an id shorter than 12 characters all return
     * the fixed fallback.
     */
    public static String getSystemInfo(String property) {
        try
        {
            TelephonyManager telephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
            String deviceid = telephonyManager.getDeviceId();
            String text = deviceid.substring(0, 2) + ":" + deviceid.substring(2, 4) + ":" + deviceid.substring(4, 6) + ":" + deviceid.substring(6, 8) + ":" + deviceid.substring(8, 10) + ":" + deviceid.substring(10, 12);
            return text;
        }
        catch (Exception ex)
        {
            return "02:00:00:00:00:00";
        }
    }

    /**
     * Writes data to a new text file in the external download directory, named with the file name
     * plus the current epoch seconds.
     */
    public static void writeToFile(String fileName, String data)
    {
        try {
            File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/download/");
            // A failed mkdirs is only logged; the later createNewFile then throws an IOException,
            // which the outer catch prints.
            if (!dir.exists() && !dir.mkdirs()) {
                Log.e("ALERT", "could not create the directories");
            }
            // The stamp has one-second resolution, so two writes with the same name in one second
            // target the same file, and the second one replaces the first.
            String timestamp = Long.valueOf(System.currentTimeMillis() / 1000L).toString();
            File file = new File(dir, fileName + "_" + timestamp + ".txt");
            if (!file.exists()) {
                file.createNewFile();
            }
            try (FileOutputStream fos = new FileOutputStream(file)) {
                // getBytes uses the platform default charset, which is UTF-8 on Android.
                fos.write(data.getBytes());
            }
        } catch (IOException e) {
            // Only IOException is caught here, so a runtime exception such as a null data string
            // reaches the caller.
            e.printStackTrace();
        }
    }

    /*****************************************************************************************
     핵심 및 유틸리티 - 오픈Api
     *****************************************************************************************/
    /**
     * @method  : httpRequest
     * @desc    : 코어 연결을 위한 메쏘드
     * @param url : 연결 주소 -- 요청uri
     * @param method : GET or POST or GET_DEC or POST_DEC, 보호구조 유무
     * */
    public static String httpRequest(String url, String method, String body, String charset, String headers, String pan) {
        // The host and header checks come before the method dispatch. For matching URLs the method
        // string is handled by httpRequestV1 or httpRequestNoSSL, and httpRequestV1 supports fewer
        // methods: GET_EUCKR, POSTHEX_HEX and POST_DEC return "" there.
        try {
            displayLog("연결시작:" + url);
            // Starts as "", so unknown methods and the cookie branches return an empty string.
            String result = "";
            // contains matches the substring anywhere in the URL, including the path or query, and
            // the headers check throws on null headers, which ends in OPEN_URL_ERROR.
            if (url.contains("minwon.go.kr")) {
                return httpRequestV1(url,method,body,charset,headers);
            }else if (url.contains("childcare.go.kr")) {
                return httpRequestV1(url,method,body,charset,headers);
            }else if (headers.contains("iftVersion:1.0.0")) {
                return httpRequestV1(url,method,body,charset,headers);
            }else if (url.contains("kras.go.kr")) {
                return httpRequestNoSSL(url,method,body,charset,headers);
            }else if (url.contains("efine.go.kr")) {
                return httpRequestNoSSL(url,method,body,charset,headers);
            }else if ("POST".equals(method)) {
                result = client.postString(url, body, charset, headers);
            } else if ("GET".equals(method)) {
                // Only this branch and GET_DEC add Cache-Control, appended as another
                // CRLF-separated line after the caller's headers.
                result = client.getString(url, body, charset, headers+"\r\nCache-Control: no-cache");
            } else if ("GET_UTF8".equals(method)) {
                // The bytes are decoded with a fixed charset named by the method, whatever charset
                // argument was passed to the client.
                byte[] data = client.getBytes2(url, body, charset, headers);
                result = new String(data, "UTF-8");
            } else if ("POST_UTF8".equals(method)) {
                byte[] data = client.postBytes(url, body, charset, headers);
                result = new String(data, "UTF-8");
            } else if ("GET_EUCKR".equals(method)) {
                byte[] data = client.getBytes2(url, body, charset, headers);
                result = new String(data, "EUC-KR");
            } else if ("POST_EUCKR".equals(method)) {
                byte[] data = client.postBytes(url, body, charset, headers);
                result = new String(data, "EUC-KR");
            } else if ("GET_HEX".equals(method)) {
                // Hex.encodeHex gives lowercase digits, so the bytes 0x1F and 0xA0 become "1fa0",
                // while bytesToHex below would give "1FA0".
                byte[] data = client.getBytes2(url, body, charset, headers);
                result = new String(Hex.encodeHex(data));
            } else if ("POST_HEX".equals(method)) {
                byte[] data = client.postBytes(url, body, charset, headers);
                result = new String(Hex.encodeHex(data));
            } else if ("POSTHEX_HEX".equals(method)) {
                // POSTHEX_HEX sends through postBinary instead of postBytes, and the response is
                // returned as lowercase hex.
                byte[] data = client.postBinary(url, body, charset, headers);
                result = new String(Hex.encodeHex(data));
            } else if ("GET_DEC".equals(method)) {
                // The marker is fetched from the script URL plus ".ift", so ".../js/a.js" is
                // checked through ".../js/a.js.ift".
                String strHash = client.getString(url + ".ift", body, charset, headers + "\r\nCache-Control: no-cache");
                // The cache key is only the last path segment, so "a.js" from two different paths
                // or hosts shares one cached file.
                String strScript = getScript(url.substring(url.lastIndexOf('/') + 1));
                // The cached copy is reused only if it contains the fetched marker text and that
                // marker contains "var iftVer"; any other marker forces a download.
                if(strScript.indexOf(strHash)!=-1 && (strHash.indexOf("var iftVer")!=-1))
                    result = strScript;
                else{
                    // The body fetch ignores the caller's charset and headers and always sends
                    // UTF-8 with a form content type and no-cache.
                    String content = client.getString(url, body, "utf-8", "Content-Type: application/x-www-form-urlencoded; charset=UTF-8"+"\r\nCache-Control: no-cache");
                    result = content;
                    // Text that already contains "function" is treated as plain script; anything
                    // else goes through iftDecrypt with service code "9999" and an empty type
                    // code.
                    if (content.indexOf("function") == -1) {
                        result = iftDecrypt("9999", content, "");
                    }
                    // The raw downloaded content, which may still be encrypted, is stored with the
                    // marker line in front; getScript later splits off that line and decrypts
                    // again when needed.
                    if (result.indexOf("function") > -1) {
                        if(strHash.indexOf("var iftVer")>-1)
                            storeScript(strHash+"\r\n"+content,url.substring(url.lastIndexOf('/') + 1));
                    } else {
                        // When decryption does not yield script text, the older cached copy is
                        // returned, which is "" if nothing was cached.
                        result = strScript;
                    }
                }
            } else if ("POST_DEC".equals(method)) {
                // POST_DEC never caches, and it always posts with UTF-8 whatever charset was
                // requested.
                result = client.postString(url, body, "utf-8", headers);
                if (result.indexOf("function") == -1) {
                    result = iftDecrypt("9999", result, "");
                }
            } else if ("GET_HEADER".equals(method)) {
                String[] response = client.getWithHeaders(url, body, charset, headers);
                // The response body and response headers are joined by the
                // "[IFT_OPENURL_RESPONSE_HEADER]" separator, which the caller must split on.
                result = response[0] + "[IFT_OPENURL_RESPONSE_HEADER]" + response[1];
            } else if ("POST_HEADER".equals(method)) {
                String[] response = client.postWithHeaders(url, body, charset, headers);
                result = response[0] + "[IFT_OPENURL_RESPONSE_HEADER]" + response[1];
            } else if ("SET_COOKIE".equals(method)) {
                String _domain = getDomainName(url);
                Cookie cookie = new Cookie.Builder()
                        .domain(_domain)
                        .path("/")
                        .name(body)
                        .value(headers)
                        .build();
                ((PersistentCookieJar) cookieJar).addCookies(cookie);

            } else if ("GET_COOKIE".equals(method)) {
            } else if ("GET_UNZIP".equals(method)) {
                byte[] data = client.getBytes2(url, body, charset, headers);
                // The whole response is held in memory; each zip entry is then copied byte by byte
                // into its own buffer.
                ByteArrayInputStream fakestream = new ByteArrayInputStream(data);
                ZipInputStream zis = new ZipInputStream(fakestream);
                try {
                    ZipEntry entry = null;
                    while ((entry = zis.getNextEntry()) != null) {
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        try {
                            int nextInt = zis.read();
                            while (nextInt != -1) {
                                baos.write(nextInt);

                                nextInt = zis.read();
                            }
                            zis.closeEntry();
                            // Every entry adds its name and its UTF-8 text, each followed by
                            // "[IFT_POST_UNZIP]". Entries a.txt "x" and b.txt "y" give
                            // "a.txt[IFT_POST_UNZIP]x[IFT_POST_UNZIP]b.txt[IFT_POST_UNZIP]y[IFT_POST_UNZIP]",
                            // and a non-zip body gives "".
                            result += entry.getName() + "[IFT_POST_UNZIP]" + baos.toString("utf-8") + "[IFT_POST_UNZIP]";
                        } finally {
                            baos.close();
                        }
                    }
                } finally {
                    zis.close();
                }
            } else if ("POST_UNZIP".equals(method)) {
                // Same unpacking as GET_UNZIP, but the archive comes from a POST.
                byte[] data = client.postBytes(url, body, charset, headers);
                ByteArrayInputStream fakestream = new ByteArrayInputStream(data);
                ZipInputStream zis = new ZipInputStream(fakestream);
                try {
                    ZipEntry entry = null;
                    while ((entry = zis.getNextEntry()) != null) {
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        try {
                            int nextInt = zis.read();
                            while (nextInt != -1) {
                                baos.write(nextInt);

                                nextInt = zis.read();
                            }
                            zis.closeEntry();
                            result += entry.getName() + "[IFT_POST_UNZIP]" + baos.toString("utf-8") + "[IFT_POST_UNZIP]";
                        } finally {
                            baos.close();
                        }
                    }
                } finally {
                    zis.close();
                }
            }
            displayLog("연결완료");
            return result;
        } catch (Exception e) {
            // Every failure, whether network, decoding or zip, becomes "OPEN_URL_ERROR:" plus the
            // message, which is the text "null" when the exception has no message, so callers must
            // test the prefix.
            return "OPEN_URL_ERROR:" + e.getMessage();
        }
    }

    /**
     * Has the same branches as httpRequest's fall-through part, but every request goes through
     * clientNoSSL; it is reached for the two host substrings that httpRequest routes here.
     */
    public static String httpRequestNoSSL(String url, String method, String body, String charset, String headers) {
        try {
            displayLog("연결시작:" + url);
            String result = "";
            if ("POST".equals(method)) {
                result = clientNoSSL.postString(url, body, charset, headers);
            } else if ("GET".equals(method)) {
                result = clientNoSSL.getString(url, body, charset, headers+"\r\nCache-Control: no-cache");
            } else if ("GET_UTF8".equals(method)) {
                byte[] data = clientNoSSL.getBytes2(url, body, charset, headers);
                result = new String(data, "UTF-8");
            } else if ("POST_UTF8".equals(method)) {
                byte[] data = clientNoSSL.postBytes(url, body, charset, headers);
                result = new String(data, "UTF-8");
            } else if ("GET_EUCKR".equals(method)) {
                byte[] data = clientNoSSL.getBytes2(url, body, charset, headers);
                result = new String(data, "EUC-KR");
            } else if ("POST_EUCKR".equals(method)) {
                byte[] data = clientNoSSL.postBytes(url, body, charset, headers);
                result = new String(data, "EUC-KR");
            } else if ("GET_HEX".equals(method)) {
                byte[] data = clientNoSSL.getBytes2(url, body, charset, headers);
                result = new String(Hex.encodeHex(data));
            } else if ("POST_HEX".equals(method)) {
                byte[] data = clientNoSSL.postBytes(url, body, charset, headers);
                result = new String(Hex.encodeHex(data));
            } else if ("POSTHEX_HEX".equals(method)) {
                byte[] data = clientNoSSL.postBinary(url, body, charset, headers);
                result = new String(Hex.encodeHex(data));
            } else if ("GET_DEC".equals(method)) {
                // Both the marker and the script body come through clientNoSSL here, and the same
                // "var iftVer" rule decides between reuse, download and storing.
                String strHash = clientNoSSL.getString(url + ".ift", body, charset, headers + "\r\nCache-Control: no-cache");
                String strScript = getScript(url.substring(url.lastIndexOf('/') + 1));
                if(strScript.indexOf(strHash)!=-1 && (strHash.indexOf("var iftVer")!=-1))
                    result = strScript;
                else{
                    String content = clientNoSSL.getString(url, body, "utf-8", "Content-Type: application/x-www-form-urlencoded; charset=UTF-8"+"\r\nCache-Control: no-cache");
                    result = content;
                    if (content.indexOf("function") == -1) {
                        result = iftDecrypt("9999", content, "");
                    }
                    if (result.indexOf("function") > -1) {
                        if(strHash.indexOf("var iftVer")>-1)
                            storeScript(strHash+"\r\n"+content,url.substring(url.lastIndexOf('/') + 1));
                    } else {
                        result = strScript;
                    }
                }
            } else if ("POST_DEC".equals(method)) {
                result = clientNoSSL.postString(url, body, "utf-8", headers);
                if (result.indexOf("function") == -1) {
                    result = iftDecrypt("9999", result, "");
                }
            } else if ("GET_HEADER".equals(method)) {
                String[] response = clientNoSSL.getWithHeaders(url, body, charset, headers);
                result = response[0] + "[IFT_OPENURL_RESPONSE_HEADER]" + response[1];
            } else if ("POST_HEADER".equals(method)) {
                String[] response = clientNoSSL.postWithHeaders(url, body, charset, headers);
                result = response[0] + "[IFT_OPENURL_RESPONSE_HEADER]" + response[1];
            } else if ("SET_COOKIE".equals(method)) {
                // The cookie goes into the shared cookieJar, exactly as in httpRequest.
                String _domain = getDomainName(url);
                Cookie cookie = new Cookie.Builder()
                        .domain(_domain)
                        .path("/")
                        .name(body)
                        .value(headers)
                        .build();
                ((PersistentCookieJar) cookieJar).addCookies(cookie);
            } else if ("GET_COOKIE".equals(method)) {

            } else if ("GET_UNZIP".equals(method)) {
                byte[] data = clientNoSSL.getBytes2(url, body, charset, headers);
                ByteArrayInputStream fakestream = new ByteArrayInputStream(data);
                ZipInputStream zis = new ZipInputStream(fakestream);
                try {
                    ZipEntry entry = null;
                    while ((entry = zis.getNextEntry()) != null) {
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        try {
                            int nextInt = zis.read();
                            while (nextInt != -1) {
                                baos.write(nextInt);

                                nextInt = zis.read();
                            }
                            zis.closeEntry();
                            result += entry.getName() + "[IFT_POST_UNZIP]" + baos.toString("utf-8") + "[IFT_POST_UNZIP]";
                        } finally {
                            baos.close();
                        }
                    }
                } finally {
                    zis.close();
                }
            } else if ("POST_UNZIP".equals(method)) {
                byte[] data = clientNoSSL.postBytes(url, body, charset, headers);
                ByteArrayInputStream fakestream = new ByteArrayInputStream(data);
                ZipInputStream zis = new ZipInputStream(fakestream);
                try {
                    ZipEntry entry = null;
                    while ((entry = zis.getNextEntry()) != null) {
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        try {
                            int nextInt = zis.read();
                            while (nextInt != -1) {
                                baos.write(nextInt);

                                nextInt = zis.read();
                            }
                            zis.closeEntry();
                            result += entry.getName() + "[IFT_POST_UNZIP]" + baos.toString("utf-8") + "[IFT_POST_UNZIP]";
                        } finally {
                            baos.close();
                        }
                    }
                } finally {
                    zis.close();
                }
            }
            displayLog("연결완료");
            return result;
        } catch (Exception e) {
            return "OPEN_URL_ERROR:" + e.getMessage();
        }
    }

    /**
     * Handles a smaller method set than the other two paths, and an unsupported method returns "".
     * This path logs only the completion message, not the start.
     */
    public static String httpRequestV1(String url, String method, String body, String charset, String headers) {
        try {
            String result = "";
            if ("POST".equals(method)) {
                result = client_v1.postString(url, body, charset, headers);
            } else if ("POST_EUCKR".equals(method)) {
                byte[] data = client_v1.postBytes(url, body, charset, headers);
                result = new String(data, "EUC-KR");
            } else if ("POST_UTF8".equals(method)) {
                byte[] data = client_v1.postBytes(url, body, charset, headers);
                result = new String(data, "UTF-8");
            } else if ("GET".equals(method)) {
                result = client_v1.getString(url, body, charset, headers);
            } else if ("GET_UTF8".equals(method)) {
                byte[] data = client_v1.getBytes(url, body, charset, headers);
                result = new String(data, "UTF-8");
            } else if ("GET_HEX".equals(method)) {
                byte[] data = client_v1.getBytes(url, body, charset, headers);
                result = new String(Hex.encodeHex(data));
            } else if ("POST_HEX".equals(method)) {
                byte[] data = client_v1.postBytes(url, body, charset, headers);
                result = new String(Hex.encodeHex(data));
            } else if ("GET_DEC".equals(method)) {
                // The marker is fetched with the default client, not client_v1, while the script
                // body below comes through client_v1.
                String strHash = client.getString(url + ".ift", body, charset, headers + "\r\nCache-Control: no-cache");
                String strScript = getScript(url.substring(url.lastIndexOf('/') + 1));
                // Unlike the other GET_DEC branches, the cache is reused whenever it contains the
                // marker, with no "var iftVer" test. An empty marker is contained in every string,
                // even an empty cache, so it always returns the cached copy.
                if(strScript.indexOf(strHash)==-1) { //version 체크
                    String content = client_v1.getString(url, body, "utf-8", "Content-Type: application/x-www-form-urlencoded; charset=UTF-8"+"\r\nCache-Control: no-cache");
                    result = content;
                    if (content.indexOf("function") == -1) {
                        result = iftDecrypt("9999", content, "");
                    }
                    if (result.indexOf("function") > -1) {
                        // A decrypted script is stored even if the marker lacks "var iftVer",
                        // unlike the other two GET_DEC branches.
                        storeScript(strHash+"\r\n"+content,url.substring(url.lastIndexOf('/') + 1));
                    } else {
                        result = strScript;
                    }
                }
                else
                    result = strScript;
            } else if ("GET_HEADER".equals(method)) {
                String[] response = client_v1.getWithHeaders(url, body, charset, headers);
                result = response[0] + "[IFT_OPENURL_RESPONSE_HEADER]" + response[1];
            } else if ("POST_HEADER".equals(method)) {
                String[] response = client_v1.postWithHeaders(url, body, charset, headers);
                result = response[0] + "[IFT_OPENURL_RESPONSE_HEADER]" + response[1];
            } else if ("SET_COOKIE".equals(method)) {
                // Only client_v1 gets this cookie and the URL is not used, so the cookie does not
                // appear in cookieJar.
                client_v1.setCookie(body, headers);
            } else if ("GET_UNZIP".equals(method)) {
                byte[] data = client_v1.getBytes(url, body, charset, headers);
                ByteArrayInputStream fakestream = new ByteArrayInputStream(data);
                ZipInputStream zis = new ZipInputStream(fakestream);
                try {
                    ZipEntry entry = null;
                    while ((entry = zis.getNextEntry()) != null) {
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        try {
                            int nextInt = zis.read();
                            while (nextInt != -1) {
                                baos.write(nextInt);

                                nextInt = zis.read();
                            }
                            zis.closeEntry();
                            result += entry.getName() + "[IFT_POST_UNZIP]" + baos.toString("utf-8") + "[IFT_POST_UNZIP]";
                        } finally {
                            baos.close();
                        }
                    }
                } finally {
                    zis.close();
                }
            } else if ("POST_UNZIP".equals(method)) {
                byte[] data = client_v1.postBytes(url, body, charset, headers);
                ByteArrayInputStream fakestream = new ByteArrayInputStream(data);
                ZipInputStream zis = new ZipInputStream(fakestream);
                try {
                    ZipEntry entry = null;
                    while ((entry = zis.getNextEntry()) != null) {
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        try {
                            int nextInt = zis.read();
                            while (nextInt != -1) {
                                baos.write(nextInt);

                                nextInt = zis.read();
                            }
                            zis.closeEntry();
                            result += entry.getName() + "[IFT_POST_UNZIP]" + baos.toString("utf-8") + "[IFT_POST_UNZIP]";
                        } finally {
                            baos.close();
                        }
                    }
                } finally {
                    zis.close();
                }
            }
            displayLog("연결완료");
            return result;
        } catch (java.net.SocketTimeoutException ste) {
            return "OPEN_URL_ERROR:" + ste.getMessage();
        } catch (Exception e) {
            return "OPEN_URL_ERROR:" + e.getMessage();
        }
    }

    /*****************************************************************************************
     * 핵심 및 유틸리티 - 입력박스 표시
     * @method  : InputBox
     * @desc    : 코어에서 입력박스 표시 메쏘드
     * @param url : 팝업이미지 url 주소
     * @param text : 설명문구
     *****************************************************************************************/
    static String imgText = "";
    /**
     * imgText carries the answer from the UI thread to InputBox's waiting thread: "" means
     * pending, "CANCEL" follows the back key, "TIMEOUT" means no answer came in time, and anything
     * else is the entered text; imgDialog holds the last dialog shown.
     */
    static AlertDialog imgDialog = null;

    /**
     * Must run on the UI thread; it builds the dialog in code as a hint line, an optional image, a
     * numeric field and a confirm button, then shows it and records it in imgDialog.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    static void createImageDialog(byte[] pngbuf,String hintText,String url){ //byte형 배열을 비트맵으로 변환
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

        LinearLayout.LayoutParams param = null;
        LinearLayout layoutV = new LinearLayout(mContext);
        layoutV.setVisibility(LinearLayout.VISIBLE);
        layoutV.setBackgroundColor(Color.WHITE);
        layoutV.setOrientation(LinearLayout.VERTICAL);
        param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        param.gravity = Gravity.CENTER_HORIZONTAL;
        param.topMargin = 10;
        param.bottomMargin = 10;
        param.leftMargin = 10;
        param.rightMargin = 10;
        layoutV.setLayoutParams(param);

        final GradientDrawable shape =  new GradientDrawable();
        shape.setColor(Color.WHITE);

        shape.setCornerRadius(30);
        layoutV.setBackground(shape);

        TextView tvHintText = new TextView(mContext);
        tvHintText.setBackgroundColor(Color.WHITE);
        // Sizes such as 800 by 100 are raw pixels, not dp, so the physical size changes with
        // screen density.
        param = new LinearLayout.LayoutParams(800, 100);
        param.gravity = Gravity.CENTER_HORIZONTAL;
        param.topMargin = 30;

        tvHintText.setLayoutParams(param);
        tvHintText.setTextColor(Color.DKGRAY);
        tvHintText.setTypeface(null, Typeface.BOLD);
        tvHintText.setTextSize(TypedValue.COMPLEX_UNIT_SP,18);
        tvHintText.setText(hintText);
        layoutV.addView(tvHintText);


        // An empty array, used when no image URL was given, leaves out the ImageView.
        if (pngbuf.length > 0){
            ImageView imageView = new ImageView(mContext);
            imageView.setBackgroundColor(Color.RED);
            param = new LinearLayout.LayoutParams(800, 200);
            param.gravity = Gravity.CENTER_HORIZONTAL;
            param.topMargin = 20;
            imageView.setLayoutParams(param);
            // decodeByteArray returns null for bytes that are not an image, which leaves the view
            // showing only its red background.
            Bitmap bitmap = BitmapFactory.decodeByteArray(pngbuf, 0, pngbuf.length);
            imageView.setImageBitmap(bitmap);
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            layoutV.addView(imageView);
        }

        final EditText etText = new EditText(mContext);
        etText.setHint(hintText);
        etText.setHintTextColor(Color.LTGRAY);
        // Entry is capped at 10 characters, and the input type below asks for a numeric keypad
        // that allows sign and decimal point.
        etText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(10) });
        etText.setTextSize(TypedValue.COMPLEX_UNIT_DIP,18);
        param = new LinearLayout.LayoutParams(800, LinearLayout.LayoutParams.WRAP_CONTENT);
        param.gravity = Gravity.CENTER_HORIZONTAL;
        param.topMargin = 10;
        param.bottomMargin = 10;
        param.leftMargin = 10;
        param.rightMargin = 10;
        etText.setLayoutParams(param);
        etText.setGravity(Gravity.CENTER);
        etText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        layoutV.addView(etText);


        AutoSizeButton btn = new AutoSizeButton(mContext);
        btn.setText("확  인");

        final GradientDrawable shape2 =  new GradientDrawable();
        shape2.setColor(Color.BLACK);

        shape2.setCornerRadius(30);
        btn.setBackground(shape2);
        btn.setTextColor(Color.WHITE);
        btn.setTypeface(null, Typeface.BOLD);
        btn.setTextSize(TypedValue.COMPLEX_UNIT_DIP,15);
        param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, 160);
        param.gravity = Gravity.CENTER_HORIZONTAL;
        param.topMargin = 10;
        param.bottomMargin = 10;
        param.leftMargin = 10;
        param.rightMargin = 10;
        btn.setLayoutParams(param);
        layoutV.addView(btn);

        // With "noInput" the field is hidden and pre-filled, so pressing the button returns
        // "123456"; InputBox also skips the image fetch, since that value contains no "http".
        if (url.equals("noInput"))
        {
            etText.setText("123456");
            etText.setVisibility(View.INVISIBLE);
        }

        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When input is required, empty or whitespace-only text shows a toast and leaves
                // the dialog open with imgText still "".
                if (!url.equals("noInput") && (etText.getText().toString() == null || "".equals(etText.getText().toString().trim()))) {
                    Toast.makeText(mContext, "이미지의 텍스트를 입력하여 주십시오.", Toast.LENGTH_SHORT).show();
                } else {
                    if (imgDialog != null)
                    {
                        imgDialog.dismiss();
                    }
                    // Setting imgText is what ends InputBox's polling loop, usually within a
                    // second.
                    imgText = etText.getText().toString();
                }
            }
        });

        builder.setView(layoutV);
        imgDialog = builder.create();
        imgDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        // Touches outside do not close the dialog, so only the button, the back key or InputBox's
        // timeout end it.
        imgDialog.setCanceledOnTouchOutside(false);
        imgDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        imgDialog.show();

        // The key listener is attached after show and reads the static imgDialog, which by then
        // refers to this dialog.
        imgDialog.setOnKeyListener(new DialogInterface.OnKeyListener()
        {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
            {
                // The back key records "CANCEL" before dismissing; returning false lets the
                // default key handling run as well.
                if(keyCode==KeyEvent.KEYCODE_BACK)		//백버튼 이벤트를 등록해 놓았습니다.
                {
                    imgText = "CANCEL";
                    imgDialog.dismiss();
                }
                return false;
            }
        });
    }

    /**
     * Blocks the calling thread for up to about 160 seconds. If it is called on the UI thread, the
     * posted dialog cannot appear until the loop ends, so the result is "TIMEOUT".
     */
    public static String InputBox(final String url, final String text) {
        try {
            // With a null context, imgText is not reset, so the loop returns the answer left by
            // the previous call, or "TIMEOUT" if that answer was empty.
            if (mContext != null) {
                // Cleared before the worker starts, so an old answer cannot end this wait at once.
                imgText = "";
                new Thread(
                        new Runnable() {
                            @Override
                            public void run() {
                                byte[] imageBytes = new byte[0];
                                // The image is fetched only for a non-empty URL containing "http";
                                // otherwise the dialog is shown without an image.
                                if (!url.equals("") && url.indexOf("http")>-1){
                                    // Thread policies are per thread, so the policy set in init
                                    // does not cover this new worker.
                                    StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                                    StrictMode.setThreadPolicy(policy);
                                    // An exception from this fetch, or a context that is not an
                                    // Activity, ends the worker thread without a dialog, because
                                    // the surrounding try does not cover code run in the thread;
                                    // InputBox then waits and returns "TIMEOUT".
                                    imageBytes = client.getBytes2(url, "", "utf-8", "Content-Type: application/x-www-form-urlencoded; charset=UTF-8");
                                }
                                final byte[] image = imageBytes;
                                ((Activity) mContext).runOnUiThread(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                createImageDialog(image,text,url);//유저 모드 숫잘패드 출력하기
                                            }
                                        }
                                );
                            }
                        }

                ).start();
            }
        } catch (Exception ex) {
        }

        // Polls once per second after each sleep, so an answer is seen up to a second late, and
        // even an immediate answer takes at least one second.
        for (int i=0;i<160;i++) //최대 160초 대기
        {
            try {
                Thread.sleep(1000);
                if (imgText != null && !imgText.equals(""))
                    break;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        if (imgText.equals(""))
        {
            imgText = "TIMEOUT";
        }
        // Dialog.dismiss posts itself to the dialog's thread when called from another thread, so
        // this also closes a dialog still open at timeout.
        if (imgDialog != null)
        {
            imgDialog.dismiss();
        }
        return imgText;
    }


    /*****************************************************************************************
     * 핵심 및 유틸리티 - 스크립트 모듈
     *****************************************************************************************/

    public static void SaveScript(String scriptClass, String script){
        try{
            // Replaces any earlier script saved under the same class name.
            mapScript.put(scriptClass, script);
        }catch(Exception ex){}
    }

    /**
     * Returns "" for an unknown class name, so callers cannot tell a missing script from an empty
     * one.
     */
    public static String LoadScript(String scriptClass){
        try{
            String script = mapScript.get(scriptClass);
            if(script != null){
                return script;
            }
        }catch(Exception ex){
            return "";
        }
        return "";
    }

    /**
     * Nothing is written to disk: the data goes into mapScript under fileName, where LoadScript
     * can read it back.
     */
    public static void writeToLog(String fileName, String data)
    {
        try{
            mapScript.put(fileName, data);
        }catch(Exception ex){}
    }

    /**
     * Returns the external storage root when it is mounted, otherwise the system root directory
     * from getRootDirectory.
     */
    public static File GetExtPath() {
        try {
            if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                return Environment.getRootDirectory();
            }
            else {
                return Environment.getExternalStorageDirectory();
            }
        }
        catch(Exception ex){
            return Environment.getExternalStorageDirectory();
        }
    }

    /**
     * Appends one encoded line per call to the file at the storage root plus fileName; every
     * failure is ignored.
     */
    public static void DebugLog(String fileName, String data)
    {
        File file = null;
        try {
            file = new File(GetExtPath().getAbsolutePath());
            // The path is joined by string concatenation with no separator, so fileName must start
            // with "/": "/ift/log.txt" gives "<root>/ift/log.txt", while "log.txt" gives
            // "<root>log.txt" beside the root directory instead of inside it.
            file = new File(file+fileName);
        } catch (Exception ex) {}

        File f = null;
        try {
            String ParentPath = file.getParent();
            f = new File(ParentPath);

            // Missing parent directories and the file are created, so the first call on a new path
            // does not fail.
            if (!f.exists()) f.mkdirs();
            if (!file.exists()) file.createNewFile();

            FileOutputStream fos = null;
            try {
                // The second argument opens the file in append mode, so earlier lines are kept.
                fos = new FileOutputStream(file, true);
                OutputStreamWriter osw = new OutputStreamWriter(fos);
                Date d1 = Calendar.getInstance().getTime();
                SimpleDateFormat format1 = new SimpleDateFormat("yyyyMMddHHmmssSSS");
                String t1 = format1.format(d1);
                // Each line is "<timestamp>:<data>" passed through iftEncParam64 with "99999" and
                // ended with CRLF, so the file holds one native-encoded record per line.
                data = iftEncParam64("99999", t1+":"+data);
                data += "\r\n";
                osw.write(data);
                osw.flush();
                osw.close();
            } catch (Exception ex) {
            }
        } catch (IOException e) {
        } catch (Exception ex) {
        }
    }


    public static String getDomainName(String url) {
        try {
            if (!(url.startsWith("http") || url.startsWith("https"))) {
                url = "http://" + url;
            }
            String domain = new URL(url).getHost();
            return domain.startsWith("www") ? domain.substring("www".length() + 1) : domain;
        } catch (Exception e) {
        }
        return "";
    }

    public static String getDomainName2(String url) {
        try {
            if (!(url.startsWith("http") || url.startsWith("https"))) {
                url = "http://" + url;
            }
            url = new URL(url).getHost();
            return url;
        } catch (Exception e) {
        }
        return "";
    }

    /**
     * Saves content to an app-private file, turning slashes into dots, so "js/a.js" is stored as
     * "js.a.js"; nothing happens without a context, and write errors are ignored.
     */
    public static void storeScript(String content, String fileName){
        try{
            if(mContext != null){
                fileName = fileName.replaceAll("/", ".");
                // Deleting first means the file holds only the new content; a missing file just
                // makes deleteFile return false.
                mContext.deleteFile(fileName);
                FileOutputStream fos = null;
                try {
                    fos = mContext.openFileOutput(fileName, Context.MODE_PRIVATE);
                    fos.write(content.getBytes());
                    fos.close();
                } catch (Exception ex) {

                }
            }
        }
        catch(Exception ex){}
    }

    /**
     * Reads the cached file line by line. Lines containing "iftVer" are set aside, the last one
     * winning, and the rest are joined with CRLF. If the text has neither "function" nor ".js", it
     * goes through iftDecrypt. The result is the version line followed directly by the content, so
     * "var iftVer=3;" and "function f(){}" give "var iftVer=3;function f(){}\r\n".
     */
    public static String getScript(String fileName){
        try{
            String content = "";
            String version = "";
            if(mContext != null){
                fileName = fileName.replaceAll("/", ".");
                try (FileInputStream is = mContext.openFileInput(fileName)) {


                    BufferedReader reader = new BufferedReader(new InputStreamReader(is));

                    StringBuilder buf = new StringBuilder();
                    String line;

                    while ((line = reader.readLine()) != null) {
                        if(line.contains("iftVer"))
                            version = line;
                        else
                            buf.append(line + "\r\n");
                    }

                    content = buf.toString();

                    if (content.indexOf("function") <= -1 && content.indexOf(".js") <= -1) {
                        content = iftDecrypt("9999", content, "");
                    }
                } catch (FileNotFoundException e) {
                    // A file that was never stored gives "", which the GET_DEC branches treat as
                    // an empty cache.
                    return "";
                } catch (IOException e) {
                }
            }
            return version+content;
        }
        catch(Exception ex){
            return "";
        }
    }

    /**
     * Returns the file's lines joined with no separator, so lines "a" and "b" give "ab"; a missing
     * file or a missing context gives "". Nothing is decrypted or removed.
     */
    public static String loadVerScript(String fileName){
        try{
            String content = null;
            if(mContext != null){
                fileName = fileName.replaceAll("/", ".");
                try {

                    FileInputStream is = mContext.openFileInput(fileName);
                    // Buffered 를 적용한다.

                    BufferedReader reader = new BufferedReader(
                            new InputStreamReader(is));
                    // InputStream 에서 바로 BufferedReader 로 읽을 수 있다.

                    StringBuilder builder = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        builder.append(line);
                    }

                    content = builder.toString();

                    is.close();
                    return content;
                } catch (FileNotFoundException e) {
                    return "";
                } catch (IOException e) {
                    return content;
                }
            }
            return "";
        }
        catch(Exception ex){
            return "";
        }
    }

    /**
     * Reads the stored "<fileName>.ift" and returns true if it equals version. Otherwise it stores
     * version when that contains "var iftVer" and returns false, so the next call with the same
     * single-line version returns true.
     */
    public static boolean checkScript(String fileName, String version){
        try{

            String script = loadVerScript(fileName+".ift");
            // loadVerScript drops line breaks, so a version string with line breaks never matches
            // and is rewritten on every call.
            if(script.equals(version)){
                return true;
            }
            else{
                if(version.contains("var iftVer")){
                    storeScript(version, fileName+".ift");
                }
            }
            return false;
        }
        catch(Exception ex){
            return false;
        }
    }

    /**
     * GET and GET_DEC make the same plain-text request with no decryption; they differ only in the
     * header separator, CRLF for GET and a bare LF for GET_DEC, and any other method returns "".
     */
    public static String httpGetJs(String url, String method, String iv) {
        try {
            String result = "";
            if ("GET".equals(method)) {
                result = client.getString(url, "", "utf-8", "Content-Type: text/plain;charset=utf-8"+"\r\nCache-Control: no-cache");
            } else if ("GET_DEC".equals(method)) {
                result = client.getString(url, "", "utf-8", "Content-Type: text/plain;charset=utf-8"+"\nCache-Control: no-cache");
            }
            return result;
        } catch (Exception e) {
            return "OPEN_URL_ERROR:" + e.getMessage();
        }
    }


    /**
     * Schedules a single task 100 ms later on a Timer thread that toggles the soft keyboard;
     * cancelling the timer inside the task stops that thread after the one run.
     */
    public static void showVirtualKeyboard() {
        try{
            final java.util.Timer timer = new java.util.Timer();
            timer.schedule(
                    new java.util.TimerTask() {
                        @Override
                        public void run() {
                            InputMethodManager manager = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                            if (manager != null) {
                                // toggleSoftInput shows a hidden keyboard and hides one that was
                                // shown implicitly, so calling it twice can undo the first call.
                                manager.toggleSoftInput(0, InputMethodManager.HIDE_IMPLICIT_ONLY);
                            }
                            timer.cancel();
                        }
                    },100 //100ms 후 실행
            );
        }catch(Exception ex){}
    }

    /**
     * Base64-decodes str, reads the bytes as EUC-KR, then URL-decodes with the one-argument
     * decoder, which uses the platform default charset. The Base64 of "a%20b" gives "a b", and bad
     * Base64 gives null.
     */
    public static String toUTF8Unescape(String str)
    {
        String retData = null;
        try
        {
            byte[] bytes = Base64.decode(str, Base64.DEFAULT);
            retData = new String(bytes,"EUC-KR");
            retData=java.net.URLDecoder.decode(retData);
            bytes=null;
        }
        catch(UnsupportedEncodingException e)
        {

        }
        catch(Exception ex)
        {

        }
        return retData;
    }

    /**
     * Base64-decodes and reads the bytes as EUC-KR; on any failure it returns the input unchanged,
     * unlike toUTF8Unescape, which returns null.
     */
    public static String toEUCKR(String str)
    {
        try{
            byte[] data = Base64.decode(str, Base64.DEFAULT);
            str = new String(data,"EUC-KR");
            data = null;
        }catch (UnsupportedEncodingException e){

        }catch (Exception e){

        }
        return str;
    }


    private final static char[] hexArray = "0123456789ABCDEF".toCharArray();
    /**
     * Masking with 0xFF keeps negative bytes from sign-extending into an invalid index, so the
     * bytes 0x0A and 0xFF give "0AFF".
     */
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }
    /**
     * Reads two hex digits per byte in either case, so "0aFF" gives 0x0A and 0xFF. An odd length
     * throws on the last pair, and a non-hex character counts as -1, giving a wrong byte without
     * any error.
     */
    public static byte[] hexToByte(String hexString) {
        int len = hexString.length();
        byte[] ba = new byte[len / 2];
        for(int i = 0; i < len; i+=2){
            ba[i/2] = (byte) ((Character.digit(hexString.charAt(i), 16) << 4)
                    + Character.digit(hexString.charAt(i+1), 16));
        }
        return ba;
    }
    /**
     * Returns the string's EUC-KR bytes as uppercase hex, so "A1" gives "4131"; characters EUC-KR
     * encodes as two bytes take four hex digits.
     */
    public static String U2E(String str) {
        String retData = null;
        try
        {
            retData = bytesToHex(str.getBytes("EUC-KR"));
        }
        catch(UnsupportedEncodingException e)
        {

        }
        catch(Exception ex)
        {

        }
        return retData;
    }
    /**
     * URL-encodes using EUC-KR bytes, turning a space into "+", so "a b" gives "a+b"; returns null
     * on failure.
     */
    public static String encodeKR(String str) {
        String retData = null;
        try
        {
            retData = java.net.URLEncoder.encode(str, "euc-kr");
        }
        catch(UnsupportedEncodingException e)
        {

        }
        catch(Exception ex)
        {

        }
        return retData;
    }
    /**
     * Reverses encodeKR; a malformed percent sequence throws IllegalArgumentException, which is
     * caught, so the result is null.
     */
    public static String decodeKR(String str) {
        String retData = null;
        try
        {
            retData = java.net.URLDecoder.decode(str, "euc-kr");
        }
        catch(UnsupportedEncodingException e)
        {

        }
        catch(Exception ex)
        {

        }
        return retData;
    }
    /**
     * Base64-decodes and reads the bytes as UTF-8; on failure the input is returned unchanged.
     */
    public static String toUTF8(String str)
    {
        try{
            byte[] data = Base64.decode(str, Base64.DEFAULT);
            str = new String(data,"UTF-8");
            data = null;
        }catch (UnsupportedEncodingException e){

        }catch (Exception e){

        }
        return str;
    }
    public static String unescapeJava(String escaped) {
        try{
            if(escaped.indexOf("\\u")==-1)
                return escaped;

            String processed="";

            int position=escaped.indexOf("\\u");
            while(position!=-1) {
                if(position!=0)
                    processed+=escaped.substring(0,position);
                // Each escape must be followed by four hex digits; a shorter or non-hex token
                // throws and ends in the catch below.
                String token=escaped.substring(position+2,position+6);
                escaped=escaped.substring(position+6);
                // Each escape becomes one UTF-16 unit, so a surrogate pair written as two escapes
                // joins back into one character.
                processed+=(char)Integer.parseInt(token,16);
                position=escaped.indexOf("\\u");
            }
            processed+=escaped;

            return processed;
        }
        catch(Exception e){}
        return escaped;
    }

    /**
     * Opens a TLS socket to the host on port 443; getSession runs the handshake, and the first
     * certificate's toString is returned. Any failure, including a failed handshake, returns
     * "ERROR".
     */
    public static String CheckHttps(String host){
        try{
            SocketFactory factory = SSLSocketFactory.getDefault();
            SSLSocket socket = (SSLSocket)factory.createSocket(host, 443);
            X509Certificate cert = socket.getSession().getPeerCertificateChain()[0];
            socket.close();
            return cert.toString();
        }
        catch(Exception e){

        }
        return "ERROR";
    }

    /**
     * Inflates a zlib stream into a growing buffer that starts at the compressed size and reads
     * 1024 bytes at a time.
     */
    public static byte[] decompress(byte[] compressed) throws IOException, DataFormatException {
        Inflater inflater = new Inflater();
        inflater.setInput(compressed);
        ByteArrayOutputStream bos = new ByteArrayOutputStream(compressed.length);
        byte[] buffer = new byte[1024];
        try {
            while (!inflater.finished()) {
                int count = inflater.inflate(buffer);
                // A zero count while the inflater still wants input means the data ended early;
                // throwing here stops the loop from spinning forever on truncated input.
                if (count == 0 && !inflater.finished() && inflater.needsInput())
                    throw new EOFException("Unexpected end of ZLIB input stream");
                bos.write(buffer, 0, count);
            }
        } finally {
            // end releases the inflater's native memory even when inflating throws.
            inflater.end();
        }
        bos.close();

        return bos.toByteArray();
    }

    /**
     * Only "UNZIP" gives output: hex in, inflate, uppercase hex out, so a zlib stream of "hi"
     * comes back as "6869". Any other type returns "", and an error returns the exception's
     * message with no error prefix.
     */
    public static String Compress(String type, String cmd)
    {
        try {
            if ("ZIP".equals(type))
            {

            }
            else if ("UNZIP".equals(type))
            {
                return bytesToHex(decompress(hexToByte(cmd)));
            }
        }
        catch(Exception ex)
        {
            System.out.print("----->>>>>>>"+ex.getMessage());
            return ex.getMessage();
        }
        return "";
    }

}
