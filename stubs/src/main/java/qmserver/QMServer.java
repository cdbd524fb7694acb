/*
 * Stand-in for the QM server that the adapter talks to: a small HTTP server on this machine,
 * on the JDK's com.sun.net.httpserver, that keeps everything in a data folder:
 *   users.properties     user=password, checked by basic authentication on every request
 *   projects.properties  project areas, alias=name
 *   server.properties    optional publicURI=...
 *   tasks/*.xml          task files (one Atom entry each) a user drops in; handed out on the
 *                        next poll, then moved to tasks/handed/
 *   resources/           files served for download by their resource URN (the file name)
 *   adapters/ID.properties       written: the registration and lastHeartBeat of an adapter
 *   results/TASK/progress.log    written: one line for each progress report
 *   results/TASK/resources.properties  written: the resource names an import sent
 *   results/TASK/result.properties     written: the result
 *   results/TASK/attachments/    written: the result's attachments, their content types in
 *                                results/TASK/attachments.properties
 * Start: java -cp <jar> qmserver.QMServer PORT DATAFOLDER (port 0 takes a free one).
 */
package qmserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.abdera.Abdera;
import org.apache.abdera.model.Document;
import org.apache.abdera.model.Entry;
import org.apache.abdera.model.Feed;

/**
 * The QM server stand-in.
 */
public class QMServer {

	private final Path itsData;

	private QMServer(Path data) {
		itsData = data;
	}

	/** Starts the server with the port and the data folder the arguments give. */
	public static void main(String[] args) throws IOException {
		HttpServer server = start(Integer.parseInt(args[0]), Paths.get(args[1]));
		System.out.println("QM server stand-in at http://localhost:" + server.getAddress().getPort() + "/qm, data in " + args[1]);
	}

