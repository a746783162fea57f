/*
 * Server replacement for tests and local runs, written from the client code (it is not the real
 * server): the gateway connection: packets, resources, sections, answers and receipts.
 */
package stubserver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Server replacement for tests and local runs, written from the client code: one gateway
 * connection. Reads the 10 identification bytes (ReactorConnection.doIdentification), then
 * FRAMEs (i16 type, i32 length, body; ReactorPacket/SocketThread), answers pings, resource and
 * section requests, stores answers and sends the receipts the client waits for.
 */
final class Connection implements Runnable {
	private static final byte[] IDENTIFICATION = { (byte)0xfe, (byte)0xa3, 0x5e, 0x1b, (byte)0xbc, 0x4e, (byte)0xa3, 0x55, 0x1b, (byte)0xb2 };
	private static final Set<Socket> open = Collections.synchronizedSet(new HashSet<Socket>());
	private static final Set<Connection> live = Collections.synchronizedSet(new HashSet<Connection>());
	private static final Map<Integer, String> ANSWER_KINDS = new LinkedHashMap<Integer, String>();
	static {
		String[] k = { "9", "text", "10", "choice", "11", "numeric", "31", "image", "35", "video", "36", "audio", "37", "form", "38", "date", "45", "multichoice" };
		for (int i = 0; i < k.length; i += 2) {
			ANSWER_KINDS.put(Integer.valueOf(k[i]), k[i + 1]);
		}
	}

	private final StubServer server;
	private final Socket socket;
	private DataOutputStream out;
	/** The member of this connection (client info or property "sysprop respondent_id"): picks members/<id>/ data. */
	private String respondent = "";

	Connection(StubServer server, Socket socket) {
		this.server = server;
		this.socket = socket;
	}

	static void closeAll() {
		synchronized (open) {
			for (Socket s : open) {
				try {
					s.close();
				} catch (IOException ignore) {
				}
			}
		}
	}

	/** Sends a frame to every connected client (content the server pushes on its own). */
	static void sendAll(byte[] frame) throws IOException {
		synchronized (live) {
			for (Connection c : live) {
				c.send(frame);
			}
		}
	}

	static int clients() {
		return live.size();
	}

	public void run() {
		open.add(socket);
		String who = socket.getRemoteSocketAddress() + " on port " + socket.getLocalPort();
		StubServer.log("gateway connection from " + who);
		try {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			out = new DataOutputStream(socket.getOutputStream());
			live.add(this);
			byte[] ident = new byte[10];
			in.readFully(ident);
			if (!Arrays.equals(ident, IDENTIFICATION)) {
				throw new IOException("bad identification bytes " + Arrays.toString(ident));
			}
			while (true) {
				int type = in.readUnsignedShort();
				int len = in.readInt();
				if (len < 0 || len > 10000000) {
					throw new IOException("bad packet length " + len);
				}
				byte[] body = new byte[len];
				in.readFully(body);
				try {
					packet(type, body);
				} catch (Exception e) {
					StubServer.log("could not handle packet " + type + " (" + len + " bytes): " + e);
				}
			}
		} catch (IOException e) {
			StubServer.log("gateway connection " + who + " closed: " + e);
		} finally {
			open.remove(socket);
			live.remove(this);
			try {
				socket.close();
			} catch (IOException ignore) {
			}
		}
	}

	synchronized void send(byte[] frame) throws IOException {
		out.write(frame);
		out.flush();
	}

