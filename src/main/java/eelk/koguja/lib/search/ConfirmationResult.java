/*
 * Wraps each row of a confirmation query in a ConfirmationResult. Its getFields returns
 * PersonEventResult.FIELDS, the nearest FIELDS declaration, so the query must select the event
 * columns and the person columns.
 */
package eelk.koguja.lib.search;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * A row of a confirmation search.
 */
public class ConfirmationResult extends PersonEventResult {

	private ConfirmationResult(ResultSet rs) throws SQLException {
		super(rs);
	}

	public static String getFields() {
		return FIELDS;
	}

	public static List<ConfirmationResult> fromResultSet(ResultSet rs) throws SQLException {
		List<ConfirmationResult> result = new ArrayList<ConfirmationResult>();
		while (rs.next()) {
			result.add(new ConfirmationResult(rs));
		}
		return result;
	}
}
