/*
 * Base for content items. It holds the object id and a list of name/value properties, and defines
 * the type codes that getObjectType returns. Subclasses read the id through the stream
 * constructor, then their own fields, and most then call readProperties or readPropertiesSafe.
 * Every typed property getter goes through getProperty, and setProperty either replaces an
 * existing entry or grows the array by one.
 */
package com.dorvovik.content;

import com.dorvovik.Console;
import com.dorvovik.ReactorController;
import com.dorvovik.io.DataInputWrapper;
import com.dorvovik.net.PropertyPacket;

import java.io.DataOutputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ContentObject implements Cloneable {

	/** Section object list stream type */
	public static final int TYPE_NULL = 0;

	public static final int TYPE_MENU = 1;

	public static final int TYPE_TEXTBOX = 2;

	public static final int TYPE_COMMAND = 3;

	public static final int TYPE_MENU_ITEM = 4;

	public static final int TYPE_TEXT_INPUT = 5;

	public static final int TYPE_CHOICE_INPUT = 6;

	public static final int TYPE_NUMERIC_INPUT = 7;

	public static final int TYPE_SECTION_LINK = 8;

	public static final int TYPE_FORM = 9;

	public static final int TYPE_IMAGE = 10;

	public static final int TYPE_AUDIO = 11;

	public static final int TYPE_PLATFORM_REQUEST = 12;

	public static final int TYPE_SMS = 13;
	
	public static final int TYPE_FEED = 14;
	
	public static final int TYPE_IMAGE_INPUT = 15;
    
    public static final int TYPE_VIDEO_INPUT = 16;
	
	public static final int TYPE_VIDEO = 17;
	
	public static final int TYPE_VIDEO_PLAYER = 18;
	
    public static final int TYPE_AUDIO_INPUT = 19;

    public static final int TYPE_DATE_INPUT = 20;
	
    public static final int TYPE_COMPOSITE_TARGET = 21;

    public static final int TYPE_ALERT = 22;

    public static final int TYPE_TICKER = 23;
    
    public static final int TYPE_MULTI_CHOICE_INPUT = 24;
    
    public static final int TYPE_STRING_ITEM = 25;
	
	public static final int TYPE_IMAGE_ITEM = 26;

	public static final int TYPE_STYLE_CLASS = 27;

	public static final int TYPE_POLL_GRAPH = 28;
	
	public static final int TYPE_QUIZ = 29;
	
	public static final int TYPE_TABLE = 30;
		
	public static final int TYPE_COUNTDOWN = 31;
	
	public static final int TYPE_FILE_INPUT = 32;
	
	public static final int TYPE_PHOTO_ALBUM = 33;
	
	public static final int TYPE_PHOTO_ALBUM_VIEWER = 34;
	
	public static final int TYPE_SURVEY_OBJECT = 35;
	
	public static final int TYPE_SPIN_BUTTON_ITEM = 36;

	public static final int TYPE_INPUT_GROUP = 37;	

	public static final int TYPE_XML = 38;

    public static final int TYPE_BARCODE_INPUT = 39;

	public static final int TYPE_EMAIL = 40;

    public static final int TYPE_COMPASS_SURVEY = 41;

    public static final int TYPE_BINARY_XML = 42;
    
    public static final int TYPE_BARCODE_INPUT_ITEM = 43;

    public String objectId;

	/**
	 * Null means there are no properties, and readProperties sets null for a zero count, so code
	 * must check for null before indexing.
	 */
	protected PropertyPacket[] propertyPacket;

	{
		propertyPacket = null;
	}

	public ContentObject(String obj_id) {
		// The id may be null, as CommandObject passes for commands created without one.
		objectId = obj_id;
	}
	
	public ContentObject(DataInputWrapper in) {
		objectId = in.readUTF();
	}

	/**
	 * Create a copy of a ContentObject instance
	 * 
	 * @param co
	 */
	public ContentObject(ContentObject co) {
		// Copies the array but shares its PropertyPacket entries; a null array stays null.
		objectId = co.objectId;
		if (co.propertyPacket != null) {
			this.propertyPacket = new PropertyPacket[co.propertyPacket.length];
			System.arraycopy(co.propertyPacket, 0, this.propertyPacket, 0, this.propertyPacket.length);
		}
	}

	/**
	 * Wraps readProperties and logs instead of throwing, so callers can treat the property block
	 * as optional.
	 */
	public void readPropertiesSafe(DataInputWrapper in) {
		try {
			readProperties(in);
		} catch (Exception e) {
			Console.println("Warning: running towards old server, not parsing object "+getObjectType()+" properties");
			//no props to load
		}
	}
	
	public void readProperties(DataInputWrapper in) {
		// The block is a short count followed by name and value strings. The array is assigned
		// only after every entry is read, so a failure partway through leaves the previous
		// properties in place.
		int prop_count = in.readShort();
		if (prop_count == 0) {
			propertyPacket = null;
		} else {
			PropertyPacket[] pps = new PropertyPacket[prop_count];
			for (int i = 0; i < pps.length; i++) {
				String name = in.readUTF();
				String value = in.readUTF();
				pps[i] = new PropertyPacket(name, value);
			}
			propertyPacket = pps;
		}
	}

	/**
	 * Scans in order by exact name, so the first of any duplicate names read from the stream wins.
	 * Null means the property is absent or there are no properties.
	 */
	public String getProperty(String name) {
		if (propertyPacket == null) return null;
		for (int i = 0; i < propertyPacket.length; i++) {
			if (propertyPacket[i].propertyName.equals(name)) {
				return propertyPacket[i].propertyValue;
			}
		}
		return null;
	}

	public String getPropertyString(String name, String default_value) {
		String v = getProperty(name);
		return (v == null ? default_value : v);
	}

	public boolean getBooleanProperty(String name, boolean def) {
		String v = getProperty(name);
		if (v != null) {
			// Only "1" and "true" count as true, and the match is case-sensitive. Any other
			// present value, such as "TRUE" or "yes", gives false; def applies only when the
			// property is absent.
			return v.equals("1")
					|| v.equals("true");
		} else {
			return def;
		}
	}

	public int getPropertyInt(String name, int def) {
		String p = getProperty(name);
		if (p != null) { 
			// A present but non-numeric value such as "12a" falls back to def, the same as a
			// missing property.
			try {
				return Integer.parseInt(p); 
			} catch (Exception e) {}
		}
		return def;
	}

	/**
	 * Replaces the first entry with the same name in place; otherwise it copies into an array one
	 * longer and appends. For example, two entries plus a new name give three, and the first call
	 * with no properties creates a one-entry array.
	 */
	public void setProperty(String name, String value) {
		if (propertyPacket == null) {
			propertyPacket = new PropertyPacket[1];
			propertyPacket[0] = new PropertyPacket(name, value);
		} else {
			for (int i = 0; i < propertyPacket.length; i++) {
				if (propertyPacket[i].propertyName.equals(name)) {
					propertyPacket[i] = new PropertyPacket(name, value);
					return;
				}
			}
			PropertyPacket[] pps = new PropertyPacket[propertyPacket.length + 1];
			System.arraycopy(propertyPacket, 0, pps, 0, propertyPacket.length);
			pps[propertyPacket.length] = new PropertyPacket(name, value);
			propertyPacket = pps;
		}
	}

	public void setProperty(String name, boolean value) {
		// Booleans are stored as "1" or "0", which getBooleanProperty reads back as true or false.
		setProperty(name, (value ? "1" : "0"));
	}

	public void printProperties() {
		Console.println(objectId + " properties:");
		if (propertyPacket == null || propertyPacket.length == 0) {
			Console.println("none");
			return;
		}
		for (int i = 0; i < propertyPacket.length; i++) {
			Console.println(propertyPacket[i].propertyName+" = "+propertyPacket[i].propertyValue);
		}
	}

	public String[] getPropertyNames() {
		if (propertyPacket == null || propertyPacket.length == 0) {
			// Returns ReactorController.EMPTY_STRING_ARRAY instead of null when there are no
			// properties.
			return ReactorController.EMPTY_STRING_ARRAY;
		}
		String[] names = new String[propertyPacket.length];
		for (int i = 0; i < propertyPacket.length; i++) {
			names[i] = propertyPacket[i].propertyName;
		}
		return names;
	}

	/**
	 * Get id of object
	 */
	public String getObjectId() {
		return objectId;
	}
	
	public void setObjectId(String obj_id) {
		objectId = obj_id;
	}

	/**
	 * Return unique type of object
	 */
	abstract public int getObjectType();

	/**
	 * Hook for named updates, which this base class ignores. ChoiceInput reacts to initialvalue
	 * and __delitem fields.
	 */
	public void setField(String field, String value) {
	}

	/**
	 * Attach object data to output stream. Does nothing by default.
	 * 
	 * @param dataOutputStream
	 * @throws IOException
	 */
	public void writeObjectToStream(DataOutputStream dataOutputStream)
			throws IOException {
	}

	/**
	 * Serialize member fields
	 */
	public String toString() {
		// Starts from Object.toString, which gives the class name and hash, then appends the id
		// and each property as name=value plus a comma. The last entry therefore keeps a trailing
		// comma, as in [id:a,props:x=1,y=2,].
		StringBuffer sbuf = new StringBuffer(super.toString());
		sbuf.append("[id:" + objectId + ",props:");
		if (propertyPacket != null) {
			for (int i = 0; i < propertyPacket.length; i++) {
				sbuf.append(propertyPacket[i].propertyName);
				sbuf.append("=");
				sbuf.append(propertyPacket[i].propertyValue);
				sbuf.append(",");
			}
		}
		sbuf.append("]");
		return sbuf.toString();
	}

	/**
	 * Get int array property if such exist else null
	 * 
	 * @param name -
	 *            String property name
	 * @return
	 */
	public int[] getPropertyIntArray(String name) {
		String[] string_array = getPropertyArray(name);
		if (string_array == null) {
			return null;
		}
		int[] int_array = new int[string_array.length];
		try {
			for (int i = 0; i < string_array.length; i++) {
				// One bad element makes the whole result null rather than a partial array. "1,2"
				// gives {1, 2}, but "1,x,3" gives null, and so does "1, 2" because the space is
				// not trimmed.
				int_array[i] = Integer.parseInt(string_array[i]);
			}
		} catch (Exception e) {
			int_array = null;
		}
		return int_array;
	}

	/**
	 * Get string array property if such exist else null
	 * 
	 * @param name -
	 *            String property name
	 * @return
	 */
	public String[] getPropertyArray(String name) {
		String v = getProperty(name);
		// String.split drops trailing empty entries, so "a,,b," gives {a, "", b}.
		return (v == null ? null : v.split(","));
	}
	
	/**
	 * Test wether a property exists on item
	 * 
	 * @param name -
	 *            String property name
	 * @return
	 */
	public boolean hasProperty(String name) {
		return getProperty(name) != null;
	}

	public ContentObject cloneObject() {
		ContentObject object = null;
		try {
			// This is a shallow copy; only the propertyPacket array is copied, its entries are shared.
			// Null is returned only if clone throws.
			object = (ContentObject)this.clone();
			if (propertyPacket != null) {
				object.propertyPacket = (PropertyPacket[])propertyPacket.clone();
			}
		} catch (CloneNotSupportedException e) {
		}
		return object;
	}

    /**
     * Get json property if such exist and parses, else default_value
     * 
     * @param name -
     *            String property name
     * @param default_value -
     *            returned when the property is missing or invalid
     * @return
     */
    public JSONObject getPropertyJSON(String name, JSONObject default_value) {
        String v = getProperty(name);
        if (v != null) {
            try {
                return new JSONObject(v);
            }
            catch (JSONException e) {
            }
        }
        return default_value;
    }
    
}