	/** Starts the server on this machine's loopback address; port 0 takes a free port. */
	public static HttpServer start(int port, Path data) throws IOException {
		Files.createDirectories(data.resolve("tasks"));
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		QMServer handler = new QMServer(data);
		server.createContext("/qm/", exchange -> {
			int code;
			try {
				code = handler.handle(exchange);
			} catch (Exception e) {
				code = reply(exchange, 500, e.toString().getBytes(StandardCharsets.UTF_8));
			}
			System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + code);
			exchange.close();
		});
		server.start();
		return server;
	}

	private int handle(HttpExchange exchange) throws IOException {
		if (!isAuthorized(exchange.getRequestHeaders().getFirst("Authorization"))) {
			exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"QM\"");
			return reply(exchange, 401, new byte[0]);
		}
		String method = exchange.getRequestMethod();
		String[] parts = exchange.getRequestURI().getPath().substring("/qm/".length()).split("/");
		String query = exchange.getRequestURI().getRawQuery();
		byte[] body = exchange.getRequestBody().readAllBytes();
		String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/qm";
		if (method.equals("GET") && parts.length == 1 && parts[0].equals("projects")) {
			return replyFile(exchange, itsData.resolve("projects.properties"));
		}
		if (method.equals("GET") && parts.length == 1 && parts[0].equals("serverinfo")) {
			Path info = itsData.resolve("server.properties");
			return Files.exists(info) ? replyFile(exchange, info) : reply(exchange, 200, new byte[0]);
		}
		if (method.equals("GET") && parts.length == 1 && parts[0].equals("resources") && query != null && query.startsWith("resourceURN=")) {
			String urn = URLDecoder.decode(query.substring("resourceURN=".length()), StandardCharsets.UTF_8);
			return replyFile(exchange, itsData.resolve("resources").resolve(fileName(urn)));
		}
		if (parts.length >= 2 && parts[0].equals("adapters")) {
			Path adapter = itsData.resolve("adapters").resolve(fileName(parts[1]) + ".properties");
			if (method.equals("GET") && parts.length == 2) {
				return replyFile(exchange, adapter);
			}
			if (method.equals("PUT") && parts.length == 2) {
				Properties registration = load(body);
				if (Files.exists(adapter)) {
					registration.setProperty("lastHeartBeat", load(Files.readAllBytes(adapter)).getProperty("lastHeartBeat", "0"));
				}
				store(adapter, registration);
				return reply(exchange, 200, new byte[0]);
			}
			if (method.equals("GET") && parts.length == 3 && parts[2].equals("tasks")) {
				if (Files.exists(adapter)) {
					Properties registration = load(Files.readAllBytes(adapter));
					registration.setProperty("lastHeartBeat", Long.toString(System.currentTimeMillis()));
					store(adapter, registration);
				}
				return replyTasks(exchange, base, "busy=true".equals(query));
			}
		}
		if (method.equals("POST") && parts.length == 3 && parts[0].equals("tasks")) {
			Path results = itsData.resolve("results").resolve(fileName(parts[1]));
			Files.createDirectories(results);
			switch (parts[2]) {
			case "progress":
				Files.writeString(results.resolve("progress.log"), new TreeMap<>(load(body)) + System.lineSeparator(), StandardOpenOption.CREATE,
						StandardOpenOption.APPEND);
				return reply(exchange, 200, new byte[0]);
			case "resources":
			case "result":
				Files.write(results.resolve(parts[2] + ".properties"), body);
				return reply(exchange, 200, new byte[0]);
			case "attachments":
				String name = fileName(URLDecoder.decode(query.substring("name=".length()), StandardCharsets.UTF_8));
				Files.createDirectories(results.resolve("attachments"));
				Files.write(results.resolve("attachments").resolve(name), body);
				Files.writeString(results.resolve("attachments.properties"),
						name + "=" + exchange.getRequestHeaders().getFirst("Content-Type") + System.lineSeparator(), StandardOpenOption.CREATE,
						StandardOpenOption.APPEND);
				return reply(exchange, 200, new byte[0]);
			default:
				break;
			}
		}
		return reply(exchange, 404, "Unknown request".getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Answers a poll with the waiting tasks as an Atom feed, each entry's id the task's address,
	 * and moves them aside. While the adapter is busy, execution tasks wait.
	 */
	private int replyTasks(HttpExchange exchange, String base, boolean busy) throws IOException {
		Abdera abdera = Abdera.getInstance();
		Feed feed = abdera.newFeed();
		feed.setId(base + "/tasks");
		feed.setTitle("Tasks");
		feed.setUpdated(new Date());
		Path tasks = itsData.resolve("tasks");
		List<Path> files;
		try (Stream<Path> list = Files.exists(tasks) ? Files.list(tasks) : Stream.empty()) {
			files = list.filter(f -> f.toString().endsWith(".xml")).sorted().collect(Collectors.toList());
		}
		for (Path file : files) {
			try {
				Document<Entry> doc = abdera.getParser().parse(new ByteArrayInputStream(Files.readAllBytes(file)));
				doc.complete();
				Entry entry = doc.getRoot();
				if (busy && "execution".equalsIgnoreCase(entry.getAttributeValue("type"))) {
					continue;
				}
				entry.setId(base + "/tasks/" + file.getFileName().toString().replaceFirst("\\.xml$", ""));
				feed.addEntry(entry);
			} catch (RuntimeException e) {
				System.out.println("Task file " + file + " is no Atom entry: " + e);
			}
			Files.createDirectories(tasks.resolve("handed"));
			Files.move(file, tasks.resolve("handed").resolve(file.getFileName()), StandardCopyOption.REPLACE_EXISTING);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		feed.writeTo(out);
		exchange.getResponseHeaders().set("Content-Type", "application/atom+xml");
		return reply(exchange, 200, out.toByteArray());
	}

	private boolean isAuthorized(String authorization) throws IOException {
		if (authorization == null || !authorization.startsWith("Basic ")) {
			return false;
		}
		String credentials = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
		int colon = credentials.indexOf(':');
		String password = load(Files.readAllBytes(itsData.resolve("users.properties"))).getProperty(credentials.substring(0, Math.max(colon, 0)));
		return colon > 0 && password != null && password.equals(credentials.substring(colon + 1));
	}

	/** Keeps the last part of a name, so that no request writes or reads outside the data folder. */
	private static String fileName(String name) {
		Path file = Paths.get(name).getFileName();
		return (file != null) ? file.toString() : "_";
	}

	private static Properties load(byte[] bytes) throws IOException {
		Properties props = new Properties();
		props.load(new ByteArrayInputStream(bytes));
		return props;
	}

	private static void store(Path file, Properties props) throws IOException {
		Files.createDirectories(file.getParent());
		try (OutputStream out = Files.newOutputStream(file)) {
			props.store(out, null);
		}
	}

	private static int replyFile(HttpExchange exchange, Path file) throws IOException {
		if (!Files.isRegularFile(file)) {
			return reply(exchange, 404, "Not found".getBytes(StandardCharsets.UTF_8));
		}
		return reply(exchange, 200, Files.readAllBytes(file));
	}

	private static int reply(HttpExchange exchange, int code, byte[] body) throws IOException {
		exchange.sendResponseHeaders(code, (body.length == 0) ? -1 : body.length);
		if (body.length > 0) {
			exchange.getResponseBody().write(body);
		}
		return code;
	}
}
