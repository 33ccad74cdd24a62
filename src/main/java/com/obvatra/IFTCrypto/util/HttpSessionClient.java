/*
 * Sends HTTP GET and POST requests through one Apache HttpClient per instance and returns response
 * bodies as strings, byte arrays, or body-and-header pairs. Every request runs with the instance's
 * HttpContext, whose cookie store keeps cookies set by the server across calls. Separately, the
 * public cookies map, filled through setCookie, is joined into a Cookie header by the POST methods
 * other than postBytes. Callers pass extra request headers as one string of "Name: value" lines,
 * split on "\r\n" everywhere except getString, which splits on "@". getInstance hands out one
 * shared client per process, while newInstance builds a fresh one with its own cookies.
 */
package com.obvatra.IFTCrypto.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import lombok.SneakyThrows;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

public class HttpSessionClient {
	private DefaultHttpClient client;
	private HttpContext context;
	private static HttpSessionClient _instance; 
	private CookieStore store;
	public HashMap<String, String> cookies = new HashMap<String, String>();

	/**
	 * timeout is in milliseconds and applies to both connecting and waiting for data. A value of
	 * -1 leaves the library defaults.
	 */
	public HttpSessionClient(int timeout) {
		context = new BasicHttpContext();
		store = new BasicCookieStore();

		// bind custom cookie store to the local context
		context.setAttribute(ClientContext.COOKIE_STORE, store);

		// This first client only supplies a parameter object. That object is configured below and
		// passed to the client built at 253, so later calls such as setRedirecting on
		// client.getParams() stay in effect for every following request.
		client = new DefaultHttpClient();
		SchemeRegistry registry = new SchemeRegistry();

		// http uses plain sockets on port 80, and https uses the library's default SSL socket
		// factory on port 443.
		registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		registry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
		// The thread-safe connection manager lets the background threads of postAsync and the
		// caller threads share one client.
		ClientConnectionManager ccm = new ThreadSafeClientConnManager(client.getParams(), registry);

		// Allows a redirect chain to revisit a URL it has already passed through.
		client.getParams().setParameter("http.protocol.allow-circular-redirects", true);

		HttpParams _httpParams = client.getParams();
		if (timeout != -1) {
			HttpConnectionParams.setConnectionTimeout(_httpParams, timeout);
			HttpConnectionParams.setSoTimeout(_httpParams, timeout);
		}
		client = new DefaultHttpClient(ccm, client.getParams());
	}

	public BasicHttpContext getContext() {
		// The cast holds because the constructor always stores a BasicHttpContext.
		return (BasicHttpContext) context;
	}

	/**
	 * Only the first call's timeout takes effect, and later calls return the same instance
	 * whatever timeout they pass. Locking on the class means concurrent first calls still create a
	 * single client.
	 */
	public static HttpSessionClient getInstance(int timeout) {
		synchronized (HttpSessionClient.class) {
			if (_instance == null) {
				_instance = new HttpSessionClient(timeout);
			}
		}
		return _instance;
	}

	public static HttpSessionClient newInstance(int timeout) {
		return new HttpSessionClient(timeout);
	}

	public void release() {
	}

	/**
	 * Returns the value of a header whose name is exactly "Content-type:text/json"
	 * (case-sensitive). Otherwise it returns "UTF-8", which the string-returning methods then use
	 * to decode the body.
	 */
	public String getContentCharset(Header[] headers) {
		for (Header h : headers) {
			if (h.getName().equals("Content-type:text/json")) {
				return h.getValue();
			}
		}
		return "UTF-8";
	}

	/**
	 * Uses the same lookup on the header name "Transfer-Encoding" and falls back to "UTF-8" when
	 * the header is absent.
	 */
	public String getTransferEncoding(Header[] headers) {
		for (Header h : headers) {
			if (h.getName().equals("Transfer-Encoding")) {
				return h.getValue();
			}
		}
		return "UTF-8";
	}

