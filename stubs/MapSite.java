// Stand-in for the map site (www.mapsite.example) that MapDownloadForm downloads maps from, which
// can't be had here. A small HTTP server on 127.0.0.1 that answers GET /maps/<id> in the format
// MapDownloadForm.run reads, built on request from a folder of map files: id n is the n-th map of
// single.txt, then of multi.txt. An unknown id gets 404. The game reaches it through the JVM's
// http.proxyHost and http.proxyPort (README).
//
// Start: java stubs/MapSite.java <port> <maps folder>
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class MapSite {
	public static HttpServer start(int port, final File folder) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/maps/", exchange -> answer(exchange, folder));
		server.start();
		return server;
	}

	static void answer(HttpExchange exchange, File folder) throws IOException {
		byte[] body;
		int code = 200;
		try {
			body = mapAnswer(folder, Integer.parseInt(exchange.getRequestURI().getPath().substring("/maps/".length())));
		} catch (RuntimeException e) {
			body = null;
		}
		if (body == null) {
			code = 404;
			body = "Not found".getBytes("US-ASCII");
			exchange.getResponseHeaders().set("Content-Type", "text/plain");
		}
		exchange.sendResponseHeaders(code, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	/** The map of the given id, or null when there is none. */
	static byte[] mapAnswer(File folder, int id) throws IOException {
		List<String[]> maps = new ArrayList<>();
		for (String list : new String[] { "single.txt", "multi.txt" }) {
			List<String> lines = new ArrayList<>();
			for (String line : Files.readAllLines(new File(folder, list).toPath(), java.nio.charset.StandardCharsets.ISO_8859_1)) {
				if (!line.trim().isEmpty()) {
					lines.add(line.trim());
				}
			}
			for (int i = 0; i + 1 < lines.size(); i += 2) {
				maps.add(new String[] { lines.get(i), lines.get(i + 1), list.equals("single.txt") ? ".sin" : ".mul" });
			}
		}
		if (id < 1 || id > maps.size()) {
			return null;
		}
		String[] map = maps.get(id - 1);
		File solid = new File(folder, map[1] + ".sh");
		byte[] layout = Files.readAllBytes(new File(folder, map[1] + map[2]).toPath());
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.write((map[2].equals(".mul") ? 1 : 0) | (solid.exists() ? 2 : 0));
		out.writeUTF(map[0]);
		out.write(Files.readAllBytes(new File(folder, map[1] + ".map").toPath()));
		if (solid.exists()) {
			out.write(Files.readAllBytes(solid.toPath()));
		}
		out.writeInt(layout.length);
		out.write(layout);
		return bytes.toByteArray();
	}

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("Map site stand-in on 127.0.0.1:" + args[0] + ", maps from " + args[1]);
	}
}
