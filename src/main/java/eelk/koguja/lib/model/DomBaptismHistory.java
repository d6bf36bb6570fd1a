package eelk.koguja.lib.model;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Set;

/**
 * A stored version of a baptism; the id is the baptism's.
 */
public class DomBaptismHistory extends DomBaptism {

	/**
	 * Reads the same columns as a baptism and adds none.
	 */
	public DomBaptismHistory(ResultSet rs, Set<String> fields) throws SQLException {
		super(rs, fields);
	}
}
