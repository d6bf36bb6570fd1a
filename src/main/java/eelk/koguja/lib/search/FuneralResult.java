package eelk.koguja.lib.search;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * A row of a funeral search.
 */
public class FuneralResult extends PersonEventResult {

	private FuneralResult(ResultSet rs) throws SQLException {
		super(rs);
	}

	/**
	 * The columns the constructor reads; a SELECT must name at least these, under these names.
	 */
	public static String getFields() {
		return FIELDS;
	}

	/**
	 * Reads every remaining row; an empty result set gives an empty list.
	 */
	public static List<FuneralResult> fromResultSet(ResultSet rs) throws SQLException {
		List<FuneralResult> result = new ArrayList<FuneralResult>();
		while (rs.next()) {
			result.add(new FuneralResult(rs));
		}
		return result;
	}
}
