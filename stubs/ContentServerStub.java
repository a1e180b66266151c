// A stand-in for the content server the app saves to and loads from, which can't be had. It does
// the real work the app relies on (logins, contents per user, reservations, files) with its state
// kept under DATA_DIR, so a restart keeps it. It speaks the protocol net/ClipInterface uses.
// Run: java stubs/ContentServerStub.java PORT DATA_DIR USER:PASSWORD...
// Serves http://127.0.0.1:PORT/ws/v1/<command>/a/cp4cAzsS05 (the app's server_url: http://127.0.0.1:PORT/ws/v1/).

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Serves the app's content-server commands over HTTP on localhost, picking one of seven commands
 * from the request path and reading parameters from the query and from multipart form parts. A
 * login gives a random browser key mapped to the user. A reservation key from getReserveTaskKey
 * lets postFile store uploads under reserve/<key>, and postReserveTask then moves that folder to
 * content/<id>, giving new content an id, with a fresh update stamp, while deleteReserveTask
 * discards it. getInitializeList describes the user's latest content from its info.xml. Keys,
 * owners, titles and stamps share one Properties, written to state.properties on change.
 */
public class ContentServerStub {
	static final Map<String, String> accounts = new HashMap<>();
	static final Properties st = new Properties(); // key.K=user, latest.U=id, owner/title/update.ID, rsv/rsvkey.R, next
	static final SecureRandom rnd = new SecureRandom();
	static File data;