	private void packet(int type, byte[] body) throws Exception {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(body));
		switch (type) {
		case 0: // reply to our ping
			break;
		case 29: // ping
			server.pings.incrementAndGet();
			send(Content.frame(0, new byte[0]));
			break;
		case 3: { // client info: i16 clientType, i16 n, n nested FRAMEs (23 ticket, 46 properties)
			in.readShort();
			int n = in.readShort();
			StringBuilder sb = new StringBuilder("client info:");
			for (int i = 0; i < n; i++) {
				int t = in.readUnsignedShort();
				DataInputStream p = new DataInputStream(new ByteArrayInputStream(in.readNBytes(in.readInt())));
				String name = t == 46 ? p.readUTF() : null, value = t == 46 ? p.readUTF() : null;
				respondent = "respondent_id".equals(name) ? value : respondent;
				sb.append(t == 23 ? " ticket=" + p.readInt() : t == 46 ? " " + name + "=" + value : " packet " + t);
			}
			StubServer.log(sb.toString());
			actions(server.rules("connect"), null);
			break;
		}
		case 46:
			property(in.readUTF(), in.readUTF());
			break;
		case 28: { // resource request: UTF id, i64 ifModifiedSince, i64 offset, i32 mtu
			String id = in.readUTF();
			long since = in.readLong(), offset = in.readLong();
			int mtu = Math.max(1, in.readInt());
			server.resources.add(id);
			Object[] res = server.resource(id);
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			DataOutputStream o = new DataOutputStream(b);
			o.writeUTF(id);
			if (res == null) { // unknown: like not modified with lastModified -1 (MidpResource/ReactorController.resourceArrived)
				o.writeLong(-1);
				o.writeLong(0);
				o.writeLong(0);
				o.writeInt(0);
				StubServer.log("resource " + id + ": unknown");
			} else {
				byte[] data = (byte[])res[0];
				long lm = (Long)res[1];
				boolean fresh = offset == 0 && since >= lm;
				int chunk = fresh ? 0 : (int)Math.max(0, Math.min(mtu, data.length - offset));
				o.writeLong(lm);
				o.writeLong(data.length);
				o.writeLong(fresh ? 0 : offset);
				o.writeInt(chunk);
				o.write(data, (int)(fresh ? 0 : offset), chunk);
				StubServer.log("resource " + id + ": " + (fresh ? "not modified" : chunk + " bytes at " + offset + " of " + data.length));
			}
			send(Content.frame(27, b.toByteArray()));
			break;
		}
		case 14: { // section request: UTF sectionId -> FILL
			String id = in.readUTF();
			File f = new File(server.dataDir, "sections/" + id + ".txt");
			StubServer.log("section request " + id + (f.isFile() ? "" : ": unknown"));
			if (f.isFile() && !id.contains("/")) {
				send(Content.sectionFrame(f, null));
			}
			break;
		}
		case 19:
			StubServer.log("section closed " + in.readUTF());
			break;
		case 47: { // time: reply with our time and the client's request time
			in.readLong();
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			DataOutputStream o = new DataOutputStream(b);
			o.writeLong(System.currentTimeMillis());
			o.writeLong(in.readLong());
			send(Content.frame(47, b.toByteArray()));
			break;
		}
		case 53: {
			double lat = Double.longBitsToDouble(in.readLong()), lon = Double.longBitsToDouble(in.readLong());
			server.storeAnswer("location", "gps", "packet: 53 location\nlatitude: " + lat + "\nlongitude: " + lon + "\n");
			break;
		}
		case 61:
			binary(in.readUTF(), in.readNBytes(in.readInt()));
			break;
		case 51: { // encrypted: RSA/OAEP blocks of the key size, together one FRAME (EncryptedPacket)
			javax.crypto.Cipher c = javax.crypto.Cipher.getInstance("RSA/ECB/OAEPPadding");
			c.init(javax.crypto.Cipher.DECRYPT_MODE, server.rsa().getPrivate());
			ByteArrayOutputStream plain = new ByteArrayOutputStream();
			int block = ((java.security.interfaces.RSAKey)server.rsa().getPrivate()).getModulus().bitLength() / 8;
			for (int i = 0; i + block <= body.length; i += block) {
				plain.write(c.doFinal(body, i, block));
			}
			DataInputStream p = new DataInputStream(new ByteArrayInputStream(plain.toByteArray()));
			StubServer.log("encrypted packet");
			int t = p.readUnsignedShort();
			packet(t, p.readNBytes(p.readInt()));
			break;
		}
		default:
			if (ANSWER_KINDS.containsKey(type)) {
				answer(type, body);
			} else {
				StubServer.log("ignored packet type " + type + " (" + body.length + " bytes)");
			}
		}
	}

	private void property(String name, String value) throws Exception {
		StubServer.log("property " + name + " = " + value);
		server.properties.add(name + "=" + value);
		respondent = name.equals("sysprop respondent_id") ? value : respondent;
		if (name.equals("message") && value.startsWith("__msg(")) {
			String msg = value.substring(6, value.length() - 1);
			Map<String, String> vars = new LinkedHashMap<String, String>();
			vars.put("message", msg);
			vars.put("args", msg.replaceFirst("^[^(]*\\(?", "").replaceFirst("\\)$", ""));
			actions(server.rules("message " + msg.replaceFirst("\\(.*", "")), vars);
		} else if (name.equals("check_section_resources")) {
			send(Content.property("update_resources", "{\"sectionid\":\"" + esc(find(value, "sectionid")) + "\",\"resources\":[" + outdated(value, false) + "]}"));
		}
	}

	/** The resources of a {"resources":[{"id":..,"mod":..},..]} list that the data has newer, as JSON objects. */
	private String outdated(String json, boolean withSize) throws IOException {
		StringBuilder sb = new StringBuilder();
		Matcher m = Pattern.compile("\\{[^{}]*\\}").matcher(json);
		while (m.find()) {
			String id = find(m.group(), "id"), mod = find(m.group(), "mod");
			Object[] res = id == null ? null : server.resource(id);
			if (res != null && (mod == null || Long.parseLong(mod) < (Long)res[1])) {
				sb.append(sb.length() > 0 ? "," : "").append("{\"id\":\"").append(esc(id)).append('"');
				sb.append(withSize ? ",\"size\":" + ((byte[])res[0]).length + "}" : "}");
			}
		}
		return sb.toString();
	}

	private static String find(String json, String key) {
		Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*(?:\"([^\"]*)|([^\",}]*))").matcher(json); // a quoted value may hold commas
		return m.find() ? (m.group(1) != null ? m.group(1) : m.group(2)) : null;
	}

	private void binary(String type, byte[] data) throws Exception {
		String text = new String(data, StandardCharsets.UTF_8);
		StubServer.log("binary " + type + " (" + data.length + " bytes)");
		if (type.equals("compassAnswerPart")) {
			answerPart(data);
		} else if (type.equals("compass-survey-resources-check")) {
			send(binaryFrame("compass-survey-resources-to-update", "{\"survey_id\":\"" + esc(find(text, "survey_id")) + "\",\"resources\":[" + outdated(text, true) + "]}"));
		} else {
			if (data.length >= 2 && ((data[0] & 0xff) << 8 | (data[1] & 0xff)) == data.length - 2) {
				text = text.substring(2); // UTF-prefixed payloads (respondent_state_packet, gcm token)
			}
			server.storeAnswer("binary", type, "packet: 61 binary\nbinary type: " + type + "\ndata: " + text + "\n");
			if (type.equals("client-log-messages")) {
				StringBuilder ids = new StringBuilder();
				Matcher m = Pattern.compile("\"([^\"]+)\"\\s*:\\s*\\{").matcher(text);
				while (m.find()) {
					ids.append(ids.length() > 0 ? "," : "").append('"').append(m.group(1)).append('"');
				}
				send(binaryFrame("client-log-added-log-message-ids", "[" + ids + "]"));
			} else if (type.equals("locationservice-locations-batch") && find(text, "batch_id") != null) {
				send(binaryFrame("locationservice-batch-id-exists", "{\"batch_id\":" + find(text, "batch_id") + ",\"batch_type\":\""
						+ (text.contains("\"trigger_events\"") ? "trigger_events" : "tracked_locations") + "\"}"));
			}
		}
	}

	/** compassAnswerPart: UTF uploadId, UTF answerId, i64 total, i64 offset, i64 size, bytes; the whole is a FRAME(37). */
	private void answerPart(byte[] data) throws Exception {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
		String uploadId = in.readUTF(), answerId = in.readUTF();
		long total = in.readLong(), offset = in.readLong(), size = in.readLong();
		byte[] part = in.readNBytes((int)size);
		Object[] up = server.uploads.computeIfAbsent(answerId, k -> new Object[] { new byte[(int)total], new long[1] });
		byte[] buf = (byte[])up[0];
		long[] received = (long[])up[1];
		if (buf.length != total || offset > received[0] || offset + size > total) {
			StubServer.log("answer part " + answerId + " at " + offset + " ignored (have " + received[0] + " of " + buf.length + ")");
			return;
		}
		System.arraycopy(part, 0, buf, (int)offset, (int)size);
		boolean done = received[0] < total && offset + size >= total;
		received[0] = Math.max(received[0], offset + size);
		send(binaryFrame("compassAnswerPartReceipt", "{\"upload_id\":\"" + esc(uploadId) + "\",\"answer_id\":\"" + esc(answerId)
				+ "\",\"response\":\"OK\",\"offset\":" + offset + ",\"segment_size\":" + size + "}"));
		if (done) {
			server.uploads.remove(answerId);
			DataInputStream p = new DataInputStream(new ByteArrayInputStream(buf));
			int type = p.readUnsignedShort();
			byte[] body = p.readNBytes(p.readInt());
			String base = server.answerBase("compass", answerId);
			StringBuilder sb = new StringBuilder("upload: " + uploadId + "\nanswer_id: " + answerId + "\nsize: " + total + "\n");
			describe(type, body, "", base, sb, null);
			Files.write(new File(server.answersDir, base + ".txt").toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
			StubServer.log("answer stored: " + base + ".txt");
		}
	}

	/** A direct answer packet: stored, then the rules "answer <objectId>" run; form packets get __answerreceipt. */
	private void answer(int type, byte[] body) throws Exception {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(body));
		String section = in.readUTF(), objectId = in.readUTF();
		String base = server.answerBase(ANSWER_KINDS.get(type), objectId);
		StringBuilder sb = new StringBuilder();
		Map<String, String> vars = new LinkedHashMap<String, String>();
		vars.put("section", section);
		describe(type, body, "", base, sb, vars);
		Files.write(new File(server.answersDir, base + ".txt").toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
		StubServer.log("answer stored: " + base + ".txt");
		String ts = vars.containsKey("ClientStartTime") ? vars.get("ClientStartTime") : vars.get("FormSaveId");
		if (type == 37 && ts != null && ts.matches("\\d+")) { // receipt for saved quiz/form answers (ReactorSection answerreceipt)
			send(event("__answerreceipt(" + section + "," + objectId + "," + ts + ",OK)"));
		}
		actions(server.rules("answer " + objectId), vars);
	}

	/** Appends a readable form of an answer body (AnswerPacket.writePacketData) and collects id = value pairs. */
	private void describe(int type, byte[] body, String indent, String base, StringBuilder sb, Map<String, String> vars) throws IOException {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(body));
		String kind = ANSWER_KINDS.containsKey(type) ? ANSWER_KINDS.get(type) : "packet";
		String section = in.readUTF(), id = in.readUTF(), value;
		boolean top = indent.length() == 0;
		if (top) {
			sb.append("packet: ").append(type).append(' ').append(kind).append("\nsection: ").append(section).append("\nobject: ").append(id).append('\n');
		}
		switch (type) {
		case 9: value = in.readUTF(); break;
		case 10: value = String.valueOf(in.readShort()); break;
		case 11: value = String.valueOf(in.readInt()); break;
		case 38: {
			long t = in.readLong();
			String s = in.available() > 0 ? in.readUTF() : "";
			value = t + " (" + new Date(t) + ")" + (s.length() > 0 ? " string=" + s : "") + (in.available() > 0 ? " tz=" + in.readUTF() : "");
			break;
		}
		case 45: {
			StringBuilder v = new StringBuilder();
			for (int i = in.readShort(); i > 0; i--) {
				int item = in.readShort();
				v.append(v.length() > 0 ? "," : "").append(item).append(in.readBoolean() ? "" : "(not selected)");
			}
			value = v.toString();
			break;
		}
		case 31: case 35: case 36: {
			byte[] media = in.readNBytes(in.readInt());
			String ct = in.available() > 0 ? in.readUTF() : "";
			String ext = ct.contains("/") ? ct.substring(ct.indexOf('/') + 1).replaceAll("[^a-z0-9]", "") : "bin";
			File f = new File(server.answersDir, base + (top ? "" : "-" + id.replaceAll("[^A-Za-z0-9._-]", "_")) + "." + ext);
			Files.write(f.toPath(), media);
			value = media.length + " bytes " + ct + " in " + f.getName();
			break;
		}
		case 37: {
			int n = in.readShort();
			sb.append(top ? "answers:\n" : indent + type + " " + kind + " " + id + " (" + n + " answers)\n");
			for (int i = 0; i < n; i++) {
				int t = in.readUnsignedShort();
				describe(t, in.readNBytes(in.readInt()), indent + "  ", base, sb, vars);
			}
			return;
		}
		default: value = "(" + body.length + " bytes)";
		}
		sb.append(top ? "value: " + value : indent + type + " " + kind + " " + id + " = " + value).append('\n');
		if (vars != null) {
			vars.put(id, value);
		}
	}

	/** Rule actions: send <section file>, event <target>, binary <type> <data file (members/<respondent>/<file> first)>, property <name> <value>, lookup (Tables). */
	private void actions(Iterable<String> actions, Map<String, String> vars) throws Exception {
		for (String a : actions) {
			String[] w = a.split("\\s+", 3);
			StubServer.log("rule: " + a);
			if (w[0].equals("send")) {
				send(Content.sectionFrame(new File(server.dataDir, "sections/" + w[1] + ".txt"), vars));
			} else if (w[0].equals("event")) {
				send(event(Content.subst(a.substring(6).trim(), vars)));
			} else if (w[0].equals("binary")) {
				String own = "members/" + respondent.replaceAll("[^A-Za-z0-9@._-]", "_") + "/" + w[2];
				send(binaryFrame(w[1], Content.subst(new String(server.readData(new File(server.dataDir, own).isFile() ? own : w[2]), StandardCharsets.UTF_8), vars)));
			} else if (w[0].equals("property")) {
				send(Content.property(w[1], w.length > 2 ? Content.subst(w[2], vars) : ""));
			} else if (w[0].equals("lookup")) {
				send(event(Tables.answer(server.dataDir, vars.get("message"))));
			} else {
				StubServer.log("unknown rule action: " + a);
			}
		}
	}

	/** EventPacket: UTF section ("" = current), UTF objectId (target invoked), i32 delay, i64 atWhen (-1), UTF eventTarget (""). */
	static byte[] event(String target) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream(b);
		o.writeUTF("");
		o.writeUTF(target);
		o.writeInt(0);
		o.writeLong(-1);
		o.writeUTF("");
		return Content.frame(17, b.toByteArray());
	}

	private static byte[] binaryFrame(String type, String json) throws IOException {
		byte[] data = json.getBytes(StandardCharsets.UTF_8);
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream(b);
		o.writeUTF(type);
		o.writeInt(data.length);
		o.write(data);
		return Content.frame(61, b.toByteArray());
	}

	private static String esc(String s) {
		return s == null ? "" : s.replace("\\", "\\\\").replace("\"", "\\\"");
	}
}
