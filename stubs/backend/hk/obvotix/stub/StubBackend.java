// A stand-in for the agency's servers, used only in tests and the start command: it serves the
// feeds from stubs/data.xml and takes the enquiry and photo posts over HTTPS on 127.0.0.1:443.
package hk.obvotix.stub;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

/** The agency's HTTPS endpoints, answered from the data file named by the stub.data property. */
public class StubBackend {

	/** A photo taken by app_property_uploadphoto.php. */
	public static class Photo {
		public final String ref, webser, op;
		public final byte[] jpeg;

		Photo(String ref, String webser, String op, byte[] jpeg) {
			this.ref = ref; this.webser = webser; this.op = op; this.jpeg = jpeg;
		}
	}

	/** While true, every request is answered with HTTP 500. */
	public static volatile boolean failing;
	/** Each enquiry taken, its fields URL-decoded. */
	public static final List<Map<String, String>> enquiries = Collections.synchronizedList(new ArrayList<>());
	/** Each photo taken. */
	public static final List<Photo> photos = Collections.synchronizedList(new ArrayList<>());

	private static HttpsServer server;
	private static final List<Map<String, String>> listings = new ArrayList<>(), branches = new ArrayList<>();
	private static final Map<String, String> districts = new HashMap<>();
	private static final Set<String> images = new HashSet<>();
	private static final String XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";
	private static final String[] RESULT_TAGS = {"ref", "thumbnail", "address", "gross", "saleable", "price", "floor",
			"rent", "update", "stockno", "cestate", "greenform", "hosprice", "webser", "latitude", "longitude"};
	private static final String[] BRANCH_TAGS = {"ref", "photo", "name", "caddress", "eaddress", "tel", "fax", "email",
			"map", "latitude", "longitude"};

