/*
 * Holds one congregation row: name, location, e-mail, deanery and address ids, and the current
 * user's write and admin flags. Example builds one with just a name and a deanery id in order to
 * create it. It later selects a listed congregation for the session, and other records then carry
 * that congregation's id.
 */
package eelk.koguja.lib.model;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Set;

/**
 * A congregation; the access flags tell the current user's rights in it.
 */
public class DomCongregation extends DomObject {

	private int id;
	private String name;
	private String location;
	private String eMail;
	/**
	 * These are Integer so a congregation can be stored without a deanery or address; Example sets
	 * the deanery from the id that MDeanery.create returns.
	 */
	private Integer deaneryId;
	private Integer addressId;
	private boolean writeAccess;
	private boolean adminAccess;

	public DomCongregation() {
	}

	public DomCongregation(ResultSet rs) throws SQLException {
		this(rs, columns(rs));
	}

	public DomCongregation(ResultSet rs, Set<String> fields) throws SQLException {
		id = getId(rs, fields, "id");
		name = getString(rs, fields, "name");
		location = getString(rs, fields, "location");
		eMail = getString(rs, fields, "email");
		deaneryId = getInteger(rs, fields, "deanery_id");
		addressId = getInteger(rs, fields, "address_id");
		// A missing or null flag becomes false through Boolean.TRUE.equals, so these fields never
		// hold null.
		writeAccess = Boolean.TRUE.equals(getBoolean(rs, fields, "write_access"));
		adminAccess = Boolean.TRUE.equals(getBoolean(rs, fields, "admin_access"));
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

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public String getEMail() {
		return eMail;
	}

	public void setEMail(String eMail) {
		this.eMail = eMail;
	}

	public Integer getDeaneryId() {
		return deaneryId;
	}

	public void setDeaneryId(Integer deaneryId) {
		this.deaneryId = deaneryId;
	}

	public Integer getAddressId() {
		return addressId;
	}

	public void setAddressId(Integer addressId) {
		this.addressId = addressId;
	}

	public boolean isWriteAccess() {
		return writeAccess;
	}

	public void setWriteAccess(boolean writeAccess) {
		this.writeAccess = writeAccess;
	}

	public boolean isAdminAccess() {
		return adminAccess;
	}

	public void setAdminAccess(boolean adminAccess) {
		this.adminAccess = adminAccess;
	}
}