	/**
	 * Joins the map into "name=value;" pairs, so {a=1} gives "a=1;" with a trailing semicolon.
	 * Order follows HashMap iteration, not insertion, and an empty map gives "", which callers
	 * treat as no Cookie header.
	 */
	private String buildCookieHeader() {
		String cookie = "";
		Iterator<Map.Entry<String, String>> it = cookies.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, String> pairs = it.next();
			final String name = pairs.getKey();
			final String value = pairs.getValue();
			cookie += name + "=" + value + ";";
		}
		return cookie;
	}

	/**
	 * A second call with the same name replaces the earlier value. The value goes only into the
	 * manual Cookie header, not into the context's cookie store.
	 */
	public void setCookie(String name, String val) {
		cookies.put(name, val);
	}

	// Sends the request on a background thread, waits one second and returns
	// whatever response body has arrived by then (empty if none).
	public String postAsync(final String url, final String body, String charset,
			final String headers) throws InterruptedException {
		// A one-element array lets the anonymous thread hand the body back through a final
		// reference.
		final String[] returnStr = { "" };
		Thread httpThread = new Thread() {
			@Override
			public void run() {
				try {
					HttpPost httppost = new HttpPost(url);

					try {
						httppost.setURI(new URI(url));
					} catch (URISyntaxException e) {
					}
					httppost.setEntity(new StringEntity(body, "utf-8"));

					// Each line is split at its first colon into a name and a trimmed value, so
					// "Host: a:8080" gives "Host" and "a:8080". Here a line without a colon is not
					// skipped, and the whole line becomes both the name and the value.
					String[] headerArr = headers.split("\r\n");
					for (int i = 0; i < headerArr.length; i++) {
						String[] headerKey = headerArr[i].split(":");
						String headerValue = headerArr[i].substring(headerArr[i].indexOf(":") + 1).trim();
						httppost.addHeader(headerKey[0], headerValue);
					}
					if (!buildCookieHeader().equals("")) {
						httppost.addHeader("Cookie", buildCookieHeader());
					}

					try {
						HttpClientParams.setRedirecting(client.getParams(), true);
						HttpResponse response = client.execute(httppost, context);

						String contentCharSet = getContentCharset(response.getAllHeaders());
						returnStr[0] = EntityUtils.toString(response.getEntity(), contentCharSet);
					} catch (IOException e) {
						throw e;
					}
				} catch (Exception e1) {
				}
			}
		};
		httpThread.start();
		// The caller blocks for exactly one second. A response that arrives later is still read by
		// the thread, but into an array nobody reads any more. An interrupt during the sleep
		// propagates as InterruptedException.
		Thread.sleep(1000);
		return returnStr[0];
	}

	@SneakyThrows
	public String postString(String url, String body, String charset, String headers) {

		HttpPost httppost = new HttpPost(url);
		try {
			httppost.setURI(new URI(url));
		} catch (URISyntaxException e) {
		}
		// An empty charset or the literal "undefined" falls back to utf-8, which then encodes the
		// request body.
		if ("".equals(charset) || "undefined".equals(charset)) {
			charset = "utf-8";
		}
		httppost.setEntity(new StringEntity(body, charset));

		// Lines without a value are skipped. "X-Flag" or "X-Flag:" both split into one element,
		// because split drops trailing empty strings.
		String[] headerArr = headers.split("\r\n");
		for (int i = 0; i < headerArr.length; i++) {
			String[] headerKey = headerArr[i].split(":");
			if (headerKey.length >= 2) {
				String headerValue = headerArr[i].substring(headerArr[i].indexOf(":") + 1).trim();
				httppost.addHeader(headerKey[0], headerValue);
			}
		}
		if (!buildCookieHeader().equals("")) {
			httppost.addHeader("Cookie", buildCookieHeader());
		}

		String returnStr = "";
		try {
			// Redirect handling follows whatever state earlier calls left in the shared
			// parameters.
			HttpResponse response = client.execute(httppost, context);
			String receiveMessage = "";
			// Both branches decode the same way, so the caller gets the body for any status code
			// and cannot tell success from error by the return value.
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				String contentCharSet = getContentCharset(response.getAllHeaders());
				returnStr = EntityUtils.toString(response.getEntity(), contentCharSet);
				return returnStr;
			} else {
				String contentCharSet = getContentCharset(response.getAllHeaders());
				receiveMessage = EntityUtils.toString(response.getEntity(), contentCharSet);
				return receiveMessage;
			}
		} catch (IOException e) {
			// The IOException is rethrown, and @SneakyThrows lets it escape without a throws
			// clause.
			throw e;
		}
	}

	@SneakyThrows
	public String postUtf8(String url, String body, String charset, String headers) {

		HttpPost httppost = new HttpPost(url);
		try {
			httppost.setURI(new URI(url));
		} catch (URISyntaxException e) {
		}
		if ("".equals(charset) || "undefined".equals(charset)) {
			charset = "utf-8";
		}
		httppost.setEntity(new StringEntity(body, charset));

		String[] headerArr = headers.split("\r\n");
		for (int i = 0; i < headerArr.length; i++) {
			String[] headerKey = headerArr[i].split(":");
			if (headerKey.length >= 2) {
				String headerValue = headerArr[i].substring(headerArr[i].indexOf(":") + 1).trim();
				httppost.addHeader(headerKey[0], headerValue);
			}
		}
		if (!buildCookieHeader().equals("")) {
			httppost.addHeader("Cookie", buildCookieHeader());
		}

		String returnStr = "";
		try {
			HttpResponse response = client.execute(httppost, context);
			String receiveMessage = "";
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				String contentCharSet = "UTF-8";
				returnStr = new String(EntityUtils.toByteArray(response.getEntity()), contentCharSet);
				return returnStr;
			} else {
				String contentCharSet = "UTF-8";
				receiveMessage = new String(EntityUtils.toByteArray(response.getEntity()), contentCharSet);
				return receiveMessage;
			}
		} catch (IOException e) {
			throw e;
		}
	}

	@SneakyThrows
	public String getString(String url, String body, String charset, String headers) throws IOException {

		HttpGet get = new HttpGet(url);
		try {
			get.setURI(new URI(url));
		} catch (URISyntaxException e) {
		}
		if ("".equals(charset) || "undefined".equals(charset)) {
			charset = "utf-8";
		}

		String[] headerArr = headers.split("@");
		for (int i = 0; i < headerArr.length; i++) {
			String[] headerKey = headerArr[i].split(":");
			if (headerKey.length >= 2) {
				String headerValue = headerArr[i].substring(headerArr[i].indexOf(":") + 1).trim();
				get.addHeader(headerKey[0], headerValue);
			}
		}

		String returnStr = "";
		try {
			HttpClientParams.setRedirecting(client.getParams(), true);

			HttpResponse response = client.execute(get, context);

			String receiveMessage = "";
			// The body is decoded with the getContentCharset result for any status code.
			String contentCharSet = getContentCharset(response.getAllHeaders());
			receiveMessage = EntityUtils.toString(response.getEntity(), contentCharSet);

			return receiveMessage;

		} catch (IOException e) {
			throw e;
		}
	}

	/**
	 * Returns {body, headers}, with each response header written as "Name:Value\r\n". charset
	 * encodes the request body and decodes the response body.
	 */
	@SneakyThrows
	public String[] postWithHeaders(String url, String body, String charset, String headers) throws IOException {

		HttpPost httppost = new HttpPost(url);
		String[] returnArray = new String[2];
		try {
			try {
				httppost.setURI(new URI(url));
			} catch (URISyntaxException e) {
			}
			if ("".equals(charset) || "undefined".equals(charset)) {
				charset = "utf-8";
			}
			// The three-argument constructor sets a text/plain content type with the given
			// charset. An unsupported charset raises UnsupportedEncodingException, which is
			// rethrown.
			httppost.setEntity(new StringEntity(body, "text/plain", charset));

			String[] headerArr = headers.split("\r\n");
			for (int i = 0; i < headerArr.length; i++) {
				String[] headerKey = headerArr[i].split(":");
				if (headerKey.length >= 2) {
					String headerValue = headerArr[i].substring(headerArr[i].indexOf(":") + 1).trim();
					httppost.addHeader(headerKey[0], headerValue);
				}
			}
			if (!buildCookieHeader().equals("")) {
				httppost.addHeader("Cookie", buildCookieHeader());
			}
		} catch (UnsupportedEncodingException e) {
			throw e;
		}

		String returnStr = "";
		String returnHeaders = "";
		try {
			HttpClientParams.setRedirecting(client.getParams(), true);
			HttpResponse response = client.execute(httppost, context);
			for (Header header : response.getAllHeaders()) {
				// Each header becomes its own line, so a repeated header name appears once per
				// occurrence.
				returnHeaders += header.getName() + ":" + header.getValue() + "\r\n";
			}

			byte[] buffer = new byte[1024];
			int len = 0;
			ByteArrayOutputStream bytestream = new ByteArrayOutputStream();
			InputStream ins = response.getEntity().getContent();
			while ((len = ins.read(buffer)) != -1) {
				bytestream.write(buffer, 0, len);
			}
			// Decodes with the caller's charset, not with any charset named in the response
			// headers.
			String str = bytestream.toString(charset);
			ins.close();
			bytestream.close();

			returnArray[0] = str;
			returnArray[1] = returnHeaders;

			return returnArray;
		} catch (IOException e) {
			throw e;
		}

	}

	@SneakyThrows
	public String[] getWithHeaders(String url, String body, String charset, String headers) throws IOException {

		// Works like postWithHeaders but as a GET with no entity, and it adds no Cookie header
		// from the map.
		HttpGet get = new HttpGet(url);
		try {
			get.setURI(new URI(url));
		} catch (URISyntaxException e) {
		}
		if ("".equals(charset) || "undefined".equals(charset)) {
			charset = "utf-8";
		}

		String[] headerArr = headers.split("\r\n");
		for (int i = 0; i < headerArr.length; i++) {
			String[] headerKey = headerArr[i].split(":");
			if (headerKey.length >= 2) {
				String headerValue = headerArr[i].substring(headerArr[i].indexOf(":") + 1).trim();
				get.addHeader(headerKey[0], headerValue);
			}
		}

		String[] returnArray = new String[2];
		String returnStr = "";
		String returnHeaders = "";
		try {
			HttpClientParams.setRedirecting(client.getParams(), true);

			HttpResponse response = client.execute(get, context);

			for (Header header : response.getAllHeaders()) {
				returnHeaders += header.getName() + ":" + header.getValue() + "\r\n";
			}

			byte[] buffer = new byte[1024];
			int len = 0;
			ByteArrayOutputStream bytestream = new ByteArrayOutputStream();
			InputStream ins = response.getEntity().getContent();
			while ((len = ins.read(buffer)) != -1) {
				bytestream.write(buffer, 0, len);
			}
			// Decodes with the caller's charset, as postWithHeaders does.
			returnStr = bytestream.toString(charset);
			ins.close();
			bytestream.close();

			returnArray[0] = returnStr;
			returnArray[1] = returnHeaders;

			return returnArray;

		} catch (IOException e) {
			throw e;
		}
	}

	/**
	 * Returns the raw response bytes. Cookies from the map are not added, and an error while
	 * reading the body propagates unchecked.
	 */
	@SneakyThrows
	public byte[] postBytes(String url, String body, String charset, String headers) {

		HttpPost httppost = new HttpPost(url);
		try {
			httppost.setURI(new URI(url));
		} catch (URISyntaxException e) {
		}
		if ("".equals(charset) || "undefined".equals(charset)) {
			charset = "utf-8";
		}
		// The charset, defaulted as in the other methods, encodes the request body.
		httppost.setEntity(new StringEntity(body, charset));

		// Lines are not checked for a colon, so a line without one becomes both the header name
		// and the value.
		String[] headerArr = headers.split("\r\n");
		for (int i = 0; i < headerArr.length; i++) {
			String[] headerKey = headerArr[i].split(":");
			String headerValue = headerArr[i].substring(headerArr[i].indexOf(":") + 1).trim();
			httppost.addHeader(headerKey[0], headerValue);
		}

		InputStream instream = null;
		try {
			HttpClientParams.setRedirecting(client.getParams(), true);
			HttpResponse response = client.execute(httppost, context);

			// read the whole response content, then close the streams
			ByteArrayBuffer bytearraybuffer = null;
			try {
				instream = response.getEntity().getContent();
				bytearraybuffer = new ByteArrayBuffer();
				bytearraybuffer.readFrom(instream);

			} catch (Exception e) {
				throw e;
			} finally {
				// Failures while closing are ignored, so an exception from reading, rethrown at
				// 634, is not replaced by one from closing.
				try {
					if (bytearraybuffer != null)
						bytearraybuffer.close();
				} catch (Exception e) {

				}
				try {
					if (instream != null)
						instream.close();
				} catch (Exception e) {

				}
			}
			return bytearraybuffer.getBuffer();
		} catch (IOException e) {
			throw e;
		}
	}

	@SneakyThrows
	public byte[] getBytes(String url, String body, String charset, String headers) {

		HttpGet get = new HttpGet(url);
		try {
			get.setURI(new URI(url));
		} catch (URISyntaxException e) {
		}
		if ("".equals(charset) || "undefined".equals(charset)) {
			charset = "utf-8";
		}

		String[] headerArr = headers.split("\r\n");
		for (int i = 0; i < headerArr.length; i++) {
			String[] headerKey = headerArr[i].split(":");
			String headerValue = headerArr[i].substring(headerArr[i].indexOf(":") + 1).trim();
			get.addHeader(headerKey[0], headerValue);
		}

		InputStream instream = null;
		try {
			HttpClientParams.setRedirecting(client.getParams(), true);
			HttpResponse response = client.execute(get, context);
			// read the whole response content, then close the streams
			ByteArrayBuffer bytearraybuffer = null;
			try {
				instream = response.getEntity().getContent();
				bytearraybuffer = new ByteArrayBuffer();
				bytearraybuffer.readFrom(instream);
			} catch (Exception e) {
				throw e;
			} finally {
				// As in postBytes, close failures are ignored so they cannot mask a read error.
				try {
					if (bytearraybuffer != null)
						bytearraybuffer.close();
				} catch (Exception e) {
				}
				try {
					if (instream != null)
						instream.close();
				} catch (Exception e) {
				}
			}
			return bytearraybuffer.getBuffer();

		} catch (IOException e) {
			throw e;
		}
	}
}
