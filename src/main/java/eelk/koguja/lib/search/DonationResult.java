/*
 * Turns the rows of a donation query into read-only result objects. getFields gives the column
 * list the query must select, and fromResultSet reads each row by those labels.
 * DonationHistoryResult reuses the protected constructor, so history rows must carry the same
 * columns.
 */
package eelk.koguja.lib.search;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * A row of a donation search.
 */
public class DonationResult {

	private final int id;
	private final String docNr;
	private final Date donationDate;
	private final BigDecimal amount;
	private final String personFirstName;
	private final String personLastName;
	private final String groupName;

	/**
	 * Reads columns by label, so their order in the SELECT does not matter, but every name from
	 * getFields must be present or getXxx throws SQLException. A NULL id reads as 0, while a NULL
	 * amount or date stays null.
	 */
	protected DonationResult(ResultSet rs) throws SQLException {
		id = rs.getInt("id");
		docNr = rs.getString("doc_nr");
		donationDate = rs.getDate("donation_date");
		amount = rs.getBigDecimal("amount");
		personFirstName = rs.getString("person_firstname");
		personLastName = rs.getString("person_lastname");
		groupName = rs.getString("group_name");
	}

	public static String getFields() {
		return "id, doc_nr, donation_date, amount, person_firstname, person_lastname, group_name";
	}

	/**
	 * Reads rows from the cursor's current position to the end, so an empty result gives an empty
	 * list. The result set is left open for the caller to close.
	 */
	public static List<DonationResult> fromResultSet(ResultSet rs) throws SQLException {
		List<DonationResult> result = new ArrayList<DonationResult>();
		while (rs.next()) {
			result.add(new DonationResult(rs));
		}
		return result;
	}

	public int getId() {
		return id;
	}

	public String getDocNr() {
		return docNr;
	}

	public Date getDonationDate() {
		return donationDate;
	}

	public BigDecimal getAmount() {
		return amount;
	}

	public String getPersonFirstName() {
		return personFirstName;
	}

	public String getPersonLastName() {
		return personLastName;
	}

	public String getGroupName() {
		return groupName;
	}
}
