/*
 * Server replacement for tests and local runs, written from the client code (it is not the real
 * server): the lookup databases of data/db, answered online and sent as SQLite files.
 */
package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Lookup databases (LSDBCachePlugin): data/db/<name>.txt holds one table, a header line of column
 * names and one line per row, cells separated by "|"; the first column is the key. The client asks
 * online with __msg(__dblookup(__dblookup(value,column,db),surveyId)) or
 * __msg(__barcodelookup(__barcode_lookup(db,value,column,...),surveyId)) and gets the event
 * __setlookupanswer(query,value) ("0" = not found) or __setbarcodelookup(query,value,...)
 * ("kwpnotfound" per missing column). Offline it downloads the resource __ls(surveyId,<name>.db):
 * the same table as an SQLite file (table <name>, all columns TEXT).
 */
final class Tables {
	private Tables() {
	}

	static List<String[]> read(File f) throws IOException {
		List<String[]> rows = new ArrayList<String[]>();
		for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
			if (line.trim().length() > 0 && !line.trim().startsWith("#")) {
				String[] cells = line.split("\\|", -1);
				for (int i = 0; i < cells.length; i++) {
					cells[i] = cells[i].trim();
				}
				rows.add(cells);
			}
		}
		return rows;
	}

	/** The top-level parameters of "name(a,b(c,d),e)". */
	static List<String> params(String call) {
		List<String> p = new ArrayList<String>();
		int depth = 0, start = call.indexOf('(') + 1;
		for (int i = start; i < call.length(); i++) {
			char c = call.charAt(i);
			if (c == '(') depth++;
			if (c == ')' && depth-- == 0 || c == ',' && depth == 0) {
				p.add(call.substring(start, i).trim());
				start = i + 1;
			}
		}
		return p;
	}

	/** The event target that answers a __dblookup or __barcodelookup message. */
	static String answer(File dataDir, String message) throws IOException {
		String query = params(message).get(0);
		List<String> q = params(query);
		boolean barcode = query.startsWith("__barcode_lookup(");
		String db = barcode ? q.get(0) : q.get(2), value = barcode ? q.get(1) : q.get(0);
		List<String> columns = barcode ? q.subList(2, q.size()) : q.subList(1, 2);
		File f = new File(dataDir, "db/" + db + ".txt");
		List<String[]> rows = db.matches("[A-Za-z0-9_]+") && f.isFile() ? read(f) : new ArrayList<String[]>();
		StringBuilder sb = new StringBuilder(barcode ? "__setbarcodelookup(" : "__setlookupanswer(").append(query);
		for (String col : columns) {
			String found = null;
			for (int r = 1; r < rows.size() && found == null; r++) {
				int c = java.util.Arrays.asList(rows.get(0)).indexOf(col);
				if (rows.get(r)[0].equals(value) && c >= 0 && c < rows.get(r).length) found = rows.get(r)[c];
			}
			sb.append(',').append(found != null ? found.replace("'", "''") : barcode ? "kwpnotfound" : "0");
		}
		return sb.append(')').toString();
	}

	/** The table as an SQLite 3 file: page 1 holds sqlite_master, page 2 the rows (small tables only). */
	static byte[] sqlite(File f, String name) throws IOException {
		List<String[]> rows = read(f);
		StringBuilder sql = new StringBuilder("CREATE TABLE " + name + " (");
		for (int c = 0; c < rows.get(0).length; c++) {
			sql.append(c > 0 ? ", " : "").append('"').append(rows.get(0)[c]).append("\" TEXT");
		}
		List<byte[]> master = new ArrayList<byte[]>();
		master.add(record(new Object[] { "table", name, name, 2, sql.append(')').toString() }, 1));
		List<byte[]> cells = new ArrayList<byte[]>();
		for (int r = 1; r < rows.size(); r++) {
			cells.add(record(rows.get(r), r));
		}
		int size = 4096;
		ByteBuffer b = ByteBuffer.allocate(2 * size);
		b.put("SQLite format 3\0".getBytes(StandardCharsets.US_ASCII));
		b.putShort((short) size).put((byte) 1).put((byte) 1).put((byte) 0).put((byte) 64).put((byte) 32).put((byte) 32);
		b.putInt(1).putInt(2).putInt(0).putInt(0).putInt(1).putInt(4).putInt(0).putInt(0).putInt(1).putInt(0).putInt(0).putInt(0);
		b.position(92);
		b.putInt(1).putInt(3045000);
		leaf(b, 100, 0, master, size);
		leaf(b, 0, size, cells, size);
		return b.array();
	}

	/** A table b-tree leaf page at base (its header at base + headerAt), cells packed at the page end. */
	private static void leaf(ByteBuffer b, int headerAt, int base, List<byte[]> cells, int size) {
		int end = base + size;
		b.put(base + headerAt, (byte) 0x0d);
		b.putShort(base + headerAt + 3, (short) cells.size());
		for (int i = 0; i < cells.size(); i++) {
			end -= cells.get(i).length;
			b.position(end);
			b.put(cells.get(i));
			b.putShort(base + headerAt + 8 + 2 * i, (short) (end - base));
		}
		b.putShort(base + headerAt + 5, (short) (end - base));
	}

	/** A cell: payload size, rowid, record (header of serial types, then the values). */
	private static byte[] record(Object[] values, long rowid) {
		ByteArrayOutputStream head = new ByteArrayOutputStream(), body = new ByteArrayOutputStream();
		for (Object v : values) {
			if (v instanceof Integer) {
				varint(head, 1);
				body.write((Integer) v);
			} else {
				byte[] s = ((String) v).getBytes(StandardCharsets.UTF_8);
				varint(head, 13 + 2 * s.length);
				body.write(s, 0, s.length);
			}
		}
		ByteArrayOutputStream rec = new ByteArrayOutputStream(), cell = new ByteArrayOutputStream();
		varint(rec, head.size() + 1);
		rec.write(head.toByteArray(), 0, head.size());
		rec.write(body.toByteArray(), 0, body.size());
		varint(cell, rec.size());
		varint(cell, rowid);
		cell.write(rec.toByteArray(), 0, rec.size());
		return cell.toByteArray();
	}

	private static void varint(ByteArrayOutputStream o, long v) {
		if (v >= 0x80) {
			varint7(o, v >>> 7);
		}
		o.write((int) (v & 0x7f));
	}

	private static void varint7(ByteArrayOutputStream o, long v) {
		if (v >= 0x80) {
			varint7(o, v >>> 7);
		}
		o.write((int) (v & 0x7f) | 0x80);
	}
}
