package com.dorvovik;

import com.dorvovik.net.PropertyPacket;

import java.util.Vector;

/**
 * Static holder of application properties and lookup helpers; the UI methods are empty and meant
 * to be overridden by the platform class.
 */
public class ReactorMidlet {


	/** The record name of the AppId record. */
	public static final String APPID_RECORD_NAME = "AppId";


	/** App version record name. */
	public static final String APPVERSION_RECORD_NAME = "AppVersion";


	/** The record name of the record that is used to determine if the application
	 *  has been started before. */
	public static final String FIRST_START_FLAG_RECORD_NAME = "HasBeenStarted";


	/** The default exit message. */
	public static final String MESSAGE_LIBRARY_LOADING_FAILED =
		"Library loading failed\nCheck that your device supports MIDP 2.0";


	/** The ReactorMidlet singleton instance. */
	public static ReactorMidlet reactorMidlet = new ReactorMidlet();


	/** Whether the midlet has been initialized. */
	public static boolean midletInitialized = false;

	/** Holds application properties specified at build time. */
	public static Vector applicationProperties = new Vector();


	/**
	 * Creates a new ReactorMidlet and sets it as the current reactor midlet.
	 */
	public ReactorMidlet() {
		// Store singleton instance
		reactorMidlet = this;
	}


	/**
	 * Returns a Re4ctor application property.
	 * May return null if the property does not exist.
	 * @param property the property name
	 * @return the property value
	 */
	public static String getReactorProperty(String property) {
		String result = null;

		// Lookup order: system property, then the app property, then the build-time property; the
		// first non-null value wins.
		String prop = System.getProperty(property);
		if (prop != null) {
			result = prop;
		} else {
			// Goes through the two-argument form, so an app property that is blank after trimming
			// counts as missing.
			prop = reactorMidlet.getAppProperty(property, null);
			if (prop != null) {
				result = prop;
			} else {
				prop = ReactorMidlet.getBuildAppProperty(property, null);
				if (prop != null) {
					result = prop;
				}
			}
		}

		return result;
	}


	/**
	 * Returns a Re4ctor application property or the specified default value if the
	 * property does not exist.
	 * @param property the property name
	 * @param default_value the default value of the property if it does not exist
	 * @return the property value or the specified default value if the property does not
	 * exist
	 */
	public static String getReactorProperty(String property, String default_value) {
		String p = getReactorProperty(property);
		if (p != null) {
			return p;
		}

		return default_value;
	}


	/**
	 * Returns the entry section specified at build-time or null if it should be
	 * dynamically specified at run-time.
	 * @return the name of the entry section
	 */
	public static String getEntrySection() {
		// A null result means the entry section is chosen at run time.
		String entry_section = getReactorProperty("entry_section");
		if (entry_section == null) {
			// Return null if no entry section has been specified at build-time.
			entry_section = null;
		} else if (entry_section.startsWith("$")) {
			// null is used as an indicator for an entry section decided at run-time.
			entry_section = null;
		} else if (entry_section.length() <= 0) {
			entry_section = null;
		}

		return entry_section;
	}


	/**
	 * Determines whether an offline section is defined.
	 * @return true if an offline section is defined
	 */
	public static boolean hasOfflineSection() {
		// The offline section is taken to exist exactly when a fixed entry section is configured
		// at build time.
		return (getEntrySection() != null);
	}


	/**
	 * Shows an exit message.
	 * @param title the exit message title
	 * @param message the exit message
	 */
	public void exitMessage(String title, String message) {
		if (title == null) {
			// A null title or message falls back to build-time properties, and an empty exit_msg
			// counts as missing.
			title = ReactorMidlet.getBuildAppProperty("exit_title", "Reactor exiting");
		}
		if (message == null) {
			message = ReactorMidlet.getBuildAppProperty("exit_msg", null);
			if (message == null || message.length() == 0) {
				message = ReactorMidlet.MESSAGE_LIBRARY_LOADING_FAILED;
			}
		}
		// Shows no OK option, only exit.
		showMessageBox(title, message, false, true);
	}


	/**
	 * Shows a message box.
	 * Should be overridden in Midlet.
	 * @param title the title of the message
	 * @param message the message itself
	 * @param add_ok whether an OK option should be added
	 * @param add_exit whether an exit option should be added
	 */
	public void showMessageBox(String title, String message, boolean add_ok, boolean add_exit) {
	}


	/**
	 * Exit the Midlet.
	 * Should be overridden in Midlet.
	 */
	public void exitMidlet() {
	}


	/**
	 * Shows the splash screen.
	 * Should be overridden in Midlet.
	 */
	public void showSplashScreen() {
	}


	/**
	 * Utility method for getting build-time application properties.
	 * @param name the name of the property
	 * @param default_value the default value of the property
	 * @return the property value for the specified property name
	 */
	public static String getBuildAppProperty(String name, String default_value) {
		// Linear scan; the first matching name wins if a name occurs twice. Every element must be
		// a PropertyPacket, or the cast throws.
		for (int i = 0; i < applicationProperties.size(); i++) {
			PropertyPacket prop = (PropertyPacket) applicationProperties.elementAt(i);
			if (prop.propertyName.equals(name)) {
				return prop.propertyValue;
			}
		}
		return default_value;
	}


	/**
	 * Utility method to get a Re4ctor application color property value.
	 * @param name the property name
	 * @param default_value the default value
	 * @return the property value
	 */
	public static int getColorProperty(String name, int default_value) {
		String value = getBuildAppProperty(name, null);
		if (value != null) {
			try {
				// Parsed as hexadecimal, e.g. "FF0000" gives 16711680; an unparsable value
				// silently keeps the default.
				default_value = Integer.parseInt(value, 16);
			} catch (Exception e) {
			}
		}
		return default_value;
	}


	/**
	 * Gets an application property.
	 * Should be overridden in Midlet.
	 * @param key the name of the property
	 * @return the property value
	 */
	public String getAppProperty(String key) {
		return null;
	}


	/**
	 * Gets a trimmed application property, or the default value if it is missing or empty.
	 * @param key the name of the property
	 * @param def the default value of the property
	 * @return the property value
	 */
	public String getAppProperty(String key, String def) {
		String val = getAppProperty(key);
		if (val != null) {
			val = val.trim();
			if (val != null) {
				// Strips trailing CR and LF that trim() may leave behind, then trims again; a
				// value that ends up empty returns the default.
				while (val.endsWith("\r") || val.endsWith("\n")) {
					val = val.substring(0, val.length() - 1);
				}
				val = val.trim();
				if (val.length() != 0) {
					def = val;
				}
			}
		}
		return def;
	}


	/**
	 * Gets the timestamp of the Re4ctor JAR from the "buildtime" build property.
	 * @return the JAR timestamp, or -1 if it could not be read
	 */
	public static long getJarTimestamp() {
		long timestamp;
		try {
			// A missing buildtime gives "", which fails to parse and yields -1.
			timestamp = Long.parseLong(ReactorMidlet.getBuildAppProperty("buildtime", ""));
		} catch (Exception e) {
			Console.println("Could not get JAR timestamp", e);
			timestamp = -1;
		}
		return timestamp;
	}


}
