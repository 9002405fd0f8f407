/*
 * Stand-in for Twitter's API, which can't be had here: a small HTTP server on this machine with
 * the endpoints twitter4j 4.0.7 calls for this app. It issues request tokens, approves them on
 * the authorization page, trades an approved one and its verifier for an access token, and keeps
 * the text and media of each status posted with an access token it issued. twitter4j finds it
 * through twitter4j.properties, whose restBaseURL names its port. See README, "Stand-ins".
 */
package twitterapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicLong;

public class TwitterApiServer {

	/** One status that was posted: its text and the bytes of its media. */
	public static class Post {
		public final String text;
		public final byte[] media;

		Post(String text, byte[] media) {
			this.text = text;
			this.media = media;
		}
	}

	private static class RequestToken {
		final String secret;
		final String callback;
		String verifier;

		RequestToken(String secret, String callback) {
			this.secret = secret;
			this.callback = callback;
		}
	}

	private final SecureRandom mRandom = new SecureRandom();
	private final AtomicLong mStatusId = new AtomicLong(1000);
	private final Map<String, RequestToken> mRequestTokens = new HashMap<String, RequestToken>();
	private final Map<String, String> mAccessTokens = new HashMap<String, String>();
	private final List<Post> mPosts = new ArrayList<Post>();
	private final HttpServer mServer;

	/** Starts on the loopback address, at the port of twitter4j.properties' restBaseURL. */
	public static TwitterApiServer start() throws IOException {
		Properties props = new Properties();
		try (InputStream in = TwitterApiServer.class.getResourceAsStream("/twitter4j.properties")) {
			props.load(in);
		}
		int port = URI.create(props.getProperty("restBaseURL")).getPort();
		return new TwitterApiServer(port);
	}

	public TwitterApiServer(int port) throws IOException {
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		mServer.createContext("/oauth/request_token", this::requestToken);
		mServer.createContext("/oauth/authorize", this::authorize);
		mServer.createContext("/oauth/access_token", this::accessToken);
		mServer.createContext("/1.1/statuses/update_with_media.json", this::updateWithMedia);
		mServer.start();
	}

	public void stop() {
		mServer.stop(0);
	}

	public synchronized List<Post> getPosts() {
		return new ArrayList<Post>(mPosts);
	}

	public static void main(String[] args) throws IOException {
		start();
		System.out.println("Twitter API stand-in listening; stop it with Ctrl-C");
	}

	//------------------------------------------------------------------------
	// endpoints
	//------------------------------------------------------------------------
	private synchronized void requestToken(HttpExchange exchange) throws IOException {
		Map<String, String> oauth = oauthParams(exchange);
		String callback = oauth.get("oauth_callback");
		// Checks only that a consumer key and a callback are present; Twitter also verifies the
		// OAuth signature, which is never checked here.
		if (!"POST".equals(exchange.getRequestMethod()) || oauth.get("oauth_consumer_key") == null || callback == null) {
			send(exchange, 401, "text/plain", "Failed to validate oauth signature and token");
			return;
		}
		String token = newToken();
		String secret = newToken();
		mRequestTokens.put(token, new RequestToken(secret, callback));
		send(exchange, 200, "text/plain", "oauth_token=" + token + "&oauth_token_secret=" + secret
				+ "&oauth_callback_confirmed=true");
	}

	/** The authorization page: approves at once and sends the browser back to the callback. */
	private synchronized void authorize(HttpExchange exchange) throws IOException {
		String token = form(exchange.getRequestURI().getRawQuery()).get("oauth_token");
		RequestToken requestToken = (token != null) ? mRequestTokens.get(token) : null;
		if (requestToken == null) {
			send(exchange, 403, "text/html", "<html><body>This request token is not valid.</body></html>");
			return;
		}
		requestToken.verifier = newToken();
		String location = requestToken.callback + (requestToken.callback.contains("?") ? "&" : "?")
				+ "oauth_token=" + encode(token) + "&oauth_verifier=" + encode(requestToken.verifier);
		exchange.getResponseHeaders().set("Location", location);
		send(exchange, 302, "text/html", "<html><body>Approved.</body></html>");
	}

	private synchronized void accessToken(HttpExchange exchange) throws IOException {
		Map<String, String> oauth = oauthParams(exchange);
		String token = oauth.get("oauth_token");
		RequestToken requestToken = (token != null) ? mRequestTokens.get(token) : null;
		// As with the request token, no signature or consumer key is checked, only a matching
		// verifier; the token is then removed, so it can be traded once.
		if (requestToken == null || requestToken.verifier == null
				|| !requestToken.verifier.equals(oauth.get("oauth_verifier"))) {
			send(exchange, 401, "text/plain", "Invalid request token.");
			return;
		}
		mRequestTokens.remove(token);
		String access = newToken();
		String secret = newToken();
		mAccessTokens.put(access, secret);
		send(exchange, 200, "text/plain", "oauth_token=" + access + "&oauth_token_secret=" + secret
				+ "&user_id=1&screen_name=standin");
	}

