/*
 * Stand-in for the outside services the app talks to, for runs on this machine:
 * - the project's CMS: files under /app4destinations/ (preferences.xml, media, images in the
 *   density folders) and the DiffDB updates at /cms/AppDiffDB (the SQL statements newer than the
 *   app's db_date, 1000 per request);
 * - the nextbike live feed (http://nextbike.net/maps/nextbike-live.xml), stations filtered by
 *   their distance to the position asked for;
 * - the directions web service (http://maps.googleapis.com/maps/api/directions/json), a route
 *   computed between the two points asked for.
 * The two outside URLs reach this server through the JVM proxy setting (http.proxyHost=127.0.0.1,
 * http.proxyPort=<port>); their requests carry the absolute URI, contexts match on its path.
 * Data (relative to the project root): stubs/server/cms/app4destinations/, diffdb/<date>.sql (one
 * statement per line, "--" lines are comments), nextbike-live.xml.
 * Run alone from the project root: java stubs/server/cms/CmsServer.java [port]
 */
package cms;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CmsServer {

	public static final int DEFAULT_PORT = 18080;
	public static final String APP = "app4destinations";
	private static final int STATEMENTS_PER_ANSWER = 1000;
	private static final Map<String, String> TYPES = Map.of("png", "image/png", "jpg", "image/jpeg",
			"gif", "image/gif", "mp3", "audio/mpeg", "3gp", "video/3gpp", "html", "text/html; charset=UTF-8",
			"htm", "text/html; charset=UTF-8", "xml", "text/xml; charset=UTF-8");

	private final HttpServer server;
	private final ExecutorService executor = Executors.newCachedThreadPool();
	private final Path dataDir;

	private record Reply(int status, String type, byte[] body) {
		Reply(int status, String type, String body) {
			this(status, type, body.getBytes(StandardCharsets.UTF_8));
		}
	}

	private interface Handler {
		Reply handle(URI uri, Map<String, String> query) throws Exception;
	}

	/** Starts the server on 127.0.0.1 with the data folder stubs/server/cms of the working directory. */
	public static CmsServer start(int port) throws IOException {
		return new CmsServer(port, Paths.get("stubs", "server", "cms"));
	}

	/** dataDir holds app4destinations/, diffdb/ and nextbike-live.xml. */
	private CmsServer(int port, Path dataDir) throws IOException {
		this.dataDir = dataDir.toAbsolutePath().normalize();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		context("/" + APP + "/", this::file);
		context("/cms/AppDiffDB", this::diffDB);
		context("/maps/nextbike-live.xml", this::nextbike);
		context("/maps/api/directions/json", this::directions);
		server.setExecutor(executor);
		server.start();
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	private void context(String path, Handler handler) {
		server.createContext(path, (HttpExchange exchange) -> {
			URI uri = exchange.getRequestURI();
			Reply reply;
			try {
				reply = handler.handle(uri, query(uri));
			} catch (Exception e) {
				reply = new Reply(500, "text/plain", e.toString());
			}
			exchange.getResponseHeaders().set("Content-Type", reply.type());
			exchange.sendResponseHeaders(reply.status(), reply.body().length == 0 ? -1 : reply.body().length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(reply.body());
			}
		});
	}

	private static Map<String, String> query(URI uri) {
		Map<String, String> query = new HashMap<String, String>();
		for (String pair : uri.getRawQuery() == null ? new String[0] : uri.getRawQuery().split("&")) {
			String[] keyValue = pair.split("=", 2);
			query.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8),
					keyValue.length < 2 ? "" : URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8));
		}
		return query;
	}

	// CMS files: /app4destinations/<name> from the folder app4destinations, 404 for a missing one --

	private Reply file(URI uri, Map<String, String> query) throws IOException {
		Path root = dataDir.resolve(APP);
		Path file = root.resolve(uri.getPath().substring(APP.length() + 2)).normalize();
		if (!file.startsWith(root) || !Files.isRegularFile(file)) {
			return new Reply(404, "text/plain", "not found: " + uri.getPath());
		}
		String name = file.getFileName().toString();
		String type = TYPES.getOrDefault(name.substring(name.lastIndexOf('.') + 1).toLowerCase(), "application/octet-stream");
		return new Reply(200, type, Files.readAllBytes(file));
	}

	// DiffDB: the statements of the update files dated after AppDiffDBDate (in date order), block
	// AppDiffDBCount of them; the first block opens with the newest date as a comment ------------

	private Reply diffDB(URI uri, Map<String, String> query) throws IOException {
		String mandant = query.getOrDefault("mandant", "");
		if (!query.containsKey("AppDiffDB") || !mandant.matches("\\w+") || !Files.isDirectory(dataDir.resolve(mandant))) {
			return new Reply(400, "text/plain", "AppDiffDB and a known mandant expected");
		}
		String since = query.getOrDefault("AppDiffDBDate", "");
		int from = Integer.parseInt(query.getOrDefault("AppDiffDBCount", "0")) * STATEMENTS_PER_ANSWER;
		File[] files = dataDir.resolve("diffdb").toFile().listFiles((dir, name) -> name.endsWith(".sql"));
		Arrays.sort(files);
		String newest = null;
		List<String> statements = new ArrayList<String>();
		for (File file : files) {
			String date = file.getName().replaceFirst("\\.sql$", "");
			if (date.compareTo(since) > 0) {
				for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
					String statement = line.trim();
					if (!statement.isEmpty() && !statement.startsWith("--")) {
						if (!statement.matches("(INSERT INTO|REPLACE INTO|DELETE FROM) .*;")) {
							throw new IOException(file.getName() + ": not an INSERT INTO, REPLACE INTO or DELETE FROM statement ending with ;: " + statement);
						}
						statements.add(statement);
					}
				}
				newest = date;
			}
		}
		// the app joins the answer's lines without a separator and splits it again at
		// ";REPLACE INTO " / ";DELETE FROM ", so each statement keeps its closing ";"
		StringBuilder answer = new StringBuilder();
		int to = Math.min(statements.size(), from + STATEMENTS_PER_ANSWER);
		if (from == 0 && to > 0) {
			answer.append("/* ").append(newest).append(" */\n");
		}
		for (int i = from; i < to; i++) {
			answer.append(statements.get(i)).append('\n');
		}
		return new Reply(200, "text/plain; charset=UTF-8", answer.toString());
	}

	// nextbike live feed: all places, or those within distance (m) of lat/lng, nearest first -------

	private Reply nextbike(URI uri, Map<String, String> query) throws Exception {
		Document xml = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(dataDir.resolve("nextbike-live.xml").toFile());
		NodeList blanks = (NodeList) XPathFactory.newInstance().newXPath().evaluate("//text()[normalize-space()='']", xml, XPathConstants.NODESET);
		for (int i = 0; i < blanks.getLength(); i++) {
			blanks.item(i).getParentNode().removeChild(blanks.item(i));
		}
		if (query.containsKey("lat") && query.containsKey("lng")) {
			double lat = Double.parseDouble(query.get("lat"));
			double lng = Double.parseDouble(query.get("lng"));
			double distance = Double.parseDouble(query.getOrDefault("distance", "100"));
			NodeList nodes = xml.getElementsByTagName("place");
			List<Element> places = new ArrayList<Element>();
			for (int i = 0; i < nodes.getLength(); i++) {
				places.add((Element) nodes.item(i));
			}
			places.sort(Comparator.comparing(place -> metres(lat, lng, place)));
			for (Element place : places) {
				Node city = place.getParentNode();
				city.removeChild(place);
				if (metres(lat, lng, place) <= distance) {
					city.appendChild(place);
				}
			}
		}
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		StringWriter out = new StringWriter();
		transformer.transform(new DOMSource(xml), new StreamResult(out));
		return new Reply(200, "text/xml; charset=UTF-8", out.toString());
	}

	/** Haversine distance in metres from lat1/lng1 to the place. */
	private static double metres(double lat1, double lng1, Element place) {
		double lat2 = Double.parseDouble(place.getAttribute("lat"));
		double lng2 = Double.parseDouble(place.getAttribute("lng"));
		double a = Math.pow(Math.sin(Math.toRadians(lat2 - lat1) / 2), 2) + Math.cos(Math.toRadians(lat1))
				* Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(Math.toRadians(lng2 - lng1) / 2), 2);
		return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	// directions: origin, corner (origin lat, destination lng), destination, each leg cut in four --

	private Reply directions(URI uri, Map<String, String> query) {
		String status = "OK";
		String routes = "";
		try {
			long[] from = point(query.get("origin"));
			long[] to = point(query.get("destination"));
			long[] corner = { from[0], to[1] };
			if (Arrays.equals(from, to)) {
				status = "ZERO_RESULTS";
			} else {
				List<long[]> points = new ArrayList<long[]>();
				for (long[][] leg : new long[][][] { { from, corner }, { corner, to } }) {
					for (int i = 0; i < 4; i++) {
						add(points, new long[] { leg[0][0] + (leg[1][0] - leg[0][0]) * i / 4, leg[0][1] + (leg[1][1] - leg[0][1]) * i / 4 });
					}
				}
				add(points, to);
				routes = "{\"overview_polyline\":{\"points\":\"" + encode(points).replace("\\", "\\\\") + "\"}}";
			}
		} catch (RuntimeException e) {
			status = "INVALID_REQUEST";
		}
		return new Reply(200, "application/json; charset=UTF-8", "{\"status\":\"" + status + "\",\"routes\":[" + routes + "]}");
	}

	/** "lat,lng" in degrees to 1e5 degrees. */
	private static long[] point(String latLng) {
		String[] s = latLng.split(",");
		return new long[] { Math.round(Double.parseDouble(s[0]) * 1e5), Math.round(Double.parseDouble(s[1]) * 1e5) };
	}

	/** Adds the point unless it repeats the last one. */
	private static void add(List<long[]> points, long[] point) {
		if (points.isEmpty() || !Arrays.equals(point, points.get(points.size() - 1))) {
			points.add(point);
		}
	}

	/** Google encoded polyline: zigzag encoded differences in 5-bit chunks, each plus 63. */
	static String encode(List<long[]> points) {
		StringBuilder s = new StringBuilder();
		long[] previous = { 0, 0 };
		for (long[] point : points) {
			for (int k = 0; k < 2; k++) {
				long v = point[k] - previous[k];
				v = v < 0 ? ~(v << 1) : v << 1;
				for (; v >= 0x20; v >>= 5) {
					s.append((char) ((0x20 | (v & 0x1f)) + 63));
				}
				s.append((char) (v + 63));
			}
			previous = point;
		}
		return s.toString();
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
		System.out.println("CMS stand-in on http://127.0.0.1:" + port + "/, data " + start(port).dataDir + ", stop with Ctrl-C");
	}
}
