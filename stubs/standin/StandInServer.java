// Stand-in for the studio's servers, which can't be had here: the store (store.php), the content
// server (pack zips and promo images), the feedback address, the error log and sendmail, on one
// JDK HTTP server on this machine. The app's fixed host names reach it through stubs/hosts
// (-Djdk.net.hosts.file); the feedback address through AppSettings.urlFeedback.
//
// Run it alone with: java -cp target/classes:<json-smart jar> standin.StandInServer [port]
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

public class StandInServer {

	public static final String CATALOG = "stubs/standin/catalog.json";

	/** What was posted to each path, in order. */
	public static final Map<String, List<String>> posted = Collections.synchronizedMap(new HashMap<String, List<String>>());

	private static final Pattern ZIP = Pattern.compile("/CDN/bebops/p(\\d+)(_free)?\\.zip");
	private static final Pattern PROMO = Pattern.compile("/CDN/bebops/b(\\d+)_promo\\.png");

	private final String catalog;
	private final JSONObject catalogJson;
	private final Map<String, byte[]> built = new HashMap<String, byte[]>();
	private HttpServer server;

	public StandInServer() throws IOException {
		catalog = new String(Files.readAllBytes(Paths.get(CATALOG)), StandardCharsets.UTF_8);
		catalogJson = (JSONObject) JSONValue.parse(catalog);
	}

	public static void main(String[] args) throws IOException {
		new StandInServer().start(args.length > 0 ? Integer.parseInt(args[0]) : 80);
		System.out.println("Stand-in server on port " + (args.length > 0 ? args[0] : "80"));
	}

	public StandInServer start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
		return this;
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath().replaceAll("/+", "/");
		byte[] body = exchange.getRequestBody().readAllBytes();
		if ("POST".equals(exchange.getRequestMethod())) {
			String text = new String(body, StandardCharsets.UTF_8);
			posted.computeIfAbsent(path, p -> Collections.synchronizedList(new ArrayList<String>())).add(text);
			if (path.equals("/API/Feedback/message.php")) {
				JSONObject form = (JSONObject) JSONValue.parse(text);
				boolean ok = form != null && form.get("name") != null && form.get("from") != null && form.get("body") != null;
				answer(exchange, 200, (ok ? "{result:\"ok\"}" : "{result:\"nok\"}").getBytes(StandardCharsets.UTF_8));
			} else {
				answer(exchange, 200, "OK".getBytes(StandardCharsets.UTF_8));
			}
			return;
		}
		if (path.equals("/BeBops/iOS/store.php")) {
			// a client that has this config version or a newer one gets nothing new
			Matcher v = Pattern.compile("(?:^|&)v=(\\d+)").matcher(String.valueOf(exchange.getRequestURI().getQuery()));
			int version = (Integer) ((JSONObject) catalogJson.get("config")).get("version");
			boolean behind = v.find() && Integer.parseInt(v.group(1)) < version;
			answer(exchange, 200, behind ? catalog.getBytes(StandardCharsets.UTF_8) : new byte[0]);
			return;
		}
		byte[] content;
		synchronized (built) {
			content = built.get(path);
			if (content == null) {
				content = build(path);
				built.put(path, content);
			}
		}
		if (content == null) {
			answer(exchange, 404, new byte[0]);
		} else {
			answer(exchange, 200, content);
		}
	}

	/** Sends with Content-Length, in pieces as a network would. */
	private static void answer(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			for (int i = 0; i < body.length; i += 8192) {
				out.write(body, i, Math.min(8192, body.length - i));
				out.flush();
				if (body.length > 65536) {
					Thread.sleep(5);
				}
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	private byte[] build(String path) throws IOException {
		Matcher zip = ZIP.matcher(path);
		if (zip.matches()) {
			JSONObject pack = find("packs", "packIdentifier", Integer.parseInt(zip.group(1)));
			return pack == null ? null : packZip(pack, zip.group(2) != null);
		}
		Matcher promo = PROMO.matcher(path);
		if (promo.matches() && find("promos", "promoIdentifier", Integer.parseInt(promo.group(1))) != null) {
			return Art.png(200, 150, 0xFFE040A0, false);
		}
		return null;
	}

	private JSONObject find(String list, String key, int id) {
		for (Object o : (JSONArray) catalogJson.get(list)) {
			if (((Integer) ((JSONObject) o).get(key)) == id) {
				return (JSONObject) o;
			}
		}
		return null;
	}

	/**
	 * The free zip holds the pack's thumbnail and promo image, every sample's thumbnail and the free
	 * samples' sheets, frames and sounds; the full zip holds every sample in every variation. Each
	 * sound lasts as long as the 284 frames the stage runs at 66 ms each.
	 */
	private static byte[] packZip(JSONObject pack, boolean free) throws IOException {
		int p = (Integer) pack.get("packIdentifier");
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		put(zip, "p" + p + ".png", Art.png(120, 120, Art.color(p, 0), true));
		put(zip, "p" + p + "_promo.png", Art.png(200, 150, Art.color(p, 0), false));
		for (Object o : (JSONArray) pack.get("packSamples")) {
			JSONObject sample = (JSONObject) o;
			int s = (Integer) sample.get("sampleIdentifier");
			put(zip, "t" + p + "_s" + s + ".png", Art.png(106, 130, Art.color(p, s), false));
			if (free && (Integer) sample.get("sampleIsFree") == 0) {
				continue;
			}
			for (int v = 1; v <= (Integer) sample.get("sampleVariations"); v++) {
				String name = String.format("p%d_s%d_v%d", p, s, v);
				put(zip, name + ".png", Art.sheet(Art.color(s, v)));
				put(zip, name + ".json", Art.frames(name).getBytes(StandardCharsets.UTF_8));
				put(zip, name + ".wav", Art.wav(284 * 66, 220 + 40 * s + 20 * v));
			}
		}
		zip.close();
		return bytes.toByteArray();
	}

	private static void put(ZipOutputStream zip, String name, byte[] data) throws IOException {
		zip.putNextEntry(new ZipEntry(name));
		zip.write(data);
		zip.closeEntry();
	}
}
