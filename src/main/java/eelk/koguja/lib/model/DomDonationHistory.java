package eelk.koguja.lib.model;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Set;

/**
 * A stored version of a donation; the id is the donation's.
 */
public class DomDonationHistory extends DomDonation {

	/**
	 * Reads the same columns as a donation and adds none.
	 */
	public DomDonationHistory(ResultSet rs, Set<String> fields) throws SQLException {
		super(rs, fields);
	}
}
