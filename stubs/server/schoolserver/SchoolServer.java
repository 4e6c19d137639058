// Stands in for the school's news server, which cannot be had here. It answers each request
// from stubs/server/data.json, for the calls of Api, Organization and Advertisement; tests may change `data`.
package schoolserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SchoolServer {
	private static final Path ROOT = Path.of("stubs", "server");
	private static final String[] ARTICLE_FIELDS = {"title", "author", "link", "imageURL", "thumbnailURL", "videoURL", "eID", "posted", "modified"};

	public final JSONObject data;
	private final HttpServer server;
	private final Map<String, Integer> events = new HashMap<>();

	private SchoolServer(int port) throws IOException, JSONException {
		data = new JSONObject(Files.readString(ROOT.resolve("data.json")));
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public static SchoolServer start(int port) {
		try {
			return new SchoolServer(port);
		} catch (IOException | JSONException e) {
			throw new IllegalStateException("school server did not start", e);
		}
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public synchronized int eventCount(int adID, String event) {
		return events.getOrDefault(adID + ":" + event, 0);
	}

	public static void main(String[] args) {
		SchoolServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("School server on http://127.0.0.1:" + s.port() + "/");
	}

	/** Thrown to answer with an HTTP error status. */
	@SuppressWarnings("serial")
	private static class Status extends RuntimeException {
		final int code;

		Status(int code, String message) {
			super(message);
			this.code = code;
		}
	}

	private void handle(HttpExchange ex) throws IOException {
		int code = 200;
		byte[] body;
		String type = "application/json; charset=utf-8";
		try {
			URI uri = ex.getRequestURI();
			String[] p = uri.getPath().replaceAll("^/+|/+$", "").split("/");
			String host = ex.getRequestHeaders().getFirst("Host");
			host = "http://" + (host != null ? host : "127.0.0.1:" + port()) + "/";
			if (p.length == 2 && p[0].equals("images") && ex.getRequestMethod().equals("GET")) {
				Path file = ROOT.resolve("images").resolve(p[1]);
				if (p[1].startsWith(".") || !Files.isRegularFile(file)) throw new Status(404, "no image " + p[1]);
				body = Files.readAllBytes(file);
				type = "image/png";
			} else {
				String in = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
				synchronized (this) {
					Object answer = answer(ex.getRequestMethod() + " " + String.join("/", p), p, query(uri.getRawQuery()), in);
					body = withImageUrls(answer, host).toString().getBytes(StandardCharsets.UTF_8);
				}
			}
		} catch (Status | JSONException e) {
			code = e instanceof Status s ? s.code : 500;
			body = JSONObject.quote(e.getMessage()).getBytes(StandardCharsets.UTF_8);
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}

	private Object answer(String request, String[] p, Map<String, String> query, String in) throws JSONException {
		switch (request.replaceAll("/\\d{1,9}(?=/|$)", "/{id}")) {
			case "GET organizations":
				return data.getJSONArray("organizations");
			case "GET organizations/{id}/sources":
				return sources(find("organizations", Integer.parseInt(p[1])).optInt("id"), query.getOrDefault("types", ""));
			case "POST feedEntryIDs": {
				JSONObject req = json(in);
				int mash = req.optInt("mashID", -1);
				JSONArray ids = req.optJSONArray("sourceIDs");
				if (mash < 0 || ids == null) throw new Status(400, "mashID and sourceIDs wanted");
				Set<Integer> sources = new HashSet<>();
				for (int i = 0; i < ids.length(); i++) sources.add(ids.optInt(i));
				Set<Integer> feeds = new HashSet<>();
				for (JSONObject f : list("feeds")) {
					if (mash == 3 ? f.optInt("mashID") == 3 && sources.contains(f.optInt("organizationID"))
							: sources.contains(f.optInt("id")) && (mash == 0 || f.optInt("mashID") == mash))
						feeds.add(f.optInt("id"));
				}
				JSONArray result = new JSONArray();
				for (JSONObject a : newestFirst(list("articles")))
					if (feeds.contains(a.optInt("feedID"))) result.put(a.optInt("id"));
				return new JSONObject().put("feedEntryIDs", result).put("maxAge", data.getString("maxAge"));
			}
			case "POST feedEntries": {
				JSONObject req = json(in);
				List<JSONObject> found = new ArrayList<>();
				for (String key : req.keySet()) {
					if (!key.matches("\\d{1,9}")) throw new Status(400, "not an article id: " + key);
					JSONObject a = list("articles").stream().filter(o -> o.optInt("id") == Integer.parseInt(key)).findFirst().orElse(null);
					String since = req.optString(key);
					if (a != null && (since.equals("0") || since.compareTo(a.optString("modified")) < 0)) found.add(a);
				}
				JSONArray result = new JSONArray();
				for (JSONObject a : newestFirst(found)) {
					JSONObject o = new JSONObject().put("id", a.optInt("id")).put("feedID", a.optInt("feedID"));
					for (String field : ARTICLE_FIELDS) o.put(field, a.optString(field));
					result.put(o);
				}
				return result;
			}
			case "GET advertisements": {
				String location = query.get("location");
				if (location == null || !data.getJSONObject("frequency").has(location)) throw new Status(400, "unknown location " + location);
				return new JSONObject().put("frequency", data.getJSONObject("frequency").getInt(location))
						.put("advertisements", data.getJSONArray("advertisements"));
			}
			case "POST advertisements/{id}/events": {
				int id = find("advertisements", Integer.parseInt(p[1])).optInt("id");
				String event = json(in).optString("event");
				if (event.isEmpty()) throw new Status(400, "event wanted");
				int count = events.merge(id + ":" + event, 1, Integer::sum);
				return new JSONObject().put("id", id).put("event", event).put("count", count);
			}
			default:
				throw new Status(404, "no such path: " + request);
		}
	}

	private JSONObject sources(int orgID, String types) throws JSONException {
		JSONObject result = new JSONObject();
		for (String key : new String[] {"feeds", "calendars", "mediaSources", "cafeteriaMenus"}) result.put(key, new JSONArray());
		for (String t : types.split(",")) {
			if (t.isEmpty()) continue;
			String key = Map.of("NEWS", "feeds", "SPORTS", "feeds", "SUPERINTENDENT", "feeds", "CALENDAR", "calendars",
					"CAFETERIA", "calendars", "MEDIA", "mediaSources", "MENUS", "cafeteriaMenus").get(t);
			if (key == null) throw new Status(400, "unknown source type " + t);
			for (JSONObject o : list(key)) {
				boolean wanted = o.optInt("organizationID") == orgID && switch (t) {
					case "NEWS" -> o.optInt("mashID") == 1;
					case "SPORTS" -> o.optInt("mashID") == 2;
					case "SUPERINTENDENT" -> o.optInt("mashID") == 3;
					case "CALENDAR" -> !o.optBoolean("cafeteria");
					case "CAFETERIA" -> o.optBoolean("cafeteria");
					default -> true;
				};
				if (wanted) result.getJSONArray(key).put(o);
			}
		}
		return result;
	}

	private List<JSONObject> list(String key) {
		JSONArray array = data.optJSONArray(key);
		List<JSONObject> result = new ArrayList<>();
		for (int i = 0; array != null && i < array.length(); i++) result.add(array.optJSONObject(i));
		return result;
	}

	private JSONObject find(String key, int id) {
		return list(key).stream().filter(o -> o.optInt("id") == id).findFirst()
				.orElseThrow(() -> new Status(404, "no " + key + " " + id));
	}

	private static List<JSONObject> newestFirst(List<JSONObject> articles) {
		articles.sort(Comparator.comparing((JSONObject a) -> a.optString("posted")).thenComparing(a -> a.optInt("id")).reversed());
		return articles;
	}

	private static JSONObject json(String in) {
		try {
			return new JSONObject(in);
		} catch (JSONException e) {
			throw new Status(400, "body is not a JSON object");
		}
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> result = new HashMap<>();
		if (raw != null) for (String pair : raw.split("&")) {
			String[] kv = pair.split("=", 2);
			result.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
		}
		return result;
	}

	/** A copy of the answer in which each "images/x.png" is a URL on the host the request was sent to. */
	private static Object withImageUrls(Object value, String host) throws JSONException {
		if (value instanceof JSONObject o) {
			JSONObject copy = new JSONObject();
			for (String key : o.keySet()) copy.put(key, withImageUrls(o.get(key), host));
			return copy;
		}
		if (value instanceof JSONArray a) {
			JSONArray copy = new JSONArray();
			for (int i = 0; i < a.length(); i++) copy.put(withImageUrls(a.get(i), host));
			return copy;
		}
		return value instanceof String s && s.startsWith("images/") ? host + s : value;
	}
}
