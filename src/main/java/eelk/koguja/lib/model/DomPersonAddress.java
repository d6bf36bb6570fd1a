package eelk.koguja.lib.model;

import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Objects;
import java.util.Set;

/**
 * An address of a person, valid from one date to another; a missing date leaves that end open.
 */
public class DomPersonAddress extends DomObject {

	private int id;
	private Integer personId;
	private DomAddress address;
	private Date validFrom;
	private Date validTo;

	public DomPersonAddress() {
	}

	/**
	 * The row's id is the link's; the address's own id is in address_id.
	 */
	public DomPersonAddress(ResultSet rs) throws SQLException {
		Set<String> fields = columns(rs);
		id = getId(rs, fields, "id");
		personId = getInteger(rs, fields, "person_id");
		// A NULL valid_from or valid_to stays null and leaves that end open.
		validFrom = getDate(rs, fields, "valid_from");
		validTo = getDate(rs, fields, "valid_to");
		// Removed before DomAddress reads the shared fields set. The set is this constructor's own
		// copy from columns(), so the row itself is unchanged.
		fields.remove("id");
		address = new DomAddress(rs, fields);
		// Set after the DomAddress constructor, so address_id decides the address id. A missing or
		// NULL address_id gives 0.
		address.setId(getId(rs, fields, "address_id"));
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public Integer getPersonId() {
		return personId;
	}

	public void setPersonId(int personId) {
		this.personId = personId;
	}

	public DomAddress getAddress() {
		return address;
	}

	public void setAddress(DomAddress address) {
		this.address = address;
	}

	public Date getValidFrom() {
		return validFrom;
	}

	public void setValidFrom(Date validFrom) {
		this.validFrom = validFrom;
	}

	public Date getValidTo() {
		return validTo;
	}

	public void setValidTo(Date validTo) {
		this.validTo = validTo;
	}

	/**
	 * Compares only the dates, not the address or person. Two open ends (both null) count as
	 * equal.
	 */
	public boolean hasEqualValidityPeriod(DomPersonAddress other) {
		return Objects.equals(validFrom, other.validFrom) && Objects.equals(validTo, other.validTo);
	}
}
