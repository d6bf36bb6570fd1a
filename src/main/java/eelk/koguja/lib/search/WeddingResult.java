/*
 * Turns the rows of a wedding query into results that carry the shared event columns and both
 * spouses' names.
 */
package eelk.koguja.lib.search;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * A row of a wedding search.
 */
public class WeddingResult extends EventResult {

	private final String brideFirstName;
	private final String brideLastName;
	private final String groomFirstName;
	private final String groomLastName;

	/**
	 * Runs EventResult's reads first, then the four name columns. Each name must appear in
	 * getFields.
	 */
	private WeddingResult(ResultSet rs) throws SQLException {
		super(rs);
		brideFirstName = rs.getString("bride_firstname");
		brideLastName = rs.getString("bride_lastname");
		groomFirstName = rs.getString("groom_firstname");
		groomLastName = rs.getString("groom_lastname");
	}

	/**
	 * FIELDS here is EventResult's, since WeddingResult skips PersonEventResult. The result is
	 * "id, doc_nr, state, event_date, congregation_name, bride_firstname, bride_lastname,
	 * groom_firstname, groom_lastname".
	 */
	public static String getFields() {
		return FIELDS + ", bride_firstname, bride_lastname, groom_firstname, groom_lastname";
	}

	public static List<WeddingResult> fromResultSet(ResultSet rs) throws SQLException {
		List<WeddingResult> result = new ArrayList<WeddingResult>();
		while (rs.next()) {
			result.add(new WeddingResult(rs));
		}
		return result;
	}

	public String getBrideFirstName() {
		return brideFirstName;
	}

	public String getBrideLastName() {
		return brideLastName;
	}

	public String getGroomFirstName() {
		return groomFirstName;
	}

	public String getGroomLastName() {
		return groomLastName;
	}
}
