/*
 * Stand-in for the game's server, on 127.0.0.1 at a free port. It serves the purchase catalog
 * (/catalog), registers pre-orders (/prepurchase, an empty account is refused with ret 1), credits a
 * purchase whose developerPayload is a registered order once (/notify), answers the version check
 * (/version) and serves the files it is given (/files/NAME). Each request is kept in requests.
 */
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * Every request goes through one handler that records its path and body, then answers from files
 * for /files/ paths or from answer() with the URL-decoded form; a null reply or any exception,
 * such as a missing form field, gives a 404 with no body.
 */
public class GameServer {
	public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	public final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();
	public String catalog;
	public int currentVersion = 1;
	public int minimumVersion = 1;
	public String updateType = "download";
	public String updateDesc = "New levels & fixes";
	private final Map<String, Boolean> credited = new ConcurrentHashMap<String, Boolean>();
	private final HttpServer server;

	public GameServer(String catalog) throws IOException {
		this.catalog = catalog;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				String path = exchange.getRequestURI().getPath();
				String body = new String(read(exchange.getRequestBody()), "UTF-8");
				requests.add(path + " " + body);
				byte[] reply;
				try {
					reply = path.startsWith("/files/") ? files.get(path.substring(7)) : answer(path, form(body)).getBytes("UTF-8");
				} catch (Exception e) {
					reply = null;
				}
				exchange.sendResponseHeaders(reply == null ? 404 : 200, reply == null ? -1 : reply.length);
				OutputStream os = exchange.getResponseBody();
				if (reply != null) os.write(reply);
				os.close();
			}
		});
		server.start();
	}

	public String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	public void stop() {
		server.stop(0);
	}

	String answer(String path, Map<String, String> form) throws Exception {
		if (path.equals("/catalog")) {
			return catalog;
		} else if (path.equals("/prepurchase")) {
			String account = form.get("account");
			if (account == null || account.isEmpty()) {
				return new JSONObject().put("ret", 1).put("error", "no account").toString();
			}
			String preOrder = "pre-" + form.get("order");
			credited.put(preOrder, false);
			return new JSONObject().put("ret", 0).put("preorder", preOrder).toString();
		} else if (path.equals("/notify")) {
			String order = new JSONObject(form.get("purchasedata")).optString("developerPayload");
			JSONObject reply = new JSONObject().put("is_recharge", Integer.parseInt(form.get("extra")));
			if (credited.replace(order, false, true)) {
				return reply.put("ret", 0).toString();
			}
			return reply.put("ret", -1).put("error", "order unknown or credited").toString();
		} else if (path.equals("/version")) {
			int code = Integer.parseInt(form.get("version_code"));
			// With minimumVersion 1 and currentVersion 3, version_code 0 gives 2, version_code 2
			// gives 1, and 3 or more gives 0.
			int result = code < minimumVersion ? 2 : code < currentVersion ? 1 : 0;
			return new JSONObject().put("result", result).put("ver", String.valueOf(currentVersion))
					.put("update_type", updateType).put("update_url", url("/files/update.apk"))
					.put("desc", URLEncoder.encode(updateDesc, "UTF-8")).put("findNewVerDesc", "New version ")
					.put("upgradeDesc", "Upgrade").put("cancelDesc", "Later").put("quitDesc", "Quit")
					.put("downlosdDesc", "Downloading").put("waitDesc", "Please wait").toString();
		}
		return null;
	}

	static Map<String, String> form(String body) throws IOException {
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return form;
	}

	static byte[] read(InputStream is) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = is.read(buf)) > 0; ) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}
}
