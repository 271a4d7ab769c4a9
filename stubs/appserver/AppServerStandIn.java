// Replacement of the app's own server (create, conf and delete), which is outside this module: it
// listens on 127.0.0.1 with a free port, keeps each payload it issues with its product and session
// (P), and prints each request and its answer.
package appserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class AppServerStandIn {
	private final HttpServer _server;
	// payload -> { プロダクトID, セッション }
	private final Map<String, String[]> _payloads = new HashMap<String, String[]>();
	private final List<String> _log = new ArrayList<String>();

	public AppServerStandIn() throws IOException {
		_server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		_server.createContext("/create", e -> {
			Map<String, String> form = form(e);
			String product = form.getOrDefault("product_id", "");
			String payload = UUID.randomUUID().toString().replace("-", "");
			if (!product.isEmpty())
				_payloads.put(payload, new String[] { product, form.getOrDefault("P", "") });
			answer(e, form, 200, product.isEmpty() ? "NG" : "OK:" + payload);
		});
		_server.createContext("/conf", e -> {
			Map<String, String> form = form(e);
			String answer = "NG";
			try {
				JSONObject purchase = new JSONObject(form.getOrDefault("purchase", ""));
				String product = purchase.optString("productId");
				String[] issued = _payloads.get(purchase.optString("developerPayload"));
				// 発行したセッション・プロダクトのPayloadは一度だけYES
				boolean redeemed = issued != null && issued[0].equals(product)
						&& issued[1].equals(form.getOrDefault("P", ""))
						&& _payloads.remove(purchase.optString("developerPayload")) != null;
				answer = (redeemed ? "YES|" : "NO|") + url("items/" + product);
			} catch (JSONException ex) {
			}
			answer(e, form, 200, answer);
		});
		_server.createContext("/delete", e -> {
			Map<String, String> form = form(e);
			String[] issued = _payloads.get(form.get("dev_payload"));
			boolean dropped = issued != null && issued[1].equals(form.getOrDefault("P", ""))
					&& _payloads.remove(form.get("dev_payload")) != null;
			answer(e, form, dropped ? 200 : 404, "");
		});
		_server.start();
	}

	public String url(String path) {
		return "http://127.0.0.1:" + _server.getAddress().getPort() + "/" + path;
	}

	public synchronized List<String> log() {
		return new ArrayList<String>(_log);
	}

	public void stop() {
		_server.stop(0);
	}

	private static Map<String, String> form(HttpExchange e) throws IOException {
		Map<String, String> form = new LinkedHashMap<String, String>();
		String body = new String(e.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String pair : body.split("&")) {
			int position = pair.indexOf('=');
			if (position > 0)
				form.put(URLDecoder.decode(pair.substring(0, position), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(position + 1), StandardCharsets.UTF_8));
		}
		return form;
	}

	private void answer(HttpExchange e, Map<String, String> form, int status, String body)
			throws IOException {
		String line = e.getRequestURI().getPath() + " " + form + " -> " + status + " " + body;
		System.out.println(line);
		synchronized (this) {
			_log.add(line);
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		e.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = e.getResponseBody()) {
			out.write(bytes);
		}
	}
}
