package eelk.koguja.lib.util;

/**
 * Database related constants.
 */
public interface IDbUtil {

	/**
	 * A user's right in a congregation: read 0, write 1, admin 2.
	 */
	enum Permission {
		/**
		 * The declaration order gives the ordinals named above; moving or inserting a constant
		 * shifts them.
		 */
		Read, Write, Admin
	}
}
