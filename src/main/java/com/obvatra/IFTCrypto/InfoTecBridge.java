/*
 * Exposes native Android services to JavaScript running in a WebView. These include HTTP calls
 * through a shared session client, decryption and crypto through the native InfoTecJni object,
 * base64 and charset conversion, script caching in app-private files, and an image-text prompt.
 * JavaScript reports results through onRequestComplete and onRequestProgress, which forward to the
 * InfoTecCoreCompelete callback in one of two ways: through the supplied Handler when mBackTask is
 * set, or through a worker thread that hops to the Activity's UI thread. The shared
 * RequestState.done flag lets only the first completion through and silences later progress. The
 * image flow runs in order: httpReqImg clears imgText and shows the prompt, the prompt's button
 * stores the typed text, and GetImageText hands it out once.
 */
package com.obvatra.IFTCrypto;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.text.InputFilter;
import android.text.InputType;
import android.text.format.Formatter;
import android.util.Base64;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.obvatra.IFTCrypto.util.HttpSessionClient;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.security.cert.X509Certificate;

import org.apache.commons.codec.binary.Hex;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.util.InetAddressUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class InfoTecBridge {
    /**
     * Used for UI, system services and private files; the Runnable helpers cast it to Activity, so
     * it must be an Activity whenever mBackTask is false or userAction is called.
     */
    Context mContext;
    WebView _webView;
    InfoTecJni pkiCrypto;
    /**
     * Shared session client used by every httpRequest mode, including SET_COOKIE, so cookies set
     * there affect the later calls made through it.
     */
    HttpSessionClient client;
    InfoTecCoreCompelete mCallback = null;
    ImageCallback iListener = null;
    Handler handler;
    /**
     * Its done flag is checked and set by every completion path; once true, later completion and
     * progress calls are dropped.
     */
    RequestState requestState;
    /**
     * Chooses the delivery path: true posts callbacks through handler, false goes through a worker
     * thread and Activity.runOnUiThread.
     */
    boolean mBackTask = false;
    /**
     * Holds the most recent image dialog so its button can dismiss it; each createImageDialog call
     * replaces it.
     */
    AlertDialog imgDialog = null;

    /** Instantiate the interface and set the context */
    InfoTecBridge(Context context, WebView webView, InfoTecCoreCompelete listener, ImageCallback imageCallback, int timeout,
                  boolean backTask, RequestState state, Handler handler) {
        mContext = context;
        _webView = webView;
        mCallback = listener;
        this.handler = handler;
        // Each bridge gets its own InfoTecJni, while the HTTP client comes from
        // HttpSessionClient.getInstance with the given timeout.
        pkiCrypto = new InfoTecJni();
        iListener = imageCallback;
        mBackTask = backTask;
        client = HttpSessionClient.getInstance(timeout);
        requestState = state;
    }

    /**
     * Builds the prompt in code: a white rounded panel with the decoded image stretched to 800x200
     * px (FIT_XY), a text field and a confirm button. If the bytes cannot be decoded,
     * BitmapFactory returns null and only the red image background shows.
     */
    private void createImageDialog(byte[] image) {

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

        LinearLayout linearLayout = new LinearLayout(mContext);
        linearLayout.setVisibility(LinearLayout.VISIBLE);
        linearLayout.setBackgroundColor(Color.WHITE);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams dlp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        dlp.gravity = Gravity.CENTER_HORIZONTAL;
        dlp.topMargin = 10;
        dlp.bottomMargin = 10;
        dlp.leftMargin = 10;
        dlp.rightMargin = 10;
        linearLayout.setLayoutParams(dlp);
        // 다이얼로그 창 둥글게 하기
        GradientDrawable gd = new GradientDrawable();
        gd.setColor(Color.parseColor("#ffffff"));
        gd.setCornerRadius(30);

        // setBackground exists only from API 16, so older devices keep the square white background
        // set above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            linearLayout.setBackground(gd);
        //이미지뷰 셋팅
        ImageView imageView = new ImageView(mContext);
        imageView.setBackgroundColor(Color.RED);
        LinearLayout.LayoutParams mLayoutParams = new LinearLayout.LayoutParams(800, 200);
        mLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        mLayoutParams.topMargin = 20;
        imageView.setLayoutParams(mLayoutParams);
        imageView.setImageBitmap(BitmapFactory.decodeByteArray(image, 0, image.length));

        imageView.setScaleType(ScaleType.FIT_XY);

        linearLayout.addView(imageView);

        //EditText 셋팅
        final EditText editText = new EditText(mContext);
        editText.setHint("이미지 텍스트 입력");
        // LengthFilter silently discards typing beyond 5 characters.
        final int MAX_LENGTH = 5;
        InputFilter[] FilterArray = new InputFilter[1];
        FilterArray[0] = new InputFilter.LengthFilter(MAX_LENGTH);
        editText.setFilters(FilterArray);
        editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        LinearLayout.LayoutParams mLayoutParams2 = new LinearLayout.LayoutParams(800, LinearLayout.LayoutParams.WRAP_CONTENT);
        mLayoutParams2.gravity = Gravity.CENTER_HORIZONTAL;
        mLayoutParams2.topMargin = 10;
        mLayoutParams2.bottomMargin = 10;
        mLayoutParams2.leftMargin = 10;
        mLayoutParams2.rightMargin = 10;
        editText.setLayoutParams(mLayoutParams2);
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        linearLayout.addView(editText);

        //버튼 셋팅
        Button button = new Button(mContext);
        button.setText("확 인");
        GradientDrawable gd2 = new GradientDrawable();
        gd2.setColor(Color.parseColor("#c0c0c0"));
        gd2.setCornerRadius(30);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            button.setBackground(gd2);
        button.setTextColor(ColorStateList.valueOf(Color.WHITE));
        button.setTypeface(null, Typeface.BOLD);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 100);
        buttonLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        buttonLayoutParams.topMargin = 10;
        buttonLayoutParams.bottomMargin = 20;
        buttonLayoutParams.leftMargin = 50;
        buttonLayoutParams.rightMargin = 50;
        button.setLayoutParams(buttonLayoutParams);
        linearLayout.addView(button);

        button.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                // Blank or whitespace-only input shows a toast and keeps the dialog open;
                // otherwise the text is stored untrimmed.
                if (editText.getText().toString() == null || "".equals(editText.getText().toString().trim())) {
                    Toast.makeText(mContext, "이미지의 텍스트를 입력하여 주십시오.", Toast.LENGTH_SHORT).show();
                    return;
                }
                //입력받은 값 전달
                if (imgDialog != null)
                    imgDialog.dismiss();
                setImageText(editText.getText().toString());
            }
        });

        builder.setView(linearLayout);
        imgDialog = builder.create();
        // No dimming and a transparent window background leave only the rounded panel visible, and
        // outside touches do not close it.
        imgDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        imgDialog.setCanceledOnTouchOutside(false);
        // 다이얼로그 백그라운드 투명
        imgDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        imgDialog.show();
    }

    /**
     * Written by the dialog button through setImageText, cleared when httpReqImg starts, and
     * consumed by GetImageText.
     */
    String imgText;

    public void setImageText(String s) {
        imgText = s;
    }

    //자바스크립트 제어 함수
    @JavascriptInterface
    public String checkHttps(final String server) {
        // Opens a TLS socket to port 443 with the default factory and returns the toString of the
        // first certificate in the peer chain. Any failure, whether connect, handshake or an empty
        // chain, yields "ERROR".
        String result = "";
        SSLSocket sslSocket;
        try {
            SSLSocketFactory sslFactory = (SSLSocketFactory)
                    SSLSocketFactory.getDefault();
            sslSocket = (SSLSocket) sslFactory.createSocket(server, 443);

            //인증서 chain 확인.
            X509Certificate cert = sslSocket.getSession().getPeerCertificateChain()[0];
            result = cert.toString();

            sslSocket.close();
        } catch (Exception ex) {
            result = "ERROR";
        }
        return result;
    }

    //자바스크립트 제어 함수
    @JavascriptInterface
    public void onRequestComplete(final String readData) {

        // Newlines and tabs are stripped before the checks, and the stripped text is also what the
        // callback receives.
        final String data = readData.replaceAll("\n", "").replaceAll("\t", "");
        boolean success = true;
        // Success needs the exact text "errYn":"N" without spaces at an index above 0; "split"
        // found at an index above 0 forces failure regardless. Example: {"errYn":"N"} finds the
        // match at index 1, so it succeeds; {"errYn":"N","split":1} fails.
        if (data.indexOf("\"errYn\":\"N\"") > 0)
            success = true;
        else
            success = false;
        if (data.indexOf("split") > 0) {

            success = false;
        }
        final boolean msuccess = success;
        // Both paths check and set requestState.done, so only the first completion reaches
        // mCallback, after which the WebView stops loading.
        if (mBackTask) {
            handler.post(new Runnable() {
                //Use post method of handler to execute code on UI thread

                @Override
                public void run() {
                    //Do UI task
                    if (mCallback != null && requestState.done == false) {
                        mCallback.onRequestComplete(msuccess, data);
                        requestState.done = true;
                        _webView.stopLoading();
                    }
                }

            });
        } else {

            new Thread(new RequestCompleteRunnable(this, msuccess, data)).start();
        }
    }

    //자바스크립트 제어 함수
    @JavascriptInterface
    public void onRequestProgress(final String data) {
        // Progress is forwarded with the fixed code 4, and only while done is false; it uses the
        // same two delivery paths as onRequestComplete.
        if (mBackTask) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    //Do UI task
                    if (mCallback != null && requestState.done == false) {
                        mCallback.onRequestProgress(4, data);
                    }
                }
            });
        } else {

            new Thread(new RequestProgressRunnable(this, data)).start();
        }

    }


    //자바스크립트 제어 함수
    @JavascriptInterface
    public String decrypt(String data) {
        // Passes data to native iftDecrypt with fixed leading and trailing arguments; any
        // exception becomes "ERROR".
        try {
            return pkiCrypto.iftDecrypt("9999", data, "");
        } catch (final Exception pe) {
            return "ERROR";
        }
    }

    public static String FormatIP(int ipAdress) {
        String ip = Formatter.formatIpAddress(ipAdress);
        return ip;
    }

    /**
     * Scans all interfaces, or only the one matching interfaceName ignoring case, and returns the
     * first hardware address found as uppercase colon-separated hex; bytes {0x02,0x00,0xAB} give
     * "02:00:AB". Interfaces without an address are skipped; no match or any exception returns "".
     */
    public static String getMACAddress(String interfaceName) {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                if (interfaceName != null) {
                    if (!intf.getName().equalsIgnoreCase(interfaceName)) continue;
                }
                byte[] mac = intf.getHardwareAddress();
                if (mac == null) continue;
                StringBuilder buf = new StringBuilder();
                for (int idx = 0; idx < mac.length; idx++)
                    buf.append(String.format("%02X:", mac[idx]));
                // Drops the trailing colon; an empty address array returns "".
                if (buf.length() > 0) buf.deleteCharAt(buf.length() - 1);
                return buf.toString();
            }
        } catch (Exception ex) {
        }
        return "";
    }

    public static String getIPAddress(Context context) {
        return "";

    }


    /**
     * Returns the first non-loopback address whose text form is IPv4, in interface enumeration
     * order; returns null when none is found or on SocketException.
     */
    public static String getMobileIP() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress() && InetAddressUtils.isIPv4Address(inetAddress.getHostAddress())) {
                        return inetAddress.getHostAddress();
                    }
                }
            }
        } catch (SocketException ex) {

        }
        return null;
    }

    //자바스크립트 제어 함수
    @JavascriptInterface
    public String getSystemInfo(String data) {
        // Formats the first 12 characters of the telephony device ID as six colon-separated pairs,
        // e.g. "123456789012345" gives "12:34:56:78:90:12". A missing permission, a null ID or an
        // ID shorter than 12 characters falls back to the fixed string; the data argument is
        // unused.
        try {
            TelephonyManager telephony = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
            String unique_id = telephony.getDeviceId();

            return unique_id.substring(0, 2) + ":" + unique_id.substring(2, 4) + ":" + unique_id.substring(4, 6) + ":" +
                    unique_id.substring(6, 8) + ":" + unique_id.substring(8, 10) + ":" + unique_id.substring(10, 12);
        } catch (Exception e) {
        }
        return "02:00:00:00:00:00";
    }

    //자바스크립트 제어 함수
    @JavascriptInterface
    public String decryptEx(String data, String read) {

        // Native iftDecryptEx takes read first and "64" last; its output goes through
        // toUTF8Unescape (base64, then EUC-KR, then URL-decode). A native exception returns the
        // original data unchanged.
        try {
            String api = toUTF8Unescape(pkiCrypto.iftDecryptEx(read, data, "64"));
            return api;
        } catch (final Exception pe) {
            return data;
        }
    }

    /**
     * Gunzips the whole input with a buffer the size of the compressed data and decodes the result
     * in the platform default charset. Empty input gives a buffer size of 0, which GZIPInputStream
     * rejects with IllegalArgumentException.
     */
    public static String decompress(byte[] input) throws IOException {
        int BUFFER = input.length;
        ByteArrayInputStream bis = new ByteArrayInputStream(input);
        GZIPInputStream gzis = new GZIPInputStream(bis, BUFFER);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] data = new byte[BUFFER];
        int bytesRead = 0;
        while ((bytesRead = gzis.read(data)) != -1) {
            out.write(data, 0, bytesRead);
        }
        gzis.close();
        bis.close();
        return out.toString();
    }

    //자바스크립트 제어 함수
    @JavascriptInterface
    public String httpRequest(final String addr, final String method, final String param, final String charset, final String rHeader) {

        // Dispatches on the method string; an unknown method returns "". No exception crosses the
        // bridge: a timeout returns "TIMEOUT:" plus the message and any other failure returns
        // "OPEN_URL_ERROR:" plus the message, so JavaScript must test these prefixes.
        try {
            String response = "";
            final String SEPARATOR = "[IFT_OPENURL_RESPONSE_HEADER]";
            if ("POST".equals(method)) {
                response = client.postString(addr, param, charset, rHeader);
            } else if ("POST_UTF8".equals(method)) {
                byte[] byte_data = client.postBytes(addr, param, charset, rHeader);
                response = new String(byte_data, "UTF-8");
            } else if ("GET".equals(method)) {
                response = client.getString(addr, param, charset, rHeader);
            } else if ("GET_UTF8".equals(method)) {
                byte[] byte_data = client.getBytes(addr, param, charset, rHeader);

                response = new String(byte_data, "UTF-8");
            } else if ("GET_HEX".equals(method)) {
                byte[] byte_data = client.getBytes(addr, param, charset, rHeader);
                response = new String(Hex.encodeHex(byte_data));
            } else if ("POST_HEX".equals(method)) {
                byte[] byte_data = client.postBytes(addr, param, charset, rHeader);
                response = new String(Hex.encodeHex(byte_data));
            } else if ("GET_DEC".equals(method)) {
                response = client.getString(addr, param, "utf-8", rHeader);
                if (response.indexOf("System") == -1) {
                    response = pkiCrypto.iftDecrypt("9999", response, "");
                }
            } else if ("GET_HEADER".equals(method)) {
                String[] responseStrArray = client.getWithHeaders(addr, param, charset, rHeader);
                response = responseStrArray[0] + SEPARATOR + responseStrArray[1];
            } else if ("POST_HEADER".equals(method)) {
                String[] responseStrArray = client.postWithHeaders(addr, param, charset, rHeader);
                response = responseStrArray[0] + SEPARATOR + responseStrArray[1];
            } else if ("SET_COOKIE".equals(method)) {
                client.setCookie(param, rHeader);
            } else if ("GET_UNZIP".equals(method)) {
                byte[] byte_data = client.getBytes(addr, param, charset, rHeader);
                ByteArrayInputStream bais = new ByteArrayInputStream(byte_data);
                ZipInputStream zis = new ZipInputStream(bais);
                ZipEntry ze = null;
                try {
                    while ((ze = zis.getNextEntry()) != null) {
                        ByteArrayOutputStream fout = new ByteArrayOutputStream();
                        try {
                            // Reads one byte at a time until the current entry reports its end.
                            for (int c = zis.read(); c != -1; c = zis.read()) {
                                fout.write(c);
                            }
                            zis.closeEntry();
                            String deCodeData = fout.toString("utf-8");
                            String deCodeFile = ze.getName();
                            response = response + deCodeFile + "[IFT_POST_UNZIP]" + deCodeData + "[IFT_POST_UNZIP]";
                        } finally {
                            fout.close();
                        }
                    }
                } finally {
                    zis.close();
                }
            } else if ("POST_UNZIP".equals(method)) {
                byte[] byte_data = client.postBytes(addr, param, charset, rHeader);
                ByteArrayInputStream bais = new ByteArrayInputStream(byte_data);
                ZipInputStream zis = new ZipInputStream(bais);
                ZipEntry ze = null;
                try {
                    while ((ze = zis.getNextEntry()) != null) {
                        ByteArrayOutputStream fout = new ByteArrayOutputStream();
                        try {
                            for (int c = zis.read(); c != -1; c = zis.read()) {
                                fout.write(c);
                            }
                            zis.closeEntry();
                            String deCodeData = fout.toString("utf-8");
                            String deCodeFile = ze.getName();
                            response = response + deCodeFile + "[IFT_POST_UNZIP]" + deCodeData + "[IFT_POST_UNZIP]";
                        } finally {
                            fout.close();
                        }
                    }
                } finally {
                    zis.close();
                }
            }
            return response;

        } catch (final java.net.SocketTimeoutException te) {
            return "TIMEOUT:" + te.getMessage();
        } catch (final Exception e) {
            return "OPEN_URL_ERROR:" + e.getMessage();
        }
    }

    //자바스크립트 제어 함수
    @JavascriptInterface
    public String httpReqHeader(final String addr, final String method, final String param, final String charset, final String rHeader) {
        // Any method other than exactly "POST" issues a GET; the result is element 0,
        // "@RECV_HEADER@", then element 1, with the same error prefixes as httpRequest.
        final String SEPARATOR = "@RECV_HEADER@";

        try {
            String response = "";
            String[] responseStrArray;
            if ("POST".equals(method)) {
                responseStrArray = client.postWithHeaders(addr, param, charset, rHeader);
                response = responseStrArray[0] + SEPARATOR + responseStrArray[1];

            } else {
                responseStrArray = client.getWithHeaders(addr, param, charset, rHeader);
                response = responseStrArray[0] + SEPARATOR + responseStrArray[1];
            }

            return response;

        } catch (final java.net.SocketTimeoutException te) {
            return "TIMEOUT:" + te.getMessage();
        } catch (final Exception e) {
            return "OPEN_URL_ERROR:" + e.getMessage();
        }

    }

    //자바스크립트 제어 함수
    @JavascriptInterface
    public void httpReqImg(final String addr, final String method, final String param, final String charset, final String rHeader) {
        // Clearing imgText first makes GetImageText answer "#1#" until new text is typed. Without
        // an ImageCallback the bytes go to the dialog; otherwise they go straight to the callback.
        // Failures are swallowed, so JavaScript gets no signal.
        imgText = null;
        byte byte_data[] = new byte[0];
        try {

            if ("POST".equals(method)) {
                byte_data = client.postBytes(addr, param, charset, rHeader);
            } else {
                byte_data = client.getBytes(addr, param, charset, rHeader);
            }

            if (iListener == null) {
                createImageDialog(byte_data);
            } else {//바로 처리하게 한다.
                iListener.onImageReceived(byte_data);
            }
        } catch (Exception e) {

        }

    }

    // 테스트용
    @JavascriptInterface
    public void printLog(String data) {
    }

    @JavascriptInterface
    public String GetImageText() {
        // Returns the typed text once and clears it; "#1#" means nothing has been entered yet,
        // which lets JavaScript poll.
        if (imgText != null) {
            String temp = imgText;
            imgText = null;
            return temp;
        }
        return "#1#";
    }

    @JavascriptInterface
    public String httpGetJs(final String addr, final String method, final String param) {
        // Fetches with fixed no-cache headers and saves the raw body under param before any
        // decryption. For GET_DEC the body is decrypted unless it contains "function" or ".js".
        // Other methods return "".
        try {
            String response = "";
            // GET로 호출받아오고 파일에 쓰기
            if ("GET".equals(method)) {
                response = client.getString(addr, "", "utf-8", "Content-Type: text/plain;charset=utf-8\r\nCache-Control: no-cache");
                saveScript(response, param);
            } else if ("GET_DEC".equals(method)) {
                response = client.getString(addr, "", "utf-8", "Content-Type: text/plain;charset=utf-8\nCache-Control: no-cache");
                saveScript(response, param);
                if (response.indexOf("function") > -1 || response.indexOf(".js") > -1) {
                } else {
                    response = pkiCrypto.iftDecrypt("9999", response, "");
                }
            }
            return response;
        } catch (final java.net.SocketTimeoutException te) {
            return "TIMEOUT:" + te.getMessage();
        } catch (final Exception e) {
            return "OPEN_URL_ERROR:" + e.getMessage();
        }
    }

    //자바스크립트 파일 저장 함수
    @JavascriptInterface
    public void saveScript(String script, String fileName) {
        // Slashes become dots to give a flat private file name, e.g. "js/main.js" becomes
        // "js.main.js"; any old file is deleted first. Text is written in the platform default
        // charset, and errors are ignored.
        fileName = fileName.replaceAll("/", ".");
        mContext.deleteFile(fileName);
        FileOutputStream fos = null; // 파일
        try {
            // 파일 오픈
            fos = mContext.openFileOutput(fileName, Context.MODE_PRIVATE);
            // 파일 쓰기
            fos.write(script.getBytes());
            // 파일 닫기
            fos.close();
        } catch (Exception e) {
            // Error 발생시
        }
    }

    //자바스크립트 파일 로드 함수
    @JavascriptInterface
    public String loadScript(String fileName) {
        // Uses the same name mapping as saveScript. Lines are rejoined with "\r\n", including
        // after the last line, and decrypted unless "function" or ".js" appear, matching the test
        // in httpGetJs. A missing file returns ""; other I/O errors return null.
        fileName = fileName.replaceAll("/", ".");
        String script = null;
        try (FileInputStream fis = mContext.openFileInput(fileName)) {

            InputStreamReader inputStreamReader =
                    new InputStreamReader(fis);
            BufferedReader bufferedReader =
                    new BufferedReader(inputStreamReader);
            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = bufferedReader.readLine()) != null) {
                sb.append(line + "\r\n");
            }
            script = sb.toString();
            if (script.indexOf("function") > -1 || script.indexOf(".js") > -1) {
            } else {
                script = pkiCrypto.iftDecrypt("9999", script, "");
            }
        } catch (FileNotFoundException e) {
            return "";
        } catch (IOException e) {
        }

        return script;
    }


    //자바스크립트 제어 함수
    @JavascriptInterface
    public void logToFile(String data, String tag) {
        // Writes data to standard output with no newline; tag is unused.
        System.out.print(data);
    }

    @JavascriptInterface
    public String cryptoGate(String mode, String resIdx, String userData1, String userData2, String data1, String data2, String riv) {
        // For X_ENC, data1 and data2 are round-tripped through EUC-KR, so characters it cannot
        // encode become '?' before the native call; an encoding error returns "". Other modes pass
        // straight through.
        if ("X_ENC".equals(mode)) {
            try {
                data1 = new String(data1.getBytes("EUC-KR"), "EUC-KR");
                data2 = new String(data2.getBytes("EUC-KR"), "EUC-KR");
                return pkiCrypto.cryptoGate(mode, resIdx, userData1, userData2, data1, data2, riv);
            } catch (UnsupportedEncodingException e) {
                return ""; //인코딩 에러시
            }
        }
        return pkiCrypto.cryptoGate(mode, resIdx, userData1, userData2, data1, data2, riv);
    }

    @JavascriptInterface
    public void userAction(String gubun, String param1, String param2, String param3) {
        // Only param1 is used: a worker thread hops to the UI thread and shows it as URL-encoded
        // HTML in a dialog.
        new Thread(new ShowHtmlDialogRunnable(this, param1)).start();
        //UI Thread에서 처리해야함
    }


    @JavascriptInterface
    public String iftDecParam(String encData) {
        // Native parameter decryption with a fixed first argument; any exception returns "".
        try {
            return pkiCrypto.iftDecParam("4XhQby7gu4xzv6fvpoUynYZGgUb=", encData, "");
        } catch (Exception pe) {
            return "";
        }

    }

    //자바스크립트 제어 함수
    @JavascriptInterface
    public String EucKR2UTF8(String data) {
        // Base64-decodes and then reads the bytes as EUC-KR. On failure it returns the exception
        // message, unlike toUTF8, which returns the input.
        try {
            byte[] strByte = Base64.decode(data, Base64.DEFAULT);
            String secStr = null;

            //base64, toUTF8()된 데이터는 "EUC-KR"로 다시 변환시켜준다... (주의)
            secStr = new String(strByte, "EUC-KR");
            return secStr;
        } catch (UnsupportedEncodingException e1) {
            return e1.getMessage();
        } catch (Exception e) {
            return e.getMessage();
        }
    }

    //자바스크립트 제어 함수
    @JavascriptInterface
    public String toUTF8(String data) {
        // Base64 to UTF-8; invalid base64 throws, which returns the input unchanged.
        try {
            byte[] strByte = Base64.decode(data, Base64.DEFAULT);
            String secStr = null;

            secStr = new String(strByte, "UTF-8");
            return secStr;
        } catch (UnsupportedEncodingException e1) {
            return data;
        } catch (Exception e) {
            return data;
        }
    }

    //자바스크립트 제어 함수
    @JavascriptInterface
    public String toUTF8Unescape(String data) {
        // Base64, then EUC-KR, then URL-decode, where "+" becomes a space: "a+b%20c" gives "a b
        // c". Any failure returns the input.
        try {
            byte[] strByte = Base64.decode(data, Base64.DEFAULT);
            String secStr = null;

            secStr = new String(strByte, "EUC-KR");
            secStr = URLDecoder.decode(secStr);
            return secStr;
        } catch (UnsupportedEncodingException e1) {
            return data;
        } catch (Exception e) {
            return data;
        }
    }

    //자바스크립트 제어 함수
    @JavascriptInterface
    public void showToast(String toast) {
        Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show();
    }

    //자바스크립트 제어 함수
    @JavascriptInterface
    public void withCallback(String param1, String param2) {
        // Create a new JSONObject
        JSONObject jsonObj = new JSONObject();
        // Set a property on that object
        try {
            // The parameters are ignored, and a fixed JSON object is always sent.
            jsonObj.put("name", "fName");
            jsonObj.put("country", "india");
        } catch (JSONException e) {
        }
        final String json = jsonObj.toString();
        // Runs on the WebView's thread and calls the page function InfoTechvCbHandler through a
        // javascript: URL, with the JSON inside single quotes.
        _webView.post(new Runnable() {
            @Override
            public void run() {
                // javascript패턴 리턴하기
                _webView.loadUrl("javascript: InfoTechvCbHandler('" + json + "')");
            }
        });

    }

    /**
     * doInBackground posts params as a UTF-8 form to path[0] with a new DefaultHttpClient. It
     * returns the body decoded as UTF-8 only on status 200, and "" otherwise or on any exception,
     * including null params. onPostExecute then gives the result to the listener, if one is set.
     */
    public static class HttpPostTask extends AsyncTask<String, String, String> {
        private HashMap<String, String> params = null;

        public HttpPostTask(HashMap<String, String> dataParams) {
            params = dataParams;
        }

        interface ResultListener {
            public void onResult(String result);
        }

        private ResultListener listener;

        public void setListener(ResultListener listener) {
            this.listener = listener;
        }


        protected String postRequest(String... path) {
            HttpClient httpClient = new DefaultHttpClient();
            HttpPost httpPost = new HttpPost(path[0]);
            String str = "";


            try {

                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

                // Field order follows HashMap iteration, which is unspecified.
                for (String key : params.keySet()) {

                    nameValuePairs.add(new BasicNameValuePair(key,
                            params.get(key)));
                }

                httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

                HttpResponse response = httpClient.execute(httpPost);

                int statusCode = response.getStatusLine().getStatusCode();

                if (statusCode == HttpStatus.SC_OK) {
                    HttpEntity entity = response.getEntity();
                    byte[] bytes = EntityUtils.toByteArray(entity);
                    str = new String(bytes, "UTF-8");
                } else {
                }

            } catch (UnsupportedEncodingException e) {
            } catch (Exception e) {
            } finally {
            }

            return str;
        }

        protected void deliverResult(String result) {

            if (listener != null)
                listener.onResult(result);
        }

        @Override
        protected void onPostExecute(String result) {
            deliverResult(result);
        }

        @Override
        protected String doInBackground(String... path) {
            return postRequest(path);
        }
    }

}
