/*
 * Holds one donation use row, read from a result row through the DomObject readers or filled by
 * setters after the no-argument constructor.
 */
package eelk.koguja.lib.model;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Set;

/**
 * An intended use of a congregation's donations.
 */
public class DomDonationUse extends DomObject {

	private int id;
	private String name;
	/**
	 * Boxed, so a NULL or unread congregation_id stays null rather than becoming 0 as id does.
	 */
	private Integer congregationId;

	public DomDonationUse() {
	}

	public DomDonationUse(ResultSet rs, Set<String> fields) throws SQLException {
		id = getId(rs, fields, "id");
		name = getString(rs, fields, "name");
		congregationId = getInteger(rs, fields, "congregation_id");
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

	public Integer getCongregationId() {
		return congregationId;
	}

	public void setCongregationId(Integer congregationId) {
		this.congregationId = congregationId;
	}
}
