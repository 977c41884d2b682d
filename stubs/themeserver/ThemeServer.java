/*
 * Stand-in for the online theme gallery's server, which can't be had here. It serves what the
 * app's OnlineUpload, OnlineTop, OnlineNew and ImageLoader ask for, on 127.0.0.1:80, for both
 * names the app uses (themes.example and www.themehost.example; the hosts file in stubs/ points
 * them here). Everything is kept in a data folder:
 *   themes          one line per uploaded theme, oldest first: "<hash>/<number>::<theme name>"
 *   <hash>/dev      the developer name recorded for an account hash
 *   <hash>/email    the address a new user registered with
 *   <hash>/<file>   uploaded thumbnails (<number>.png), themes (<number>.dwcl) and custom images
 */
package themeserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ThemeServer {

	private static final String GALLERY = "/clockwurkx/themes/";
	private static final String HOST = "/themes/";
	private static final String GALLERY_URL = "http://themes.example" + GALLERY;

	private final File data;
	private final HttpServer server;

	private ThemeServer(File data) throws IOException {
		this.data = data;
		data.mkdirs();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/** Serves the data folder until stop. */
	public static ThemeServer start(File data) throws IOException {
		return new ThemeServer(data);
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		start(new File(args.length > 0 ? args[0] : "themes-data"));
		System.out.println("Theme server on 127.0.0.1:80");
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getRawPath();
		byte[] body = exchange.getRequestBody().readAllBytes();
		if (path.equals(HOST + "upload.php")) {
			String type = exchange.getRequestHeaders().getFirst("Content-Type");
			answer(exchange, 200, upload(type, body).getBytes(StandardCharsets.UTF_8));
		} else if (path.equals(GALLERY + "top") || path.equals(GALLERY + "new")) {
			answer(exchange, 200, list().getBytes(StandardCharsets.UTF_8));
		} else if (path.startsWith(GALLERY) || path.startsWith(HOST)) {
			// The gallery serves a theme's files, the host only its developer name.
			boolean gallery = path.startsWith(GALLERY);
			String[] parts = path.substring(gallery ? GALLERY.length() : HOST.length()).split("/");
			String name = parts.length == 2 ? parts[1] : "";
			boolean served = isHash(parts[0]) && (gallery
					? !name.isEmpty() && !name.startsWith(".") && !name.equals("dev") && !name.equals("email")
					: name.equals("dev"));
			File file = served ? new File(new File(data, parts[0]), name) : null;
			if (file != null && file.isFile()) {
				answer(exchange, 200, Files.readAllBytes(file.toPath()));
			} else {
				answer(exchange, 404, "Not Found".getBytes(StandardCharsets.UTF_8));
			}
		} else {
			answer(exchange, 404, "Not Found".getBytes(StandardCharsets.UTF_8));
		}
	}

	private static void answer(HttpExchange exchange, int code, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
		exchange.sendResponseHeaders(code, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static boolean isHash(String s) {
		return s.matches("[0-9a-f]{64}");
	}

	/** "<thumbnail URL>::<theme name>::<developer name>" for each theme, oldest first. */
	private String list() throws IOException {
		StringBuilder out = new StringBuilder();
		File index = new File(data, "themes");
		if (index.exists()) {
			for (String line : Files.readAllLines(index.toPath(), StandardCharsets.UTF_8)) {
				String[] cells = line.split("::", 2);
				String hash = cells[0].split("/")[0];
				out.append(GALLERY_URL).append(cells[0]).append(".png::").append(cells[1]).append("::")
						.append(dev(hash)).append("\n");
			}
		}
		return out.toString();
	}

	private String dev(String hash) throws IOException {
		File dev = new File(new File(data, hash), "dev");
		return dev.exists() ? new String(Files.readAllBytes(dev.toPath()), StandardCharsets.UTF_8) : "";
	}

	/** Stores a multipart upload as OnlineUpload writes it and answers what became of it. */
	private String upload(String type, byte[] body) throws IOException {
		Map<String, byte[]> parts = new HashMap<String, byte[]>();
		int at = type == null ? -1 : type.indexOf("boundary=");
		if (at >= 0) {
			byte[] mark = ("--" + type.substring(at + "boundary=".length())).getBytes(StandardCharsets.UTF_8);
			int start = indexOf(body, mark, 0);
			while (start >= 0) {
				int headers = start + mark.length + 2;
				int content = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.UTF_8), headers);
				int next = indexOf(body, mark, headers);
				if (content < 0 || next < 0 || content > next) {
					break;
				}
				String head = new String(body, headers, content - headers, StandardCharsets.UTF_8);
				int name = head.indexOf("name=\"");
				if (name >= 0) {
					String key = head.substring(name + 6, head.indexOf('"', name + 6));
					byte[] value = new byte[Math.max(0, next - 2 - (content + 4))];
					System.arraycopy(body, content + 4, value, 0, value.length);
					parts.put(key, value);
				}
				start = next;
			}
		}
		for (String needed : new String[] { "imagefile", "themefile", "name", "hash" }) {
			if (!parts.containsKey(needed) || parts.get(needed).length == 0) {
				return "FAILED: no " + needed;
			}
		}
		String hash = text(parts, "hash");
		if (!isHash(hash)) {
			return "FAILED: bad hash";
		}
		File folder = new File(data, hash);
		folder.mkdirs();
		if (parts.containsKey("newuser") && parts.containsKey("email")) {
			Files.write(new File(folder, "email").toPath(), parts.get("email"));
		}
		if (parts.containsKey("dev")) {
			Files.write(new File(folder, "dev").toPath(), parts.get("dev"));
		}
		File index = new File(data, "themes");
		List<String> themes = index.exists() ? Files.readAllLines(index.toPath(), StandardCharsets.UTF_8)
				: new java.util.ArrayList<String>();
		int number = themes.size() + 1;
		Files.write(new File(folder, number + ".png").toPath(), parts.get("imagefile"));
		Files.write(new File(folder, number + ".dwcl").toPath(), parts.get("themefile"));
		themes.add(hash + "/" + number + "::" + text(parts, "name"));
		Files.write(index.toPath(), themes, StandardCharsets.UTF_8);
		return "SUCCESS: " + text(parts, "name") + " uploaded";
	}

	private static String text(Map<String, byte[]> parts, String key) {
		return new String(parts.get(key), StandardCharsets.UTF_8).trim();
	}

	private static int indexOf(byte[] in, byte[] what, int from) {
		for (int i = Math.max(from, 0); i <= in.length - what.length; i++) {
			int j = 0;
			while (j < what.length && in[i + j] == what[j]) {
				j++;
			}
			if (j == what.length) {
				return i;
			}
		}
		return -1;
	}
}
