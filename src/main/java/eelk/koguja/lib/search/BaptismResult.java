/*
 * Wraps each row of a baptism query in a BaptismResult. Here FIELDS resolves to
 * PersonEventResult's list, so getFields names the event columns and the person columns that the
 * constructor reads.
 */
package eelk.koguja.lib.search;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * A row of a baptism search.
 */
public class BaptismResult extends PersonEventResult {

	private BaptismResult(ResultSet rs) throws SQLException {
		super(rs);
	}

	public static String getFields() {
		return FIELDS;
	}

	public static List<BaptismResult> fromResultSet(ResultSet rs) throws SQLException {
		List<BaptismResult> result = new ArrayList<BaptismResult>();
		while (rs.next()) {
			result.add(new BaptismResult(rs));
		}
		return result;
	}
}
