package eelk.koguja.lib.model;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Set;

/**
 * A stored version of a funeral; the id is the funeral's.
 */
public class DomFuneralHistory extends DomFuneral {

	/**
	 * Adds no columns of its own and reads exactly what DomFuneral reads.
	 */
	public DomFuneralHistory(ResultSet rs, Set<String> fields) throws SQLException {
		super(rs, fields);
	}
}
