package eelk.koguja.lib.util;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The library's messages, from errors.properties.
 */
public class Resources {

	/**
	 * Loaded once when the class initializes; a missing bundle makes getBundle throw, so the class
	 * fails to load.
	 */
	private static final ResourceBundle errors = ResourceBundle.getBundle("eelk.koguja.lib.errors");

	private Resources() {
	}

	/**
	 * An unknown key gives the key itself.
	 */
	public static String getErrString(String key) {
		try {
			return errors.getString(key);
		} catch (MissingResourceException e) {
			return key;
		}
	}
}
