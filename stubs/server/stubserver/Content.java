/*
 * Server replacement for tests and local runs, written from the client code (it is not the real
 * server): the encoder of the readable data files into the client's wire format.
 */
package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Server replacement for tests and local runs, written from the client code: turns the readable
 * section files of data/sections into the client's wire format (SectionPacket, ContentObjectPacket
 * and the content parsers in com.dorvovik.content, BXML as com.dorvovik.bxml reads it).
 *
 * Section file: header lines "section: id" (default: file name), "action: fill|update",
 * "main: objectId", "prop: name=value" (section properties), "include: file" (the properties and
 * objects of another file of the folder), then one block per content object:
 * "[TypeName objectId]" followed by "field: value" lines. A value "<<<" takes the following lines
 * up to a line ">>>". "${name}" in a value is replaced by a variable (answer values of a rule).
 * The fields of each type are listed in SCHEMA in the client's read order.
 */
final class Content {
	/**
	 * Type name, code, fields in read order. s UTF, b byte/bool, h i16, i i32, l i64 (":name=default");
	 * C CMDS from "cmd: id | target" lines; P PROPS from "prop: name=value" lines; L i16 count + UTF
	 * per line; X BXML from XML text; N i16 count + per line columns, E per line columns without
	 * count ("a | b | c", column kinds as above, c = "id=target;..." commands, p = "name=value;..."
	 * properties, '.' skips a column); T table: i16 rows, i16 columns, cells row by row.
	 */
	static final String[][] SCHEMA = {
		{ "Menu", "1", "N:item:ss s:title C:cmd s:default s:style P" },
		{ "TextBox", "2", "s:title s:text C:cmd s:default s:style P" },
		{ "CommandObject", "3", "s:label b:type=1 b:priority s:icon P" },
		{ "MenuItem", "4", "s:label s:text s:image s:style C:cmd P" },
		{ "TextInput", "5", "s:title s:text h:maxSize=500 C:cmd i:constraints s:inputMode s:style s:default P" },
		// item: numericId | label | image | style | text | commands | properties
		{ "ChoiceInput", "6", "C:cmd s:title s:select N:item:hs h:initial=-1 s:style E:item:..sss s:default P E:item:.....c E:item:......p" },
		{ "NumericInput", "7", "C:cmd s:title i:min i:max=100 i:initial s:style s:default P" },
		{ "SectionLink", "8", "s:section s:entry b:persistent" },
		// item: objectId | layout | label | defaultCommand | appearanceMode | commands
		{ "Form", "9", "s:title C:cmd N:item:sissic s:style s:default P" },
		{ "ImageResource", "10", "s:resource s:contentType b:mayCache=1 b:preload b:useFs b:directFs i:cachePriority i:frameWidth i:frameHeight i:frameTime=-1 P" },
		{ "AudioResource", "11", "s:resource s:contentType b:mayCache=1 b:preload b:useFs b:directFs i:cachePriority i:frameWidth i:frameHeight i:frameTime=-1 P" },
		{ "PlatformRequest", "12", "s:url" },
		{ "SMS", "13", "s:number s:text s:success s:fail" },
		{ "ImageInput", "15", "C:cmd s:title s:locator s:imageType L:altLocator L:altType s:style s:default P" },
		{ "VideoInput", "16", "C:cmd s:title i:sizeLimit s:locator L:altLocator s:style s:default P" },
		{ "VideoResource", "17", "s:resource s:contentType b:mayCache=1 b:preload b:useFs b:directFs i:cachePriority i:frameWidth i:frameHeight i:frameTime=-1 P" },
		{ "VideoPlayer", "18", "C:cmd s:title s:video s:style s:default P" },
		{ "AudioInput", "19", "C:cmd s:title i:sizeLimit s:locator L:altLocator s:style s:default P" },
		{ "DateInput", "20", "s:title s:dateString C:cmd l:date b:mode=1 s:style s:default P" },
		{ "CompositeTarget", "21", "L:target" },
		{ "Alert", "22", "s:title s:text s:type=info i:timeout s:image C:cmd s:default" },
		{ "Ticker", "23", "s:text i:timeout" },
		// item: numericId | label | selected | image | style | text | commands | properties
		{ "MultiChoiceInput", "24", "C:cmd s:title s:select N:item:hsb s:style E:item:...sss s:default P E:item:......c E:item:.......p" },
		{ "StringItem", "25", "s:label s:text s:style P" },
		{ "ImageItem", "26", "s:image s:style" },
		{ "StyleClass", "27", "P s:theme" },
		// bar: legend | valueLabel | value
		{ "PollGraph", "28", "s:title C:cmd N:bar:ssi i:scale=100 s:style s:default P" },
		// row: cell | cell | ...
		{ "Table", "30", "s:title C:cmd T:row b:headerRow b:headerColumn s:headerStyle s:altRowStyle s:style s:default P" },
		{ "Countdown", "31", "l:date s:info s:endInfo s:infoDays s:infoDay s:endTarget i:hideTimeout" },
		{ "FileInput", "32", "C:cmd s:select s:style l:maxFileSize i:bufferMaxSize i:queueMaxSize s:default" },
		{ "PhotoAlbum", "33", "P" },
		{ "PhotoAlbumViewer", "34", "P" },
		{ "SpinButtonItem", "36", "P" },
		// item: objectId | condition
		{ "Survey", "35", "s:sectionId s:scheduleId i:round s:endTarget s:answerOnceTarget s:uploadSuccessTarget s:uploadFailTarget N:item:ss P" },
		{ "XmlObject", "38", "s:xml" },
		// item: id | status | label | text
		{ "BarcodeInput", "39", "C:cmd s:title s:locator s:barcodeType L:encoding L:altLocator L:altType s:style s:default P N:item:ssss" },
		{ "CompassSurvey", "41", "X:xml" },
		{ "BinaryXml", "42", "C:cmd s:title s:style X:xml P" },
	};