	public static void main(String[] args) throws Exception {
		data = new File(args[1]);
		data.mkdirs();
		for (int i = 2; i < args.length; i++) accounts.put(args[i].substring(0, args[i].indexOf(':')), args[i].substring(args[i].indexOf(':') + 1));
		File state = new File(data, "state.properties");
		if (state.isFile()) try (FileInputStream in = new FileInputStream(state)) { st.load(in); }
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/", x -> {
			try {
				handle(x);
			} catch (Exception e) {
				e.printStackTrace();
				send(x, 500, "text/plain", e.toString().getBytes(UTF_8));
			}
		});
		server.start();
		System.out.println("content server stand-in on http://127.0.0.1:" + args[0] + "/ws/v1/, data in " + data);
	}

	static void handle(HttpExchange x) throws Exception {
		Matcher cmd = Pattern.compile("/ws/v1/(getBrowserKey|getInitializeList|getReserveTaskKey|postFile|postReserveTask|deleteReserveTask|getFile)/a/cp4cAzsS05").matcher(x.getRequestURI().getPath());
		if (!cmd.matches()) {
			send(x, 404, "text/plain", "not found".getBytes(UTF_8));
			return;
		}
		Map<String, String> p = new HashMap<>();
		Map<String, byte[]> files = new HashMap<>();
		String q = x.getRequestURI().getRawQuery();
		if (q != null) for (String kv : q.split("&")) {
			int eq = kv.indexOf('=');
			p.put(pct((eq < 0 ? kv : kv.substring(0, eq)).replace('+', ' ')), eq < 0 ? "" : pct(kv.substring(eq + 1).replace('+', ' ')));
		}
		String ct = x.getRequestHeaders().getFirst("Content-Type");
		if (ct != null && ct.startsWith("multipart/form-data")) {
			String boundary = ct.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
			// ISO-8859-1 maps each byte to one char, so the body can be cut as a string and turned back into bytes.
			String body = "\r\n" + new String(x.getRequestBody().readAllBytes(), ISO_8859_1);
			for (String part : body.split(Pattern.quote("\r\n--" + boundary))) {
				int h = part.indexOf("\r\n\r\n");
				if (h < 0) continue;
				String head = new String(part.substring(0, h).getBytes(ISO_8859_1), UTF_8), name = attr(head, "name"), fn = attr(head, "filename");
				byte[] value = part.substring(h + 4).getBytes(ISO_8859_1);
				if (name == null) continue;
				if (fn == null) p.put(name, new String(value, UTF_8));
				else files.put(new File(name + (fn.lastIndexOf('.') < 0 ? "" : fn.substring(fn.lastIndexOf('.')))).getName(), value);
			}
		}
		String c = cmd.group(1), user = st.getProperty("key." + p.get("browserkey"));
		if (c.equals("getBrowserKey")) {
			String pass = accounts.get(p.get("id"));
			if (pass == null || !pass.equals(p.get("password"))) {
				xml(x, 1001, el("message", "Wrong id or password"));
				return;
			}
			String key = String.format("%032x", new BigInteger(128, rnd));
			st.setProperty("key." + key, p.get("id"));
			save();
			xml(x, 0, el("browserkey", key));
			return;
		}
		if (user == null) {
			if (c.equals("getFile")) send(x, 403, "text/plain", "unknown browser key".getBytes(UTF_8));
			else xml(x, 1002, el("message", "Unknown browser key, please log in again"));
			return;
		}
		String id = p.getOrDefault("contentid", ""), r = p.get("reservekey");
		boolean mine = user.equals(st.getProperty("owner." + id));
		boolean rsv = r != null && user.equals(st.getProperty("rsv." + r));
		File rdir = new File(data, "reserve/" + r), cdir = new File(data, "content/" + id);
		switch (c) {
		case "getInitializeList": {
			String latest = st.getProperty("latest." + user);
			if (latest == null) {
				xml(x, 0, "<content><canvas/></content>");
				return;
			}
			StringBuilder key = new StringBuilder(el("title", st.getProperty("title." + latest)) + el("lastUpdate", st.getProperty("update." + latest)) + el("contentID", latest));
			StringBuilder canvas = new StringBuilder();
			File info = new File(data, "content/" + latest + "/info.xml");
			if (info.isFile()) {
				Element d = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(info).getDocumentElement();
				for (String t : new String[] { "pageNumber", "srcRect", "dstRect" }) key.append(el(t, text(d, t)));
				canvas.append(el("width", text(d, "width")) + el("height", text(d, "height")));
				NodeList layers = d.getElementsByTagName("layer");
				for (int i = 0; i < layers.getLength(); i++) {
					Element l = (Element) layers.item(i);
					canvas.append("<layer order=\"" + esc(l.getAttribute("order")) + "\">" + el("file", text(l, "file")) + "</layer>");
				}
			}
			xml(x, 0, "<content><key>" + key + "</key><canvas>" + canvas + "</canvas></content>");
			return;
		}
		case "getReserveTaskKey": {
			if (!id.isEmpty() && !mine) {
				xml(x, 1003, el("message", "Unknown content " + id));
				return;
			}
			if (!id.isEmpty() && !"true".equals(p.get("force")) && !st.getProperty("update." + id).equals(p.get("update"))) {
				xml(x, 2002, el("message", "The content was changed since it was opened"));
				return;
			}
			String key = String.format("%032x", new BigInteger(128, rnd));
			st.setProperty("rsv." + key, user);
			st.setProperty("rsvkey." + key, p.get("browserkey"));
			st.setProperty("rsvcontent." + key, id);
			save();
			xml(x, 0, el("reservekey", key));
			return;
		}
		case "postFile":
			if (!rsv) break;
			rdir.mkdirs();
			for (Map.Entry<String, byte[]> f : files.entrySet()) Files.write(new File(rdir, f.getKey()).toPath(), f.getValue());
			xml(x, 0, "");
			return;
		case "postReserveTask":
			if (!rsv) break;
			if (!id.isEmpty() && !mine) {
				xml(x, 1003, el("message", "Unknown content " + id));
				return;
			}
			if (id.isEmpty()) {
				id = st.getProperty("next", "1");
				st.setProperty("next", Integer.toString(Integer.parseInt(id) + 1));
				st.setProperty("owner." + id, user);
				cdir = new File(data, "content/" + id);
			}
			delete(cdir);
			cdir.getParentFile().mkdirs();
			if (!rdir.renameTo(cdir)) cdir.mkdirs();
			// The app escapes the title once itself before the query encoding, so it is decoded twice.
			if (p.get("title") != null) st.setProperty("title." + id, pct(p.get("title")));
			// A new lastUpdate differs from the old one and from the client's, even within the same second.
			String now;
			while ((now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())).equals(st.getProperty("update." + id)) || now.equals(p.get("update"))) Thread.sleep(200);
			st.setProperty("update." + id, now);
			st.setProperty("latest." + user, id);
			dropReservation(r);
			xml(x, 0, el("contentid", id));
			return;
		case "deleteReserveTask":
			if (!rsv) break;
			delete(rdir);
			dropReservation(r);
			xml(x, 0, "");
			return;
		case "getFile": {
			File f = new File(cdir, new File(p.getOrDefault("file", "")).getName());
			if (mine && f.isFile()) send(x, 200, "application/octet-stream", Files.readAllBytes(f.toPath()));
			else send(x, 404, "text/plain", "no such file".getBytes(UTF_8));
			return;
		}
		}
		xml(x, 1004, el("message", "Unknown reserve key"));
	}

	static void dropReservation(String r) throws IOException {
		st.remove("rsv." + r);
		st.remove("rsvkey." + r);
		st.remove("rsvcontent." + r);
		save();
	}

	static void save() throws IOException {
		try (FileOutputStream out = new FileOutputStream(new File(data, "state.properties"))) { st.store(out, "content server stand-in"); }
	}

	static void delete(File dir) {
		File[] fs = dir.listFiles();
		if (fs != null) for (File f : fs) f.delete();
		dir.delete();
	}

	/** Percent-decodes leniently: a % not followed by two hex digits stays as it is. */
	static String pct(String s) {
		Matcher m = Pattern.compile("(%[0-9A-Fa-f]{2})+").matcher(s);
		StringBuilder sb = new StringBuilder();
		while (m.find()) {
			byte[] b = new byte[m.group().length() / 3];
			for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(m.group().substring(3 * i + 1, 3 * i + 3), 16);
			m.appendReplacement(sb, Matcher.quoteReplacement(new String(b, UTF_8)));
		}
		return m.appendTail(sb).toString();
	}

	static String attr(String head, String name) {
		Matcher m = Pattern.compile("(?i)[; ]" + name + "=\"([^\"]*)\"").matcher(head);
		return m.find() ? m.group(1) : null;
	}

	static String text(Element e, String tag) {
		NodeList nl = e.getElementsByTagName(tag);
		return nl.getLength() == 0 ? null : nl.item(0).getTextContent().trim();
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** An element with text, or nothing: the app stops reading at an empty element. */
	static String el(String tag, String text) {
		return text == null || text.isEmpty() ? "" : "<" + tag + ">" + esc(text) + "</" + tag + ">";
	}

	static void xml(HttpExchange x, int code, String children) throws IOException {
		send(x, 200, "text/xml; charset=UTF-8", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><response code=\"" + code + "\">" + children + "</response>").getBytes(UTF_8));
	}

	static void send(HttpExchange x, int status, String type, byte[] body) throws IOException {
		x.getResponseHeaders().set("Content-Type", type);
		x.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		x.getResponseBody().write(body);
		x.close();
	}
}
