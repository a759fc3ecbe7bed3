/*
 * Sends one HTTP request per call, built from what an HttpBuilder collects: a URL, a flat list of
 * query name/value pairs, ordered headers and a body stream. get, post and postStream all go
 * through open, which joins the query onto the URL, applies the timeouts and headers, streams the
 * body for POST, and checks the status before anything is read. readString then reads the whole
 * answer as UTF-8. getStreamExt and postStream hand the open stream to the caller, who must close
 * it.
 */
package com.lorrotor.androidplugin.network;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Small HTTP client over HttpURLConnection. A builder collects the URL, the query pairs, the
 * headers and the body; get/post send it. Any answer outside 2xx is an IOException.
 */
public class Http {

	private final static Charset UTF8 = Charset.forName("utf-8");

	public interface UploadProcessListener {
		/** progress is the share of the body sent, 0..1 */
		public void onProcessUpdate(float progress);
	}

	/**
	 * Filled only by getStreamExt.
	 */
	public static class HttpResult {
		/** the open response stream (an InputStream) */
		public Object data;
		/** response headers, names in lower case */
		public Map<String, List<String>> header;
	}

	public static class HttpBuilder {
		/**
		 * The connect limit is 15 s and the read limit 30 s, in milliseconds, for every request.
		 */
		private final static int CONNECT_TIMEOUT = 15000;
		private final static int READ_TIMEOUT = 30000;

		private String url;
		/**
		 * Flat list in which even indexes are names and odd indexes are values; encode reads it in
		 * twos.
		 */
		private final ArrayList<String> query = new ArrayList<String>();
		/**
		 * Keeps headers in insertion order; setting a name again replaces its value.
		 */
		private final LinkedHashMap<String, String> headers = new LinkedHashMap<String, String>();
		private InputStream body;

		public HttpBuilder() {
		}

		public HttpBuilder(String url) {
			this.url = url;
		}

		public HttpBuilder url(String url) {
			this.url = url;
			return this;
		}

		/** name/value pairs that replace the query pairs given so far */
		public HttpBuilder queryString(String... pairs) {
			query.clear();
			return appendqueryString(pairs);
		}

		/** name/value pairs added to the query */
		public HttpBuilder appendqueryString(String... pairs) {
			for (String s : pairs) {
				query.add(s);
			}
			return this;
		}

		public HttpBuilder header(String name, String value) {
			headers.put(name, value);
			return this;
		}

		public HttpBuilder body(byte[] data) {
			body = new ByteArrayInputStream(data);
			return this;
		}

		/** name/value pairs sent as application/x-www-form-urlencoded */
		public HttpBuilder formBody(String... pairs) throws IOException {
			// Replaces any earlier body and Content-Type.
			header("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
			return body(encode(pairs).getBytes(UTF8));
		}

		public HttpBuilder inputStreamBody(InputStream in) {
			body = in;
			return this;
		}

		public String get() throws IOException {
			return readString(open("GET", null));
		}

		public String post() throws IOException {
			return readString(open("POST", null));
		}

		public String post(UploadProcessListener listener) throws IOException {
			return readString(open("POST", listener));
		}

		public InputStream postStream() throws IOException {
			return open("POST", null).getInputStream();
		}

		public HttpResult getStreamExt() throws IOException {
			HttpURLConnection conn = open("GET", null);
			HttpResult result = new HttpResult();
			result.header = new HashMap<String, List<String>>();
			for (Map.Entry<String, List<String>> e : conn.getHeaderFields().entrySet()) {
				// HttpURLConnection lists the status line under a null key, which is left out;
				// names are lower-cased so lookups don't depend on the server's case.
				if (e.getKey() != null) {
					result.header.put(e.getKey().toLowerCase(), e.getValue());
				}
			}
			result.data = conn.getInputStream();
			return result;
		}

		private HttpURLConnection open(String method, UploadProcessListener listener) throws IOException {
			String fullUrl = url;
			if (!query.isEmpty()) {
				fullUrl += (url.indexOf('?') < 0 ? "?" : "&") + encode(query.toArray(new String[0]));
			}
			HttpURLConnection conn = (HttpURLConnection) new URL(fullUrl).openConnection();
			conn.setConnectTimeout(CONNECT_TIMEOUT);
			conn.setReadTimeout(READ_TIMEOUT);
			conn.setRequestMethod(method);
			for (Map.Entry<String, String> e : headers.entrySet()) {
				conn.setRequestProperty(e.getKey(), e.getValue());
			}
			if ("POST".equals(method)) {
				conn.setDoOutput(true);
				// With no body, a zero-length POST is sent; the read loop then ends at once and
				// the listener is never called, so a total of 0 is never divided by.
				InputStream in = body != null ? body : new ByteArrayInputStream(new byte[0]);
				try {
					// For the ByteArrayInputStream that body() makes, available() is the whole
					// remaining length, so the fixed-length mode sends exactly that many bytes.
					long total = in.available();
					conn.setFixedLengthStreamingMode(total);
					OutputStream out = conn.getOutputStream();
					byte[] buffer = new byte[8192];
					long sent = 0;
					int len;
					while ((len = in.read(buffer)) > 0) {
						out.write(buffer, 0, len);
						sent += len;
						if (listener != null) {
							// The share of the total, e.g. 8192 of 20000 bytes gives about 0.41.
							listener.onProcessUpdate(sent * 1.0f / total);
						}
					}
					out.close();
				} finally {
					// The body is read to its end and closed here, so set it again before sending
					// another POST.
					in.close();
				}
			}
			// For GET, this call is what connects and sends the request.
			int code = conn.getResponseCode();
			// Integer division keeps the hundreds digit: 204 / 100 = 2 passes, while 304 / 100 = 3
			// throws after the connection is dropped.
			if (code / 100 != 2) {
				conn.disconnect();
				throw new IOException("HTTP " + code + " " + method + " " + fullUrl);
			}
			return conn;
		}

		/**
		 * Decodes as UTF-8 whatever charset the answer declares, and closes the stream even when
		 * reading fails.
		 */
		private static String readString(HttpURLConnection conn) throws IOException {
			InputStream in = conn.getInputStream();
			try {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				int len;
				while ((len = in.read(buffer)) > 0) {
					out.write(buffer, 0, len);
				}
				return new String(out.toByteArray(), UTF8);
			} finally {
				in.close();
			}
		}

		private static String encode(String... pairs) throws IOException {
			StringBuilder sb = new StringBuilder();
			// Stops before an unpaired last name, so ("a", "1", "b") gives "a=1"; a null value is
			// sent as empty, giving "a=".
			for (int i = 0; i + 1 < pairs.length; i += 2) {
				if (sb.length() > 0) {
					sb.append('&');
				}
				sb.append(URLEncoder.encode(pairs[i], "utf-8")).append('=')
						.append(URLEncoder.encode(pairs[i + 1] == null ? "" : pairs[i + 1], "utf-8"));
			}
			return sb.toString();
		}
	}
}
