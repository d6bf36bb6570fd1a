package eelk.koguja.lib.util;

import java.text.MessageFormat;

import org.apache.logging.log4j.Logger;

/**
 * Reports an exception instead of throwing it on.
 */
public class iExceptionHandler {

	/**
	 * Holds only static members, so it is never instantiated.
	 */
	private iExceptionHandler() {
	}

	/**
	 * Logs the message, filled with its arguments, and the exception. The owner is the window the
	 * message belongs to, null where there is none.
	 */
	public static void handleException(Exception e, Logger logger, Object owner, String message, Object... args) {
		// The message is a MessageFormat pattern: arguments fill {0}, {1} and so on, and a literal
		// single quote must be doubled.
		logger.error(MessageFormat.format(message, args), e);
	}
}
