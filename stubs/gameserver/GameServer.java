/*
 * Stand-in for the game's servers (chat upload, translation, payments) and for Google's speech
 * recognition endpoint, which the plug-in reaches over HTTP. One small program on the JDK's
 * com.sun.net.httpserver; every answer is computed from the request.
 *
 * Game server: start() binds 127.0.0.1 on a free port; url() is "http://127.0.0.1:PORT/" (the value
 * for UnityChatPlugin.HttpHost, ChatHttpHost and TransHttpHost). Routes on url() are chosen by the
 * query parameter r; the payment routes take a JSON body and answer JSON with "error_code":
 *   POST ?r=chat/Upload&hashid=H&type=voice|photo   body = the file. Stored and served back (GET) at
 *        fileUrl(type, H) = url()+"files/<type>/H" + ".wb+" (voice) or ".jpg" (photo).
 *        Answers {"error_code":0,"hashid":H,"url":<that url>}; no hashid or another type: 400.
 *   POST ?r=chat/translate   form hashid, tl, is_cn, q. Answers {"valid":true,"result":1,"url":T,"regex":R}
 *        ({"valid":false,"result":0} without q or tl). T = url()+"translate_a/single?client=gtx&sl=auto&tl=<tl>&dt=t&q=<q>",
 *        whose GET answers [[["[<tl>] <q>","<q>",null,null,1]],null,"<source>"]: the translation is the
 *        text behind its target language in brackets; source is guessed from the text's script
 *        (ko, ja, zh-CN, ru, ar, th, else en). R finds the first translated segment in that answer.
 *   POST ?r=pay/google/getkey      {"packageName":P} -> {"error_code":0,"publicKey":K}; no packageName:
 *        error_code 1. K = IabHelper.storePublicKey(), the public half of the billing stand-in's store
 *        key for the app (X.509, Base64), as a game server holds the key its store gave it.
 *   POST ?r=pay/google/getorderid  order data; its item is the first of "item", "productId",
 *        "transactionType" -> {"error_code":0,"orderId":"O<n>","item":item}; no item: error_code 4.
 *   POST ?r=pay/google/deliver     {"purchaseData":<purchase JSON>,"signature":S} -> {"error_code":0,
 *        "orderId":<its orderId>,"remark":<its productId>}; either missing/empty or purchaseData not JSON: error_code 2.
 *   POST ?r=pay/gionee/getorderid  {"uin","serverId","transactionType","remark"} -> as pay/google/getorderid.
 *   Amazon, the three URLs of PaymentManager.init(activity, amazonUrls()) (request, getkey, deliver;
 *   the getkey URL is only held, never requested):
 *   POST ?r=pay/amazon/getorderid  {"productId":sku} -> as pay/google/getorderid.
 *   POST ?r=pay/amazon/deliver     {"orderId":<from getorderid>,"receiptId":R,"userId":U} -> {"error_code":0,
 *        "orderId":..,"remark":<the order's item>}; unknown orderId: error_code 3; no receiptId: error_code 2.
 *   Anything else: 404. count(route) tells how many requests a route (the r value, or the path) got.
 *
 * Speech: startSpeech() serves HTTPS on 127.0.0.1:443 with a certificate for www.google.com (and
 * voice-proxy.example) made at run time by the JDK's keytool; the JVM's hosts file
 * (-Djdk.net.hosts.file) points those names at 127.0.0.1, and trustSpeech() makes HttpsURLConnection
 * trust that certificate. POST /speech-api/full-duplex/v1/up with a FLAC body: the stand-in reads its
 * STREAMINFO and answers 8 bytes (the length of what follows, big-endian) and then a
 * SpeechRecognitionEvent whose first result has one alternative whose transcript is
 * String.format(Locale.US, "%.1f seconds at %d Hz", totalSamples / (double) sampleRate, sampleRate).
 * Asked for interim results (the query names "interim"), it follows with one result for each tenth
 * of a second heard, the time heard so far ("0.1 seconds", "0.2 seconds", ...), so that a longer
 * utterance gets a longer answer.
 * A body that is not FLAC: 400.
 */
package gameserver;

