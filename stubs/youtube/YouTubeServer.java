/*
 * Stand-in for YouTube's GData video API, which is gone and out of reach here: a small HTTP
 * server on 127.0.0.1 that answers GET /feeds/api/videos/{id} with that video's Atom entry, read
 * from a data file, and 404 for an id it doesn't hold.
 *
 * Run: java stubs/youtube/YouTubeServer.java PORT VIDEOS_FILE
 * YouTubePlugin keeps its URL; -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT sends it here.
 * VIDEOS_FILE has one video a line: id|title|duration in seconds|keywords separated by ", ".
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

public class YouTubeServer {

	private static final String PATH = "/feeds/api/videos/";

	public static void main(String[] args) throws IOException {
		Map<String, String[]> videos = new HashMap<>();
		for (String line : Files.readAllLines(Path.of(args[1]), StandardCharsets.UTF_8)) {
			if (line.isBlank() || line.startsWith("#"))
				continue;
			String[] fields = line.split("\\|", 4);
			videos.put(fields[0].trim(), fields);
		}
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		// Through a proxy the request line holds the whole URL; the context matches its path.
		server.createContext(PATH, exchange -> answer(exchange, videos));
		server.start();
	}

	private static void answer(HttpExchange exchange, Map<String, String[]> videos) throws IOException {
		String id = exchange.getRequestURI().getPath().substring(PATH.length());
		String[] video = "GET".equals(exchange.getRequestMethod()) ? videos.get(id) : null;
		byte[] body;
		if (video == null) {
			body = ("Video not found: " + id).getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
			exchange.sendResponseHeaders(404, body.length);
		} else {
			body = entry(video[0].trim(), video[1].trim(), video[2].trim(), video.length > 3 ? video[3].trim() : "")
					.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/atom+xml; charset=UTF-8");
			exchange.sendResponseHeaders(200, body.length);
		}
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static String entry(String id, String title, String seconds, String keywords) {
		return "<?xml version='1.0' encoding='UTF-8'?>\n"
				+ "<entry xmlns=\"http://www.w3.org/2005/Atom\" xmlns:media=\"http://search.yahoo.com/mrss/\""
				+ " xmlns:yt=\"http://gdata.youtube.com/schemas/2007\">"
				+ "<id>tag:youtube.com,2008:video:" + escape(id) + "</id>"
				+ "<title>" + escape(title) + "</title>"
				+ "<media:group><media:keywords>" + escape(keywords) + "</media:keywords>"
				+ "<yt:duration seconds=\"" + escape(seconds) + "\"/>"
				+ "<yt:videoid>" + escape(id) + "</yt:videoid></media:group>"
				+ "</entry>\n";
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&apos;");
	}

}
