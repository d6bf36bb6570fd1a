package eelk.koguja.lib.model;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Set;

/**
 * A stored version of a confirmation; the id is the confirmation's.
 */
public class DomConfirmationHistory extends DomConfirmation {

	/**
	 * Reads the same columns as a confirmation and adds none.
	 */
	public DomConfirmationHistory(ResultSet rs, Set<String> fields) throws SQLException {
		super(rs, fields);
	}
}