	private synchronized void updateWithMedia(HttpExchange exchange) throws IOException {
		String token = oauthParams(exchange).get("oauth_token");
		// Any access token this server issued is enough, with no signature check, unlike Twitter;
		// the code 89 and its message match Twitter's own answer for a bad token.
		if (token == null || !mAccessTokens.containsKey(token)) {
			sendError(exchange, 401, 89, "Invalid or expired token.");
			return;
		}
		String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
		int at = (contentType != null) ? contentType.indexOf("boundary=") : -1;
		if (!"POST".equals(exchange.getRequestMethod()) || at < 0) {
			sendError(exchange, 400, 44, "media parameter is missing.");
			return;
		}
		Map<String, byte[]> parts = multipart(readAll(exchange.getRequestBody()), contentType.substring(at + 9));
		byte[] status = parts.get("status");
		byte[] media = parts.get("media[]");
		if (status == null || media == null || media.length == 0) {
			sendError(exchange, 400, 44, "media parameter is missing.");
			return;
		}
		// No length limit is kept on the text, while Twitter refuses statuses that are too long.
		String text = new String(status, StandardCharsets.UTF_8);
		mPosts.add(new Post(text, media));

		long id = mStatusId.incrementAndGet();
		SimpleDateFormat format = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US);
		// Far fewer fields than Twitter's status object; ids count up from 1001 for each server
		// started.
		String json = "{\"id\":" + id + ",\"id_str\":\"" + id + "\",\"text\":\"" + jsonEscape(text) + "\""
				+ ",\"created_at\":\"" + format.format(new Date()) + "\""
				+ ",\"user\":{\"id\":1,\"id_str\":\"1\",\"screen_name\":\"standin\",\"name\":\"standin\"}}";
		send(exchange, 200, "application/json", json);
	}

	//------------------------------------------------------------------------
	// helpers
	//------------------------------------------------------------------------
	private String newToken() {
		byte[] bytes = new byte[16];
		mRandom.nextBytes(bytes);
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			sb.append(String.format("%02x", b));
		}
		return sb.toString();
	}

	/** The oauth_* parameters of the Authorization header, with those of a form body. */
	private static Map<String, String> oauthParams(HttpExchange exchange) throws IOException {
		Map<String, String> params = new HashMap<String, String>();
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
			params.putAll(form(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8)));
		}
		String header = exchange.getRequestHeaders().getFirst("Authorization");
		if (header == null || !header.startsWith("OAuth ")) {
			return params;
		}
		for (String pair : header.substring(6).split(",")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				String value = pair.substring(eq + 1).trim();
				if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
					value = value.substring(1, value.length() - 1);
				}
				params.put(pair.substring(0, eq).trim(), URLDecoder.decode(value, StandardCharsets.UTF_8));
			}
		}
		return params;
	}

	/** The parameters of a query string or form body, "a=1&b=2", decoded; none for null. */
	private static Map<String, String> form(String encoded) {
		Map<String, String> params = new HashMap<String, String>();
		if (encoded != null) {
			for (String pair : encoded.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return params;
	}

	/** The parts of a multipart/form-data body, by their names. */
	private static Map<String, byte[]> multipart(byte[] body, String boundary) {
		Map<String, byte[]> parts = new HashMap<String, byte[]>();
		byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int start = indexOf(body, delimiter, 0);
		while (start >= 0) {
			int headerStart = start + delimiter.length + 2;
			int next = indexOf(body, delimiter, headerStart);
			if (next < 0 || headerStart > body.length) {
				break;
			}
			int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headerStart);
			if (headerEnd > 0 && headerEnd < next) {
				String headers = new String(body, headerStart, headerEnd - headerStart, StandardCharsets.ISO_8859_1);
				int name = headers.indexOf("name=\"");
				if (name >= 0) {
					String key = headers.substring(name + 6, headers.indexOf('"', name + 6));
					int dataStart = headerEnd + 4;
					int dataEnd = next - 2;	// the CRLF before the delimiter
					byte[] data = new byte[Math.max(0, dataEnd - dataStart)];
					System.arraycopy(body, dataStart, data, 0, data.length);
					parts.put(key, data);
				}
			}
			start = next;
		}
		return parts;
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer:
		for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) != -1; ) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	private static String encode(String value) {
		return URLEncoder.encode(value, StandardCharsets.UTF_8);
	}

	private static String jsonEscape(String text) {
		StringBuilder sb = new StringBuilder();
		for (char c : text.toCharArray()) {
			if (c == '"' || c == '\\') {
				sb.append('\\').append(c);
			} else if (c < 0x20) {
				sb.append(String.format("\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	private static void sendError(HttpExchange exchange, int status, int code, String message) throws IOException {
		send(exchange, status, "application/json",
				"{\"errors\":[{\"code\":" + code + ",\"message\":\"" + jsonEscape(message) + "\"}]}");
	}

	private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
		exchange.close();
	}
}
