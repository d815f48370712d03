package com.TalriVan.QasidahAlManarLengkap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * Stand-in for the remote audio host (stubs/, README): a small HTTP server on this machine that
 * serves the files under stubs/host/www (remote tracks, pages), a podcast feed, /feed.xml, whose
 * items enclose the files under www/episodes, a live stream, /live, and its statistics page,
 * /7.html, built from the values below. Tests and the start harness run it; the app's data
 * (res/values/tracks.xml, &host;) points at its port. One server serves the whole JVM (each
 * Robolectric sandbox loads this class anew), kept in the system properties.
 */
public class AudioHost {

	public static final int PORT = 8765;
	private static final String KEY = "AudioHost.server";

	public static final int LISTENERS = 3, ONLINE = 1, PEAK = 5, MAX = 100, UNIQUE = 2, BITRATE = 128;
	public static final String NOW_PLAYING = "Qasidah live";

	private final File root = new File("stubs/host/www");

	public static synchronized void start() throws IOException {
		if (System.getProperties().get(KEY) == null) {
			HttpServer server = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
			server.createContext("/", new AudioHost()::handle);
			server.start();
			System.getProperties().put(KEY, server);
		}
	}

	public static synchronized void stop() {
		HttpServer server = (HttpServer) System.getProperties().remove(KEY);
		if (server != null)
			server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		byte[] body;
		String type;
		if (path.equals("/feed.xml")) {
			body = feed("http://" + exchange.getRequestHeaders().getFirst("Host")).getBytes("UTF-8");
			type = "application/rss+xml";
		} else if (path.equals("/7.html")) {
			body = ("<html><body>" + LISTENERS + "," + ONLINE + "," + PEAK + "," + MAX + "," + UNIQUE + "," + BITRATE + ","
					+ NOW_PLAYING + "</body></html>").getBytes("UTF-8");
			type = "text/html";
		} else {
			if (path.equals("/live"))
				path = "/live.wav";
			File file = new File(root, path);
			if (!file.isFile() || path.contains("..")) {
				exchange.sendResponseHeaders(404, -1);
				exchange.close();
				return;
			}
			body = Files.readAllBytes(file.toPath());
			type = path.endsWith(".wav") ? "audio/wav" : path.endsWith(".html") ? "text/html" : "application/octet-stream";
		}
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private String feed(String base) {
		StringBuilder rss = new StringBuilder("<?xml version=\"1.0\"?>\n<rss version=\"2.0\"><channel><title>Qasidah podcast</title>\n");
		String[] episodes = new File(root, "episodes").list();
		java.util.Arrays.sort(episodes);
		for (String name : episodes)
			rss.append("<item><title>").append(name.replaceFirst("\\.\\w+$", "")).append("</title><description>Episode ")
					.append(name).append("</description><enclosure url=\"").append(base).append("/episodes/").append(name)
					.append("\" type=\"audio/wav\"/></item>\n");
		return rss.append("</channel></rss>\n").toString();
	}
}