	/** Loads the data and starts the server once per JVM; its threads are daemons. */
	public static synchronized void start() {
		if (server != null) return;
		try {
			Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new java.io.File(System.getProperty("stub.data"))).getDocumentElement();
			read(root, "listing", listings);
			read(root, "branch", branches);
			List<Map<String, String>> ds = new ArrayList<>();
			read(root, "district", ds);
			for (Map<String, String> d : ds) districts.put(d.get("code"), d.get("name"));
			for (List<Map<String, String>> l : List.of(listings, branches))
				for (Map<String, String> m : l)
					for (String k : new String[] {"thumbnail", "photo", "map"})
						if (m.containsKey(k)) images.add(new java.net.URI(m.get(k)).getPath());

			char[] pw = "changeit".toCharArray();
			KeyStore ks = KeyStore.getInstance("PKCS12");
			try (InputStream in = new FileInputStream(System.getProperty("stub.keystore"))) {
				ks.load(in, pw);
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(ks, pw);
			SSLContext ctx = SSLContext.getInstance("TLS");
			ctx.init(kmf.getKeyManagers(), null, null);
			HttpsServer s = HttpsServer.create(new InetSocketAddress(InetAddress.getByAddress(new byte[] {127, 0, 0, 1}), 443), 0);
			s.setHttpsConfigurator(new HttpsConfigurator(ctx));
			s.setExecutor(Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "stub-backend");
				t.setDaemon(true);
				return t;
			}));
			s.createContext("/", StubBackend::handle);
			// The dispatcher thread takes its daemon flag from the thread that starts the server.
			Thread starter = new Thread(s::start);
			starter.setDaemon(true);
			starter.start();
			starter.join();
			server = s;
			// Robolectric later puts Conscrypt first among the security providers, and the JDK's
			// TLS set-up fails on its EC parameters: one request now sets that up beforehand.
			((java.net.HttpURLConnection) new java.net.URL("https://localhost/").openConnection()).getResponseCode();
		} catch (Exception e) {
			throw new RuntimeException("stub backend failed to start", e);
		}
	}

	/** Reads each child element of the given name as a map of its attributes; an empty one is sent as an empty tag. */
	private static void read(Element root, String name, List<Map<String, String>> into) {
		NodeList nl = root.getElementsByTagName(name);
		for (int i = 0; i < nl.getLength(); i++) {
			NamedNodeMap a = nl.item(i).getAttributes();
			Map<String, String> m = new LinkedHashMap<>();
			for (int j = 0; j < a.getLength(); j++)
				m.put(a.item(j).getNodeName(), a.item(j).getNodeValue());
			into.add(m);
		}
	}

	private static void handle(HttpExchange ex) {
		try (ex) {
			byte[] body = ex.getRequestBody().readAllBytes();
			if (failing) {
				send(ex, 500, "text/plain", "stub failing".getBytes(UTF_8));
				return;
			}
			String path = ex.getRequestURI().getPath(), method = ex.getRequestMethod();
			Map<String, String> q = query(ex.getRequestURI().getRawQuery());
			if (method.equals("GET") && path.equals("/yuenlong/rss/hotlist2.php")) {
				xml(ex, hotlist());
			} else if (method.equals("GET") && path.equals("/yuenlong/rss/branch.php")) {
				StringBuilder sb = new StringBuilder("<branches>\n");
				for (Map<String, String> b : branches) element(sb, "item", b, BRANCH_TAGS);
				xml(ex, sb.append("</branches>\n"));
			} else if (method.equals("GET") && path.equals("/agent/rss/property_search.php")) {
				xml(ex, search(q));
			} else if (method.equals("POST") && path.equals("/admin/app_property_enquiry.php")) {
				text(ex, enquiry(multipart(ex, body)));
			} else if (method.equals("POST") && path.equals("/admin/app_property_uploadphoto.php")) {
				text(ex, upload(q, multipart(ex, body)));
			} else if (method.equals("GET") && images.contains(path)) {
				BufferedImage img = new BufferedImage(60, 45, BufferedImage.TYPE_INT_RGB);
				int rgb = 0x808080 | (path.hashCode() & 0x7f7f7f);
				for (int y = 0; y < 45; y++) for (int x = 0; x < 60; x++) img.setRGB(x, y, rgb);
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				ImageIO.write(img, "png", out);
				send(ex, 200, "image/png", out.toByteArray());
			} else {
				send(ex, 404, "text/plain", "not found".getBytes(UTF_8));
			}
		} catch (Exception e) {
			e.printStackTrace();
			try { send(ex, 500, "text/plain", String.valueOf(e).getBytes(UTF_8)); } catch (Exception ignored) { }
		}
	}

	/** The hot sale listings as item1 and the hot lease listings as item2, as the home grids show them. */
	private static StringBuilder hotlist() {
		DecimalFormat money = new DecimalFormat("$#,##0.##");
		StringBuilder sb = new StringBuilder("<hotlist>\n");
		for (String kind : new String[] {"S", "L"})
			for (Map<String, String> l : listings) {
				if (!l.getOrDefault("hot", "").contains(kind)) continue;
				String rent = l.containsKey("rent") ? money.format(num(l, "rent")) : "--";
				Map<String, String> m = new LinkedHashMap<>();
				m.put("ref", l.get("ref"));
				m.put("district", districts.getOrDefault(l.get("district"), l.getOrDefault("district", "--")));
				m.put("building", l.getOrDefault("cestate", "--"));
				m.put("size", l.containsKey("gross") ? l.get("gross") + "呎" : "--");
				m.put("price", kind.equals("L") ? rent : l.containsKey("price") ? money.format(num(l, "price")) + "萬" : "--");
				m.put("rent", rent);
				m.put("thumbnail", l.getOrDefault("thumbnail", ""));
				element(sb, kind.equals("S") ? "item1" : "item2", m, m.keySet().toArray(new String[0]));
			}
		return sb.append("</hotlist>\n");
	}

	/** The listings passing every filter given, in data order, then paged by start and count. */
	private static StringBuilder search(Map<String, String> q) {
		int start = Integer.parseInt(q.getOrDefault("start", "0")), count = Integer.parseInt(q.getOrDefault("count", "20"));
		String district = q.get("district"), bldg = q.get("bldg");
		StringBuilder sb = new StringBuilder("<results>\n");
		int n = 0;
		for (Map<String, String> l : listings) {
			if (district != null && !district.equals("ALL") && !district.equals(l.get("district"))) continue;
			if (!range(q, "price", l, 0.01) || !range(q, "rent", l, 1) || !range(q, "area", l, 1)
					|| !range(q, "saleable", l, 1)) continue;
			if (bldg != null && !l.getOrDefault("cestate", "").contains(bldg)) continue;
			if (!same(q, "usage", l) || !same(q, "webselect", l) || !same(q, "level", l) || !same(q, "ref", l)) continue;
			if (n++ >= start && n <= start + count) element(sb, "result", l, RESULT_TAGS);
		}
		return sb.append("</results>\n");
	}

	/** Whether the listing's value (times scale) lies within key1..key2; a listing without the value fails any bound. */
	private static boolean range(Map<String, String> q, String key, Map<String, String> l, double scale) {
		String lo = q.get(key + "1"), hi = q.get(key + "2"), field = key.equals("area") ? "gross" : key;
		if (lo == null && hi == null) return true;
		if (!l.containsKey(field)) return false;
		double v = num(l, field) * scale;
		return (lo == null || v >= Double.parseDouble(lo)) && (hi == null || v <= Double.parseDouble(hi));
	}

	private static boolean same(Map<String, String> q, String key, Map<String, String> l) {
		return !q.containsKey(key) || q.get(key).equals(l.get(key));
	}

	private static String enquiry(Map<String, byte[]> parts) throws Exception {
		Map<String, String> raw = new LinkedHashMap<>(), e = new LinkedHashMap<>();
		for (Map.Entry<String, byte[]> p : parts.entrySet()) {
			raw.put(p.getKey(), new String(p.getValue(), UTF_8));
			e.put(p.getKey(), URLDecoder.decode(raw.get(p.getKey()), UTF_8));
		}
		String sum = md5(raw.get("ref") + raw.get("webser") + raw.get("sourceid") + raw.get("sourcetype") + "YOUR_ENQUIRY_SALT");
		if (!sum.equals(raw.get("cid"))) return "ERROR_CID";
		if (e.getOrDefault("contactname", "").isBlank()) return "ERROR_NAME";
		if (e.getOrDefault("contacttel", "").isBlank() && e.getOrDefault("contactemail", "").isBlank()) return "ERROR_CONTACT";
		enquiries.add(e);
		return "UPLOADCOMPLETE_200";
	}

	private static String upload(Map<String, String> q, Map<String, byte[]> parts) throws Exception {
		String op = q.getOrDefault("op", "");
		if (!md5(q.get("ref") + q.get("webser") + op + "YOUR_UPLOAD_SALT").equals(q.get("cid"))) return "ERROR_CID";
		if (!op.equals("upload_unit") && !op.equals("upload_view")) return "ERROR_OP";
		byte[] img = parts.get("imgfile[]");
		if (img == null || img.length < 3 || (img[0] & 0xff) != 0xFF || (img[1] & 0xff) != 0xD8 || (img[2] & 0xff) != 0xFF)
			return "ERROR_FILE";
		photos.add(new Photo(q.get("ref"), q.get("webser"), op, img));
		return "UPLOADCOMPLETE_200";
	}

	/** The parts of a multipart/form-data body by field name; a name sent twice keeps its last part. */
	private static Map<String, byte[]> multipart(HttpExchange ex, byte[] body) {
		Map<String, byte[]> parts = new LinkedHashMap<>();
		Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")));
		if (!b.find()) return parts;
		// ISO-8859-1 maps each byte to one char, so the split keeps binary parts intact.
		String[] chunks = new String(body, ISO_8859_1).split("\r?\n?--" + Pattern.quote(b.group(1)));
		for (String c : chunks) {
			int end = c.indexOf("\r\n\r\n");
			if (end < 0) continue;
			Matcher n = Pattern.compile("(?i)content-disposition:[^\r\n]*;\\s*name=\"([^\"]*)\"").matcher(c.substring(0, end));
			if (n.find()) parts.put(n.group(1), c.substring(end + 4).getBytes(ISO_8859_1));
		}
		return parts;
	}

	/** The query's parameters, URL-decoded; a key sent twice keeps its last value. */
	private static Map<String, String> query(String raw) {
		Map<String, String> q = new HashMap<>();
		if (raw != null)
			for (String kv : raw.split("&")) {
				int i = kv.indexOf('=');
				if (i > 0) q.put(URLDecoder.decode(kv.substring(0, i), UTF_8), URLDecoder.decode(kv.substring(i + 1), UTF_8));
			}
		return q;
	}

	/** Appends one element holding a child element for each tag that has a value. */
	private static void element(StringBuilder sb, String name, Map<String, String> m, String[] tags) {
		sb.append('<').append(name).append(">\n");
		for (String t : tags)
			if (m.containsKey(t))
				sb.append("\t<").append(t).append('>').append(m.get(t).replace("&", "&amp;").replace("<", "&lt;")
						.replace(">", "&gt;")).append("</").append(t).append(">\n");
		sb.append("</").append(name).append(">\n");
	}

	private static double num(Map<String, String> l, String key) {
		return Double.parseDouble(l.get(key));
	}

	private static String md5(String s) throws Exception {
		return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(s.getBytes(UTF_8))));
	}

	private static void xml(HttpExchange ex, StringBuilder sb) throws Exception {
		send(ex, 200, "text/xml", (XML + sb).getBytes(UTF_8));
	}

	private static void text(HttpExchange ex, String line) throws Exception {
		send(ex, 200, "text/plain", (line + "\n").getBytes(UTF_8));
	}

	private static void send(HttpExchange ex, int status, String type, byte[] b) throws Exception {
		ex.getResponseHeaders().set("Content-Type", type + (type.startsWith("text") ? "; charset=UTF-8" : ""));
		ex.sendResponseHeaders(status, b.length);
		ex.getResponseBody().write(b);
	}
}
