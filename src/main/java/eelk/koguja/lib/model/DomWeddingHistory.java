package eelk.koguja.lib.model;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Set;

/**
 * A stored version of a wedding; the id is the wedding's.
 */
public class DomWeddingHistory extends DomWedding {

	/**
	 * Reads the row just as DomWedding does; this class reads no columns of its own.
	 */
	public DomWeddingHistory(ResultSet rs, Set<String> fields) throws SQLException {
		super(rs, fields);
	}
}