	/** One parsed section file. */
	static final class Section {
		String id;
		int action;
		String main;
		final List<String[]> props = new ArrayList<String[]>();
		final List<Block> blocks = new ArrayList<Block>();
	}

	/** One content object block: type name, object id and its fields in file order. */
	static final class Block {
		String type, id;
		final Map<String, List<String>> fields = new LinkedHashMap<String, List<String>>();

		List<String> all(String name) {
			List<String> l = fields.get(name);
			return l == null ? new ArrayList<String>() : l;
		}
	}

	static Section parse(File f) throws IOException {
		Section s = new Section();
		s.id = f.getName().replaceFirst("\\.txt$", "");
		List<String> lines = Files.readAllLines(f.toPath(), StandardCharsets.UTF_8);
		Block b = null;
		for (int i = 0; i < lines.size(); i++) {
			String line = lines.get(i).trim();
			if (line.length() == 0 || line.startsWith("#")) {
				continue;
			}
			if (line.startsWith("[") && line.endsWith("]")) {
				String[] h = line.substring(1, line.length() - 1).trim().split("\\s+", 2);
				b = new Block();
				b.type = h[0];
				b.id = h.length > 1 ? h[1] : "";
				s.blocks.add(b);
				continue;
			}
			int c = line.indexOf(':');
			if (c < 0) {
				throw new IOException(f + ":" + (i + 1) + ": expected 'name: value'");
			}
			String key = line.substring(0, c).trim();
			String value = line.substring(c + 1).trim();
			if (value.equals("<<<")) {
				StringBuilder sb = new StringBuilder();
				while (++i < lines.size() && !lines.get(i).trim().equals(">>>")) {
					sb.append(sb.length() > 0 ? "\n" : "").append(lines.get(i));
				}
				value = sb.toString();
			}
			if (b != null) {
				b.fields.computeIfAbsent(key, k -> new ArrayList<String>()).add(value);
			} else if (key.equals("section")) {
				s.id = value;
			} else if (key.equals("action")) {
				s.action = value.equals("update") ? 1 : 0;
			} else if (key.equals("main")) {
				s.main = value;
			} else if (key.equals("prop")) {
				s.props.add(pair(value, '='));
			} else if (key.equals("include")) { // the props and objects of another file of the folder
				Section inc = parse(new File(f.getParentFile(), value));
				s.props.addAll(inc.props);
				s.blocks.addAll(inc.blocks);
			}
		}
		return s;
	}

