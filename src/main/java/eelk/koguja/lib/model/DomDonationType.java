/*
 * Holds one donation type row, with an id, a name and the is_mbs_donation flag. The values are
 * read from a result row through the DomObject readers, or set one by one after the no-argument
 * constructor.
 */
package eelk.koguja.lib.model;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Set;

/**
 * A type of donation; a member fee is one of is_mbs_donation.
 */
public class DomDonationType extends DomObject {

	private int id;
	private String name;
	private boolean isMbsDonation;

	public DomDonationType() {
	}

	public DomDonationType(ResultSet rs, Set<String> fields) throws SQLException {
		id = getId(rs, fields, "id");
		name = getString(rs, fields, "name");
		// Boolean.TRUE.equals turns a missing column or a NULL value into false, so the flag is
		// never null.
		isMbsDonation = Boolean.TRUE.equals(getBoolean(rs, fields, "is_mbs_donation"));
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean getIsMbsDonation() {
		return isMbsDonation;
	}

	public void setIsMbsDonation(boolean isMbsDonation) {
		this.isMbsDonation = isMbsDonation;
	}
}
