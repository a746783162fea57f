/*
 * Keeps a list of name/value properties in memory and mirrors it to one private app file, with
 * helpers for other files in the same private storage. The properties file holds an int count
 * followed by each name and value as modified UTF-8 strings. loadPersistentProperties reads that
 * layout into a fresh list, and savePersistentProperties writes it back. Each change through
 * setPersistentProperty or removePersistentProperty rewrites the whole file. Most file helpers go
 * through the static Re4ctorApplication.currentApp context, so it must be set before they are
 * called.
 */
package com.dorvovik;

import android.content.Context;

import com.dorvovik.io.DataInputWrapper;
import com.dorvovik.net.AnswerPacket;
import com.dorvovik.net.PropertyPacket;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

public class StorageManager {
	protected final static String DEFAULT_PROPERTIES_FILENAME = "Re4ctorProperties";
	/**
	 * setPersistentProperty updates an existing name rather than adding a second entry, and
	 * lookups return the first match in list order.
	 */
	public ArrayList<PropertyPacket> persistentProperties = new ArrayList<PropertyPacket>(); 

	String propertiesFilename;

	public StorageManager(String properties_filename) {
		this.propertiesFilename = properties_filename;
	}
	
	public StorageManager() {
		this(DEFAULT_PROPERTIES_FILENAME);
	}
	
	public String getPersistentProperty(String key) {
		PropertyPacket pp = getPersistentPropertyPacket(key);
		return pp == null ? null : pp.propertyValue;
	}
	
	public PropertyPacket getPersistentPropertyPacket(String key) {
		for (int i=0;i < persistentProperties.size();i++) {
			PropertyPacket pp = persistentProperties.get(i);
			if (pp.propertyName.equals(key)) return pp;
		}
		return null;
	}
	
	public PropertyPacket removePersistentProperty(String key) {
		synchronized (persistentProperties) {
			for (int i=0;i < persistentProperties.size();i++) {
				PropertyPacket pp = persistentProperties.get(i);
				if (pp.propertyName.equals(key)) {
					// The file is saved only when something was removed. A save failure is logged,
					// and the removed entry is still returned.
					PropertyPacket removed_property = persistentProperties.remove(i);
					try {
						savePersistentProperties();
					} catch (Exception e) {
						Console.w("Could not save persistent properties");
					}
					return removed_property;
				}
			}
		}
		return null;
	}
	
	public void setPersistentProperty(String key, String value) {
		setPersistentProperty(key, value, true);
	}
	
	public void setPersistentProperty(String key, String value, boolean save_now) {
		synchronized (persistentProperties) {
			boolean found_property = false;
			for (int i=0;i < persistentProperties.size();i++) {
				PropertyPacket pp = persistentProperties.get(i);
				if (pp.propertyName.equals(key)) {
					pp.propertyValue = value;
					found_property = true;
					break;
				}
			}
			// A failed save is only logged. The in-memory value has already changed, so memory and
			// file can differ until the next successful save.
			if (!found_property) persistentProperties.add(new PropertyPacket(key,value));
			try {
				savePersistentProperties();
			} catch (Exception e) {
				Console.w("Could not save persistent properties");			
			}
		}
	}
	
	public void loadPersistentProperties() throws IOException {
		loadPersistentProperties(Re4ctorApplication.currentApp);
	}
	
	public void loadPersistentProperties(Context context) throws IOException {
        ArrayList<PropertyPacket> props = new ArrayList<PropertyPacket>();
		// Throws FileNotFoundException, an IOException, when no file has been saved yet; the
		// current list is then left as it was.
		DataInputStream in = new DataInputStream(context.openFileInput(propertiesFilename));
		int count = in.readInt();
		for (int i = 0; i < count;i++) {
			props.add(new PropertyPacket(in.readUTF(),in.readUTF()));
			Console.println("Loaded property:" + props.get(i).propertyName + "=" + props.get(i).propertyValue);
		}
		in.close();
		// The swap happens only after the whole file was read, so a partial read never replaces
		// the list. The lock is on the old list, and later calls lock the new one.
		synchronized (persistentProperties) {
			persistentProperties = props;
		}
	}
	
	public void savePersistentProperties() throws IOException {
		synchronized (persistentProperties) {
			// The properties are written to memory first, so a failed write leaves the file whole.
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bout);
			out.writeInt(persistentProperties.size());
			for (int i = 0; i < persistentProperties.size();i++) {
				PropertyPacket pp = persistentProperties.get(i);
				Console.println("Saving property:" + pp.propertyName + "=" + pp.propertyValue);
				out.writeUTF(pp.propertyName);
				out.writeUTF(pp.propertyValue);
			}
			OutputStream file_out = Re4ctorApplication.currentApp.openFileOutput(propertiesFilename, Context.MODE_PRIVATE);
			try {
				file_out.write(bout.toByteArray());
			} finally {
				file_out.close();
			}
		}
	}
	
	public void clearPersistentProperties() {
		synchronized (persistentProperties) {
			persistentProperties.clear();
			// Clears memory and removes the file, so the next load fails until something is saved
			// again.
			Re4ctorApplication.currentApp.deleteFile(propertiesFilename);			
		}
	}
	
	public DataOutputStream openFileOutputStream(String filename) {
		return openFileOutputStream(filename, Context.MODE_PRIVATE);
	}
	
	public DataOutputStream openFileOutputStream(String filename, int mode) {
		try {
			return new DataOutputStream(Re4ctorApplication.currentApp.openFileOutput(filename, mode));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return null;
		}
	}

	public DataInputStream openFileInputStream(String filename) {
		try {
			return new DataInputStream(Re4ctorApplication.currentApp.openFileInput(filename));
		} catch (FileNotFoundException e) {
			Console.println("File not found: " + filename);
			return null;
		}
	}
	
	/**
	 * Writes the packet type as an int before its data; loadAnswerPacketFromFile reads them back
	 * in the same order.
	 */
	public void saveAnswerPacketToFile(String filename, AnswerPacket answer) throws IOException {
		DataOutputStream out = openFileOutputStream(filename);
		out.writeInt(answer.getType());
		answer.writePacketData(out);
	}
	
	public AnswerPacket loadAnswerPacketFromFile(String filename) throws IOException {
		DataInputStream in = openFileInputStream(filename);
		// A missing file gives null rather than an exception.
		if (in == null) return null;
		int type = in.readInt();
		return new AnswerPacket(type, new DataInputWrapper(in));
	}
	
	public boolean fileExists(String filename) {
		File f = Re4ctorApplication.currentApp.getFileStreamPath(filename);
		return f.exists();
	}
        
	public boolean deleteFile(String filename) {
		// getFileStreamPath resolves the name in the same private directory that openFileInput and
		// openFileOutput use.
		File f = Re4ctorApplication.currentApp.getFileStreamPath(filename);
		if (f.exists()) {
			Console.println("Deleting file: " + filename);
			f.delete();
			// true reports that the file existed before the call; it does not carry the result of
			// delete.
			return true;
		} else {
			return false;
		}
	}
}
