/*
 * Adds the name of the donation's type, read from the type_name column after the DomDonation
 * constructor has read the donation's own columns from the same row.
 */
package eelk.koguja.lib.model;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Set;

/**
 * A donation with the name of its type.
 */
public class DomDonationWithTypeName extends DomDonation {

	private String typeName;

	public DomDonationWithTypeName(ResultSet rs) throws SQLException {
		this(rs, columns(rs));
	}

	public DomDonationWithTypeName(ResultSet rs, Set<String> fields) throws SQLException {
		super(rs, fields);
		typeName = getString(rs, fields, "type_name");
	}

	public String getTypeName() {
		return typeName;
	}
}
