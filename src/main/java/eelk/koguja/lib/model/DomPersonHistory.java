package eelk.koguja.lib.model;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Set;

/**
 * A stored version of a person; the id is the person's.
 */
public class DomPersonHistory extends DomPerson {

	private boolean deleted;

	/**
	 * Reads the person columns through DomPerson, then deleted.
	 */
	public DomPersonHistory(ResultSet rs, Set<String> fields) throws SQLException {
		super(rs, fields);
		// A NULL or unselected deleted column reads false.
		deleted = Boolean.TRUE.equals(getBoolean(rs, fields, "deleted"));
	}

	public boolean isDeleted() {
		return deleted;
	}
}