	/** The complete FRAME(5) of a section file, with variables substituted. */
	static byte[] sectionFrame(File f, Map<String, String> vars) throws IOException {
		Section s = parse(f);
		List<byte[]> parts = new ArrayList<byte[]>();
		if (s.main != null) {
			parts.add(frame(6, utf(s.main)));
		}
		for (String[] p : s.props) {
			parts.add(property(p[0], subst(p[1], vars)));
		}
		for (Block b : s.blocks) {
			parts.add(frame(1, object(b, vars)));
		}
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream(bout);
		o.writeUTF(s.id);
		o.writeByte(s.action);
		o.writeInt(parts.size());
		for (byte[] p : parts) {
			o.write(p);
		}
		return frame(5, bout.toByteArray());
	}

	/** ContentObjectPacket body: i16 type code, UTF id, then the fields of the schema. */
	static byte[] object(Block b, Map<String, String> vars) throws IOException {
		String[] schema = null;
		for (String[] t : SCHEMA) {
			if (t[0].equals(b.type) || t[1].equals(b.type)) {
				schema = t;
			}
		}
		if (schema == null) {
			throw new IOException("unknown content type " + b.type + " of " + b.id);
		}
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream(bout);
		o.writeShort(Integer.parseInt(schema[1]));
		o.writeUTF(b.id);
		List<String> names = new ArrayList<String>();
		for (String tok : schema[2].split(" ")) {
			String[] p = tok.split(":", 3);
			char k = p[0].charAt(0);
			String name = p.length > 1 ? p[1] : "prop", def = "";
			int eq = name.indexOf('=');
			if (eq >= 0) {
				def = name.substring(eq + 1);
				name = name.substring(0, eq);
			}
			names.add(name);
			List<String> vals = new ArrayList<String>();
			for (String v : b.all(name)) {
				vals.add(subst(v, vars));
			}
			String v = vals.isEmpty() ? def : vals.get(0);
			switch (k) {
			case 'C':
			case 'P':
				o.writeShort(vals.size());
				for (String line : vals) {
					String[] kv = k == 'C' ? pair(line, '|') : pair(line, '=');
					o.writeUTF(kv[0]);
					o.writeUTF(kv[1]);
				}
				break;
			case 'L':
				o.writeShort(vals.size());
				for (String line : vals) {
					o.writeUTF(line);
				}
				break;
			case 'X':
				bxml(v, o);
				break;
			case 'T':
				int cols = 0;
				for (String line : vals) {
					cols = Math.max(cols, line.split("\\|", -1).length);
				}
				o.writeShort(vals.size());
				o.writeShort(cols);
				for (String line : vals) {
					String[] cells = line.split("\\|", -1);
					for (int j = 0; j < cols; j++) {
						o.writeUTF(j < cells.length ? cells[j].trim() : "");
					}
				}
				break;
			case 'N':
			case 'E':
				if (k == 'N') {
					o.writeShort(vals.size());
				}
				for (String line : vals) {
					String[] cells = line.split("\\|", -1);
					for (int j = 0; j < p[2].length(); j++) {
						if (p[2].charAt(j) != '.') {
							value(p[2].charAt(j), j < cells.length ? cells[j].trim() : "", o);
						}
					}
				}
				break;
			default:
				value(k, v, o);
			}
		}
		for (String name : b.fields.keySet()) {
			if (!names.contains(name)) {
				throw new IOException("no field '" + name + "' in " + b.type + " " + b.id + " (fields: " + names + ")");
			}
		}
		return bout.toByteArray();
	}

