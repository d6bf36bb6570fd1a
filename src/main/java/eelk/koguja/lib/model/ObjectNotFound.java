package eelk.koguja.lib.model;

/**
 * No object with the given id can be read.
 */
public class ObjectNotFound extends Exception {

	private static final long serialVersionUID = 1L;

	public ObjectNotFound(int id) {
		// The id goes into the message, e.g. 42 gives "Object not found: 42".
		super("Object not found: " + id);
	}
}
