/*
 * Server replacement for tests and local runs, written from the client code (it is not the real
 * server): the lookup databases of data/db, answered online and sent as SQLite files.
 */
package stubserver;

import java.io.File;
import java.io.IOException;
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

	/** The table as an SQLite 3 file, made with the SQLite JDBC driver. */
	static byte[] sqlite(File f, String name) throws IOException {
		List<String[]> rows = read(f);
		File db = File.createTempFile(name, ".db");
		db.delete();
		StringBuilder create = new StringBuilder("CREATE TABLE \"" + name + "\" ("), insert = new StringBuilder("INSERT INTO \"" + name + "\" VALUES (");
		for (int c = 0; c < rows.get(0).length; c++) {
			create.append(c > 0 ? ", " : "").append('"').append(rows.get(0)[c]).append("\" TEXT");
			insert.append(c > 0 ? ", ?" : "?");
		}
		try (java.sql.Connection con = java.sql.DriverManager.getConnection("jdbc:sqlite:" + db.getPath())) {
			con.createStatement().execute(create.append(')').toString());
			java.sql.PreparedStatement ps = con.prepareStatement(insert.append(')').toString());
			for (int r = 1; r < rows.size(); r++) {
				for (int c = 0; c < rows.get(0).length; c++) {
					ps.setString(c + 1, c < rows.get(r).length ? rows.get(r)[c] : null);
				}
				ps.executeUpdate();
			}
		} catch (java.sql.SQLException e) {
			throw new IOException(e);
		}
		byte[] bytes = Files.readAllBytes(db.toPath());
		db.delete();
		return bytes;
	}
}