import com.android.vending.billing.IabHelper;
import com.google.protobuf.nano.MessageNano;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import content.proto.nano.GoogleStreamingApi;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONObject;

public class GameServer implements HttpHandler {

	private static final String PASS = "speech";
	private static File keystoreFile;
	private static HttpsServer speechServer;

	private final HttpServer server;
	private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "GameServer");
		t.setDaemon(true);
		return t;
	});
	private final Map<String, byte[]> files = new ConcurrentHashMap<>();
	private final Map<String, String> orders = new ConcurrentHashMap<>();
	private final AtomicLong orderSeq = new AtomicLong();
	private final List<String> routes = Collections.synchronizedList(new ArrayList<>());

	private GameServer() throws Exception {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
		server.createContext("/", this);
		server.setExecutor(executor);
		server.start();
	}

	public static GameServer start() {
		try {
			return new GameServer();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	/** the request, getkey and deliver URLs, one a line, as PaymentManager.init takes them */
	public String amazonUrls() {
		return url() + "?r=pay/amazon/getorderid\n" + url() + "?r=pay/amazon/getkey\n" + url() + "?r=pay/amazon/deliver";
	}

	public String fileUrl(String type, String hashId) {
		return url() + "files/" + type + "/" + hashId + ("voice".equals(type) ? ".wb+" : ".jpg");
	}

	public int count(String route) {
		synchronized (routes) {
			return Collections.frequency(routes, route);
		}
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		try {
			byte[] body = ex.getRequestBody().readAllBytes();
			String path = ex.getRequestURI().getPath();
			Map<String, String> query = parse(ex.getRequestURI().getRawQuery());
			String route = "/".equals(path) && query.containsKey("r") ? query.get("r") : path;
			routes.add(route);
			if (path.startsWith("/files/")) {
				byte[] data = files.get(path);
				send(ex, data == null ? 404 : 200, "application/octet-stream", data == null ? new byte[0] : data);
			} else if (path.equals("/translate_a/single")) {
				googleTranslate(ex, query);
			} else if (!path.equals("/")) {
				send(ex, 404, "text/plain", new byte[0]);
			} else if (route.equals("chat/Upload")) {
				upload(ex, query, body);
			} else if (route.equals("chat/translate")) {
				translate(ex, parse(new String(body, StandardCharsets.UTF_8)));
			} else if (route.equals("pay/google/getkey")) {
				JSONObject in = json(body);
				sendJson(ex, in.optString("packageName").isEmpty() ? error(1)
						: error(0).put("publicKey", IabHelper.storePublicKey()));
			} else if (route.equals("pay/google/getorderid") || route.equals("pay/gionee/getorderid")
					|| route.equals("pay/amazon/getorderid")) {
				order(ex, json(body));
			} else if (route.equals("pay/google/deliver")) {
				googleDeliver(ex, json(body));
			} else if (route.equals("pay/amazon/deliver")) {
				JSONObject in = json(body);
				String item = orders.get(in.optString("orderId"));
				sendJson(ex, item == null ? error(3) : in.optString("receiptId").isEmpty() ? error(2)
						: error(0).put("orderId", in.optString("orderId")).put("remark", item));
			} else {
				send(ex, 404, "text/plain", new byte[0]);
			}
		} catch (Exception e) {
			send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	private void upload(HttpExchange ex, Map<String, String> query, byte[] body) throws Exception {
		String type = query.get("type");
		String hashId = query.get("hashid");
		if (hashId == null || hashId.isEmpty() || !("voice".equals(type) || "photo".equals(type))) {
			send(ex, 400, "text/plain", new byte[0]);
			return;
		}
		String fileUrl = fileUrl(type, hashId);
		files.put(fileUrl.substring(url().length() - 1), body);
		sendJson(ex, error(0).put("hashid", hashId).put("url", fileUrl));
	}

	private void translate(HttpExchange ex, Map<String, String> form) throws Exception {
		String tl = form.get("tl");
		String q = form.get("q");
		if (tl == null || tl.isEmpty() || q == null) {
			sendJson(ex, new JSONObject().put("valid", false).put("result", 0));
			return;
		}
		String url = url() + "translate_a/single?client=gtx&sl=auto&tl=" + enc(tl) + "&dt=t&q=" + enc(q);
		sendJson(ex, new JSONObject().put("valid", true).put("result", 1).put("url", url)
				.put("regex", "(?<=\\[\\[\\[\")(?:[^\"\\\\]|\\\\.)*"));
	}

	private void googleTranslate(HttpExchange ex, Map<String, String> query) throws Exception {
		String tl = query.get("tl");
		String q = query.get("q");
		if (tl == null || q == null) {
			send(ex, 400, "text/plain", new byte[0]);
			return;
		}
		JSONArray segment = new JSONArray().put("[" + tl + "] " + q).put(q).put(JSONObject.NULL).put(JSONObject.NULL).put(1);
		JSONArray answer = new JSONArray().put(new JSONArray().put(segment)).put(JSONObject.NULL).put(sourceLanguage(q));
		send(ex, 200, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static String sourceLanguage(String text) {
		for (int i = 0; i < text.length(); i++) {
			if (!Character.isLetter(text.charAt(i))) {
				continue;
			}
			// Only the first letter's script picks the source language, so "Hello мир" gives en;
			// Google's service detects the language of the text as a whole.
			switch (Character.UnicodeScript.of(text.codePointAt(i))) {
			case HANGUL: return "ko";
			case HIRAGANA: case KATAKANA: return "ja";
			case HAN: return "zh-CN";
			case CYRILLIC: return "ru";
			case ARABIC: return "ar";
			case THAI: return "th";
			default: return "en";
			}
		}
		return "en";
	}

	private void order(HttpExchange ex, JSONObject in) throws Exception {
		String item = "";
		for (String key : new String[] { "item", "productId", "transactionType" }) {
			if (item.isEmpty()) {
				item = in.optString(key);
			}
		}
		if (item.isEmpty()) {
			sendJson(ex, error(4));
			return;
		}
		String orderId = "O" + orderSeq.incrementAndGet();
		orders.put(orderId, item);
		sendJson(ex, error(0).put("orderId", orderId).put("item", item));
	}

	private void googleDeliver(HttpExchange ex, JSONObject in) throws Exception {
		JSONObject purchase;
		try {
			purchase = new JSONObject(in.optString("purchaseData"));
		} catch (Exception e) {
			purchase = null;
		}
		if (purchase == null || in.optString("signature").isEmpty()) {
			sendJson(ex, error(2));
			return;
		}
		sendJson(ex, error(0).put("orderId", purchase.optString("orderId")).put("remark", purchase.optString("productId")));
	}

	private static JSONObject error(int code) throws Exception {
		return new JSONObject().put("error_code", code);
	}

	private static JSONObject json(byte[] body) {
		try {
			return new JSONObject(new String(body, StandardCharsets.UTF_8));
		} catch (Exception e) {
			return new JSONObject();
		}
	}

	private static String enc(String s) throws IOException {
		return URLEncoder.encode(s, "utf-8");
	}

	private static Map<String, String> parse(String query) throws IOException {
		Map<String, String> map = new HashMap<>();
		if (query == null || query.isEmpty()) {
			return map;
		}
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "utf-8");
			map.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "utf-8"));
		}
		return map;
	}

	private static void sendJson(HttpExchange ex, JSONObject json) throws IOException {
		send(ex, 200, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int code, String type, byte[] data) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
		OutputStream out = ex.getResponseBody();
		out.write(data);
		out.close();
	}

	// ---- speech ----

	public static synchronized void startSpeech() {
		if (speechServer != null) {
			return;
		}
		try {
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(keystore(), PASS.toCharArray());
			SSLContext ctx = SSLContext.getInstance("TLS");
			ctx.init(kmf.getKeyManagers(), null, null);
			HttpsServer https = null;
			// another test JVM on this machine may hold the port for a while
			for (int tries = 0; https == null; tries++) {
				try {
					https = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 443), 0);
				} catch (BindException e) {
					if (tries >= 60) {
						throw e;
					}
					Thread.sleep(1000);
				}
			}
			https.setHttpsConfigurator(new HttpsConfigurator(ctx));
			https.createContext("/speech-api/full-duplex/v1/up", GameServer::speech);
			https.setExecutor(Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "SpeechServer");
				t.setDaemon(true);
				return t;
			}));
			https.start();
			speechServer = https;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** makes HttpsURLConnection trust the speech stand-in's certificate */
	public static synchronized void trustSpeech() {
		try {
			KeyStore trust = KeyStore.getInstance(KeyStore.getDefaultType());
			trust.load(null, null);
			trust.setCertificateEntry("speech", keystore().getCertificate("speech"));
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(trust);
			SSLContext ctx = SSLContext.getInstance("TLS");
			ctx.init(null, tmf.getTrustManagers(), null);
			HttpsURLConnection.setDefaultSSLSocketFactory(ctx.getSocketFactory());
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static synchronized KeyStore keystore() throws Exception {
		if (keystoreFile == null) {
			File dir = Files.createTempDirectory("speech").toFile();
			File file = new File(dir, "speech.p12");
			Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
					"-alias", "speech", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
					"-dname", "CN=www.google.com", "-ext", "SAN=dns:www.google.com,dns:voice-proxy.example,ip:127.0.0.1",
					"-storetype", "PKCS12", "-keystore", file.getPath(), "-storepass", PASS, "-keypass", PASS)
					.redirectErrorStream(true).start();
			String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			if (p.waitFor() != 0) {
				throw new IOException("keytool: " + out);
			}
			file.deleteOnExit();
			dir.deleteOnExit();
			keystoreFile = file;
		}
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keystoreFile)) {
			ks.load(in, PASS.toCharArray());
		}
		return ks;
	}

	private static void speech(HttpExchange ex) throws IOException {
		byte[] flac = ex.getRequestBody().readAllBytes();
		// "fLaC", then the first metadata block, which must be STREAMINFO (type 0, 34 bytes)
		if (flac.length < 42 || flac[0] != 'f' || flac[1] != 'L' || flac[2] != 'a' || flac[3] != 'C'
				|| (flac[4] & 0x7f) != 0) {
			send(ex, 400, "text/plain", new byte[0]);
			return;
		}
		// 20 bits sample rate, 3 bits channels-1, 5 bits bits-per-sample-1, 36 bits total samples
		long bits = ByteBuffer.wrap(flac, 18, 8).getLong();
		int sampleRate = (int) (bits >>> 44);
		long totalSamples = bits & 0xFFFFFFFFFL;
		List<GoogleStreamingApi.SpeechRecognitionResult> results = new ArrayList<>();
		results.add(result(String.format(Locale.US, "%.1f seconds at %d Hz",
				sampleRate == 0 ? 0.0 : totalSamples / (double) sampleRate, sampleRate)));
		String query = ex.getRequestURI().getQuery();
		long tenths = sampleRate == 0 ? 0 : totalSamples * 10 / sampleRate;
		for (long i = 1; query != null && query.contains("interim") && i <= tenths; i++) {
			results.add(result(String.format(Locale.US, "%.1f seconds", i / 10.0)));
		}
		GoogleStreamingApi.SpeechRecognitionEvent event = new GoogleStreamingApi.SpeechRecognitionEvent();
		event.result = results.toArray(new GoogleStreamingApi.SpeechRecognitionResult[0]);
		byte[] message = MessageNano.toByteArray(event);
		ByteArrayOutputStream answer = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(answer);
		out.writeLong(message.length);
		out.write(message);
		send(ex, 200, "application/octet-stream", answer.toByteArray());
	}

	/** a speech result with one alternative, this transcript */
	private static GoogleStreamingApi.SpeechRecognitionResult result(String transcript) {
		GoogleStreamingApi.SpeechRecognitionAlternative alternative = new GoogleStreamingApi.SpeechRecognitionAlternative();
		alternative.transcript = transcript;
		GoogleStreamingApi.SpeechRecognitionResult result = new GoogleStreamingApi.SpeechRecognitionResult();
		result.alternative = new GoogleStreamingApi.SpeechRecognitionAlternative[] { alternative };
		return result;
	}
}
