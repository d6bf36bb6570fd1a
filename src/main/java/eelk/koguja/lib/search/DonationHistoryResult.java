package eelk.koguja.lib.search;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * A row of a donation history search: a stored version of a donation, with the same fields.
 */
public class DonationHistoryResult extends DonationResult {

	/**
	 * Private, so history rows are only made through historyFromResultSet.
	 */
	private DonationHistoryResult(ResultSet rs) throws SQLException {
		super(rs);
	}

	/**
	 * Typed as DonationResult so history and current rows reach the same callers; same columns as
	 * DonationResult.getFields().
	 */
	public static List<DonationResult> historyFromResultSet(ResultSet rs) throws SQLException {
		List<DonationResult> result = new ArrayList<DonationResult>();
		while (rs.next()) {
			result.add(new DonationHistoryResult(rs));
		}
		return result;
	}
}
