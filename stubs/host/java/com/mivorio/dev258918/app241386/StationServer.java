package com.mivorio.dev258918.app241386;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

/**
 * Stand-in for the placeholder stations' HTTP servers, which can't be had here. It serves the
 * files under stubs/stations by host and path: http://HOST/PATH is stubs/stations/HOST/PATH.
 * Beside a file, PATH.headers holds its response headers ("Name: value" lines) and PATH.meta its
 * Shoutcast metadata. A client that asks with "Icy-MetaData: 1" gets the icy-metaint header and
 * the metadata block after every icy-metaint bytes; others get neither. The app reaches it as the
 * JVM's HTTP proxy, so its URLs stay as they are.
 */
public final class StationServer {
	private final HttpServer server;
	private final File root;

	public StationServer(File root) throws IOException {
		this.root = root;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	// Points the JVM's HTTP proxy settings at this server
	public void useAsProxy() {
		System.setProperty("http.proxyHost", server.getAddress().getAddress().getHostAddress());
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			// Through a proxy the request names the whole URL
			URI uri = exchange.getRequestURI();
			String host = (uri.getHost() != null) ? uri.getHost() : exchange.getRequestHeaders().getFirst("Host").replaceFirst(":.*", "");
			File file = new File(new File(root, host), uri.getPath());
			if (!file.isFile()) {
				exchange.sendResponseHeaders(404, -1);
				return;
			}
			byte[] body = Files.readAllBytes(file.toPath());
			File headers = new File(file.getPath() + ".headers");
			boolean wantsMetadata = "1".equals(exchange.getRequestHeaders().getFirst("Icy-MetaData"));
			int metaInt = 0;
			for (String line : headers.isFile() ? Files.readAllLines(headers.toPath()) : Collections.<String>emptyList()) {
				int colon = line.indexOf(':');
				String name = line.substring(0, colon).trim();
				String value = line.substring(colon + 1).trim();
				if (name.equalsIgnoreCase("icy-metaint")) {
					if (!wantsMetadata) {
						continue;
					}
					metaInt = Integer.parseInt(value);
				}
				exchange.getResponseHeaders().add(name, value);
			}
			if (metaInt > 0) {
				String text = new String(Files.readAllBytes(new File(file.getPath() + ".meta").toPath()), StandardCharsets.UTF_8).trim();
				body = withMetadata(body, metaInt, text.getBytes(StandardCharsets.UTF_8));
			}
			// The whole file goes out with a fixed length, so a live stream here ends after its
			// file, whereas a station's live stream runs on without a length.
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
		}
		finally {
			exchange.close();
		}
	}

	// A block is a length byte that counts 16-byte units, then the text padded with zeros
	private static byte[] withMetadata(byte[] body, int metaInt, byte[] text) {
		int units = (text.length + 15) / 16;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int offset = 0; offset + metaInt <= body.length; offset += metaInt) {
			out.write(body, offset, metaInt);
			out.write(units);
			out.write(text, 0, text.length);
			out.write(new byte[units * 16 - text.length], 0, units * 16 - text.length);
		}
		out.write(body, body.length - body.length % metaInt, body.length % metaInt);
		return out.toByteArray();
	}
}