	private static void value(char k, String v, DataOutputStream o) throws IOException {
		switch (k) {
		case 's': o.writeUTF(v); break;
		case 'b': o.writeByte((int)num(v)); break;
		case 'h': o.writeShort((int)num(v)); break;
		case 'i': o.writeInt((int)num(v)); break;
		case 'l': o.writeLong(num(v)); break;
		case 'c':
		case 'p':
			String[] items = v.length() == 0 ? new String[0] : v.split(";");
			o.writeShort(items.length);
			for (String item : items) {
				String[] kv = pair(item, '=');
				o.writeUTF(kv[0]);
				o.writeUTF(kv[1]);
			}
			break;
		default: throw new IOException("bad field kind " + k);
		}
	}

	private static long num(String v) {
		if (v.length() == 0 || v.equals("false")) {
			return 0;
		}
		return v.equals("true") ? 1 : Long.parseLong(v);
	}

	private static String[] pair(String s, char sep) {
		int i = s.indexOf(sep);
		return i < 0 ? new String[] { s.trim(), "" } : new String[] { s.substring(0, i).trim(), s.substring(i + 1).trim() };
	}

	static String subst(String v, Map<String, String> vars) {
		if (vars == null || v.indexOf("${") < 0) {
			return v;
		}
		for (Map.Entry<String, String> e : vars.entrySet()) {
			v = v.replace("${" + e.getKey() + "}", e.getValue());
		}
		return v;
	}

	/** BXML: i32 magic, i16 version 1, element tree, string table (com.dorvovik.bxml.BinaryXmlReader). */
	static void bxml(String xml, DataOutputStream o) throws IOException {
		Element root;
		try {
			root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
		} catch (Exception e) {
			throw new IOException("bad XML: " + e.getMessage(), e);
		}
		Map<String, Integer> table = new LinkedHashMap<String, Integer>();
		o.writeInt(1380079724);
		o.writeShort(1);
		element(root, table, o);
		o.writeShort(table.size());
		for (String s : table.keySet()) {
			o.writeUTF(s);
		}
	}

	private static void element(Element e, Map<String, Integer> table, DataOutputStream o) throws IOException {
		o.writeShort(index(e.getTagName(), table));
		o.writeByte(e.getAttributes().getLength());
		for (int i = 0; i < e.getAttributes().getLength(); i++) {
			Node a = e.getAttributes().item(i);
			o.writeShort(index(a.getNodeName(), table));
			o.writeUTF(a.getNodeValue());
		}
		List<Element> subs = new ArrayList<Element>();
		StringBuilder text = new StringBuilder();
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				subs.add((Element)n);
			} else if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) {
				text.append(n.getNodeValue());
			}
		}
		if (text.toString().trim().length() > 0) {
			o.writeShort(-1);
			o.writeUTF(text.toString().trim());
		}
		o.writeShort(subs.size());
		for (Element s : subs) {
			element(s, table, o);
		}
	}

	private static int index(String s, Map<String, Integer> table) {
		Integer i = table.get(s);
		if (i == null) {
			i = table.size();
			table.put(s, i);
		}
		return i;
	}

	static byte[] frame(int type, byte[] body) {
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream(bout);
		try {
			o.writeShort(type);
			o.writeInt(body.length);
			o.write(body);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return bout.toByteArray();
	}

	static byte[] utf(String... strings) {
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream(bout);
		try {
			for (String s : strings) {
				o.writeUTF(s);
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return bout.toByteArray();
	}

	static byte[] property(String name, String value) {
		return frame(46, utf(name, value));
	}
}
