/*
 * Server replacement for tests and local runs, written from the client code (it is not the real
 * server): the entrance (tickets over HTTP/HTTPS), the gateway listeners and the data lookup.
 */
package stubserver;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * Server replacement for tests and local runs, written from the client code (TicketManager,
 * com.dorvovik.net, ReactorController, ReactorSection, MidpResource, ReactorHTTPRequest,
 * ReactorHTTPResourceRequest, SurveyUploadHandler). Plain JDK 17, no dependencies.
 *
 * Args (all optional): --host=127.0.0.2 --data=stubs/server/data --answers=target/stub-answers
 * --tls-port=29071 --socket-port=29063 --https-port=29443 --http-port=29080 (0 = off).
 * Entrance: https://host:29443/reactor3-entrance/ (or http://host:29080/...), answers
 * GET <entrance>t/<domain> with a new ticket "id\npassword\n". GET /res/<resourceId> serves
 * resources (section property http-resreq-url = http://host:29080/res); any POST is stored as an
 * answer and answered with 200 "{}" (application/json). Gateway: ssl://host:29071, socket://host:29063.
 * The TLS key is made at start with keytool; the client trusts it once its thumbprint
 * (getCertificateThumbprint) is in <app>/app_sslinfo/sslinfo.json (getSslInfoJson) or the user accepts it.
 */
public class StubServer {
	final String host;
	final File dataDir, answersDir;
	final int tlsPort, socketPort, httpsPort, httpPort;
	private final List<ServerSocket> listeners = new ArrayList<ServerSocket>();
	private final List<HttpServer> httpServers = new ArrayList<HttpServer>();
	private final AtomicInteger ticketIds = new AtomicInteger(1000);
	private final AtomicInteger answerNumber = new AtomicInteger();
	/** Partly received compassAnswerPart uploads by answer id: {byte[] data, long[] {received}}. */
	final Map<String, Object[]> uploads = new ConcurrentHashMap<String, Object[]>();
	/** Property packets received from clients, as "name=value", in arrival order. */
	public final List<String> properties = new java.util.concurrent.CopyOnWriteArrayList<String>();
	/** Resource ids that clients asked for, in arrival order. */
	public final List<String> resources = new java.util.concurrent.CopyOnWriteArrayList<String>();
	/** Tickets the entrance handed out, as "id password", in order. */
	public final List<String> tickets = new java.util.concurrent.CopyOnWriteArrayList<String>();
	/** Gateway connections accepted and pings received so far. */
	public final AtomicInteger connections = new AtomicInteger(), pings = new AtomicInteger();
	private final SecureRandom random = new SecureRandom();
	private String thumbprint = "";
	private java.security.KeyPair rsa;
	private volatile boolean stopped;

	private StubServer(Map<String, String> a) {
		host = a.getOrDefault("host", "127.0.0.2");
		dataDir = new File(a.getOrDefault("data", "stubs/server/data"));
		answersDir = new File(a.getOrDefault("answers", "target/stub-answers"));
		tlsPort = Integer.parseInt(a.getOrDefault("tls-port", "29071"));
		socketPort = Integer.parseInt(a.getOrDefault("socket-port", "29063"));
		httpsPort = Integer.parseInt(a.getOrDefault("https-port", "29443"));
		httpPort = Integer.parseInt(a.getOrDefault("http-port", "29080"));
	}

	/** Starts the server with the same arguments as main, e.g. start("--host=127.0.0.2", "--answers=/tmp/a"). */
	public static StubServer start(String... args) throws Exception {
		Map<String, String> a = new ConcurrentHashMap<String, String>();
		for (String arg : args) {
			String[] kv = arg.replaceFirst("^--", "").split("=", 2);
			a.put(kv[0], kv.length > 1 ? kv[1] : "");
		}
		StubServer s = new StubServer(a);
		try {
			s.open();
		} catch (Exception e) {
			s.stop();
			throw e;
		}
		return s;
	}

	/** Starts on the default ports with the given address, data folder and answers folder. */
	public static StubServer start(String host, File data, File answers) throws Exception {
		return start("--host=" + host, "--data=" + data.getPath(), "--answers=" + answers.getPath());
	}

	public static void main(String[] args) throws Exception {
		StubServer s = start(args);
		System.out.println("[stub] entrance https://" + s.host + ":" + s.httpsPort + "/reactor3-entrance/ and http://" + s.host + ":" + s.httpPort
				+ "/reactor3-entrance/, gateway ssl://" + s.host + ":" + s.tlsPort + " and socket://" + s.host + ":" + s.socketPort);
		System.out.println("[stub] data " + s.dataDir.getAbsolutePath() + ", answers " + s.answersDir.getAbsolutePath());
		System.out.println("[stub] certificate thumbprint: " + s.thumbprint);
		Thread.currentThread().join();
	}

	private void open() throws Exception {
		if (!new File(dataDir, "sections").isDirectory()) {
			throw new IOException("no data folder with sections/: " + dataDir.getAbsolutePath());
		}
		answersDir.mkdirs();
		String[] old = answersDir.list();
		answerNumber.set(old == null ? 0 : old.length);
		InetAddress addr = InetAddress.getByName(host);
		SSLContext ssl = (tlsPort > 0 || httpsPort > 0) ? makeSslContext() : null;
		if (httpsPort > 0) {
			HttpsServer hs = HttpsServer.create(new InetSocketAddress(addr, httpsPort), 20);
			hs.setHttpsConfigurator(new HttpsConfigurator(ssl));
			serveHttp(hs);
		}
		if (httpPort > 0) {
			serveHttp(HttpServer.create(new InetSocketAddress(addr, httpPort), 20));
		}
		if (tlsPort > 0) {
			listen(ssl.getServerSocketFactory().createServerSocket(tlsPort, 20, addr));
		}
		if (socketPort > 0) {
			listen(new ServerSocket(socketPort, 20, addr));
		}
	}

	/** Stops all listeners; open gateway connections end with their sockets. */
	public void stop() {
		stopped = true;
		for (HttpServer h : httpServers) {
			h.stop(0);
		}
		for (ServerSocket ss : listeners) {
			try {
				ss.close();
			} catch (IOException ignore) {
			}
		}
		Connection.closeAll();
	}

	/** SHA-1 of the certificate, lowercase hex bytes separated by spaces (ReactorSecurityHandler.getThumbPrint). */
	public String getCertificateThumbprint() {
		return thumbprint;
	}

	/** Content for <app>/app_sslinfo/sslinfo.json that makes the client accept this server's certificate. */
	public String getSslInfoJson() {
		return "{\"certs\":{\"" + thumbprint + "\":{\"user_accepted\":true}}}";
	}

	/** Closes every open gateway connection, as when the server drops its clients. */
	public void dropConnections() {
		Connection.closeAll();
	}

	/** Pushes data/sections/<name>.txt to every connected client, as the server does when it changes content. */
	public void push(String sectionFile) throws IOException {
		Connection.sendAll(Content.sectionFrame(new File(dataDir, "sections/" + sectionFile + ".txt"), java.util.Collections.singletonMap("host", host)));
	}

	/** Sends this server's RSA public key (RSAPublicKeyPacket 52) to every connected client; it then may send EncryptedPackets (51). */
	public void pushKey() throws Exception {
		java.security.interfaces.RSAPublicKey k = (java.security.interfaces.RSAPublicKey)rsa().getPublic();
		byte[] n = k.getModulus().toByteArray(), e = k.getPublicExponent().toByteArray();
		java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
		java.io.DataOutputStream o = new java.io.DataOutputStream(b);
		o.writeInt(n.length);
		o.write(n);
		o.writeInt(e.length);
		o.write(e);
		Connection.sendAll(Content.frame(52, b.toByteArray()));
	}

	synchronized java.security.KeyPair rsa() throws Exception {
		if (rsa == null) {
			java.security.KeyPairGenerator g = java.security.KeyPairGenerator.getInstance("RSA");
			g.initialize(2048);
			rsa = g.generateKeyPair();
		}
		return rsa;
	}

	/** The number of open gateway connections. */
	public int clients() {
		return Connection.clients();
	}

	/** Sends an event to every connected client: its current section invokes the target. */
	public void pushEvent(String target) throws IOException {
		Connection.sendAll(Connection.event(target));
	}

	/** Sends a property packet to every connected client. */
	public void pushProperty(String name, String value) throws IOException {
		Connection.sendAll(Content.property(name, value));
	}

	public File getAnswersDir() {
		return answersDir;
	}

	private SSLContext makeSslContext() throws Exception {
		File dir = Files.createTempDirectory("stubserver").toFile();
		File ks = new File(dir, "stub.p12");
		String jh = System.getenv("JAVA_HOME") != null ? System.getenv("JAVA_HOME") : System.getProperty("java.home");
		String keytool = new File(jh, "bin/keytool").canExecute() ? new File(jh, "bin/keytool").getPath() : "keytool";
		String san = host.matches("[0-9.]+") ? "ip:" + host + ",dns:localhost" : "dns:" + host;
		Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
				"-dname", "CN=" + host, "-ext", "SAN=" + san, "-keystore", ks.getPath(), "-storetype", "PKCS12",
				"-storepass", "stubpass", "-keypass", "stubpass").redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		if (p.waitFor() != 0) {
			throw new IOException("keytool failed: " + out);
		}
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(ks)) {
			store.load(in, "stubpass".toCharArray());
		}
		ks.delete();
		dir.delete();
		Certificate cert = store.getCertificate("stub");
		StringBuilder tp = new StringBuilder();
		for (byte b : MessageDigest.getInstance("SHA-1").digest(cert.getEncoded())) {
			tp.append(tp.length() > 0 ? " " : "").append(String.format("%02x", b & 0xff));
		}
		thumbprint = tp.toString();
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(store, "stubpass".toCharArray());
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), null, null);
		return ctx;
	}

	private void listen(final ServerSocket ss) {
		listeners.add(ss);
		Thread t = new Thread("stub-accept-" + ss.getLocalPort()) {
			public void run() {
				while (!stopped) {
					try {
						Socket s = ss.accept();
						connections.incrementAndGet();
						Thread c = new Thread(new Connection(StubServer.this, s), "stub-conn-" + s.getPort());
						c.setDaemon(true);
						c.start();
					} catch (IOException e) {
						if (!stopped) {
							log("accept failed: " + e);
						}
					}
				}
			}
		};
		t.setDaemon(true);
		t.start();
	}

	private void serveHttp(HttpServer hs) {
		hs.createContext("/", this::http);
		hs.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "stub-http");
			t.setDaemon(true);
			return t;
		}));
		hs.start();
		httpServers.add(hs);
	}

	private void http(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			log("HTTP " + ex.getRequestMethod() + " " + ex.getRequestURI());
			if (ex.getRequestMethod().equals("POST")) {
				String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
				StringBuilder sb = new StringBuilder("packet: HTTP POST\nurl: " + ex.getRequestURI() + "\nfields:\n");
				for (String kv : body.split("&")) {
					String[] p = kv.split("=", 2);
					sb.append("  ").append(URLDecoder.decode(p[0], "UTF-8")).append(" = ").append(p.length > 1 ? URLDecoder.decode(p[1], "UTF-8") : "").append('\n');
				}
				storeAnswer("http", path.substring(path.lastIndexOf('/') + 1), sb.toString());
				ex.getResponseHeaders().set("Content-Type", "application/json");
				reply(ex, 200, "{}".getBytes(StandardCharsets.UTF_8));
			} else if (path.matches(".*/t/[^/]+")) {
				String ticket = ticketIds.incrementAndGet() + "\n" + Long.toHexString(random.nextLong()) + "\n";
				log("ticket " + ticket.replace('\n', ' '));
				tickets.add(ticket.trim().replace('\n', ' '));
				ex.getResponseHeaders().set("Content-Type", "text/plain");
				reply(ex, 200, ticket.getBytes(StandardCharsets.UTF_8));
			} else if (path.startsWith("/res/")) {
				Object[] res = resource(path.substring(5));
				String ims = ex.getRequestHeaders().getFirst("If-Modified-Since");
				if (res == null) {
					reply(ex, 404, new byte[0]);
					return;
				}
				long lm = (Long)res[1] / 1000 * 1000;
				SimpleDateFormat df = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
				df.setTimeZone(TimeZone.getTimeZone("GMT"));
				ex.getResponseHeaders().set("Last-Modified", df.format(new Date(lm)));
				if (ims != null && df.parse(ims).getTime() >= lm) {
					ex.sendResponseHeaders(304, -1);
					ex.close();
				} else {
					reply(ex, 200, (byte[])res[0]);
				}
			} else {
				reply(ex, 404, new byte[0]);
			}
		} catch (Exception e) {
			log("HTTP failed: " + e);
			reply(ex, 500, new byte[0]);
		}
	}

	private static void reply(HttpExchange ex, int code, byte[] body) throws IOException {
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream o = ex.getResponseBody()) {
			o.write(body);
		}
	}

	/**
	 * A resource as {byte[] data, Long lastModified}, or null if unknown: __section(x) and
	 * __compiledsection(x) from data/sections/x.txt, __lc_survey(id,...) from
	 * data/sections/survey<id>.txt, __ls(surveyId,<name>.db) from data/db/<name>.txt (Tables), anything
	 * else from data/res/<id>.
	 */
	Object[] resource(String id) throws IOException {
		File f;
		String arg = id.indexOf('(') > 0 && id.endsWith(")") ? id.substring(id.indexOf('(') + 1, id.length() - 1) : "";
		if (id.startsWith("__section(") || id.startsWith("__compiledsection(")) {
			f = new File(dataDir, "sections/" + arg + ".txt");
		} else if (id.startsWith("__lc_survey(")) {
			f = new File(dataDir, "sections/survey" + arg.split(",")[0] + ".txt");
		} else if (id.startsWith("__ls(") && arg.endsWith(".db")) { // lookup database of a survey: data/db/<name>.txt as SQLite
			f = new File(dataDir, "db/" + arg.substring(arg.indexOf(',') + 1).replaceFirst("\\.db$", ".txt"));
		} else {
			f = new File(dataDir, "res/" + id);
		}
		if (id.contains("/") || id.contains("..") || !f.isFile()) {
			return null;
		}
		byte[] data = f.getName().endsWith(".txt") && f.getParentFile().getName().equals("sections")
				? Content.sectionFrame(f, null) : f.getParentFile().getName().equals("db")
				? Tables.sqlite(f, f.getName().replaceFirst("\\.txt$", "")) : Files.readAllBytes(f.toPath());
		return new Object[] { data, f.lastModified() };
	}

	/** Writes answers/<n>-<kind>-<objectId>.txt and returns the file. */
	File storeAnswer(String kind, String objectId, String text) throws IOException {
		File f = new File(answersDir, answerBase(kind, objectId) + ".txt");
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
		log("answer stored: " + f.getName());
		return f;
	}

	/** A new answer file name without extension: <n>-<kind>-<objectId>. */
	String answerBase(String kind, String objectId) {
		answersDir.mkdirs();
		return String.format("%03d-%s-%s", answerNumber.incrementAndGet(), kind, objectId.replaceAll("[^A-Za-z0-9._-]", "_"));
	}

	/** data/rules.txt: lines "<trigger>: <action>; <action>", e.g. "answer login: send login-ok; event login_ok". */
	List<String> rules(String trigger) throws IOException {
		List<String> actions = new ArrayList<String>();
		File f = new File(dataDir, "rules.txt");
		if (f.isFile()) {
			for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
				int c = line.indexOf(':');
				if (!line.trim().startsWith("#") && c > 0 && line.substring(0, c).trim().replaceAll("\\s+", " ").equals(trigger)) {
					for (String a : line.substring(c + 1).split(";")) {
						if (a.trim().length() > 0) {
							actions.add(a.trim());
						}
					}
				}
			}
		}
		return actions;
	}

	byte[] readData(String name) throws IOException {
		return Files.readAllBytes(new File(dataDir, name).toPath());
	}

	static void log(String s) {
		System.out.println("[stub] " + s);
	}
}
