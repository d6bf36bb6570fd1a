/*
 * Holds one row of access rights to a congregation and is shared by subclasses that add what the
 * rights apply to, such as DomCongregationPerson with its person. The result-set constructor reads
 * the congregation id and name and three flags. A subclass calls it before reading its own
 * columns.
 */
package eelk.koguja.lib.model;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Set;

/**
 * Read, write and admin rights in a congregation.
 */
public abstract class DomAccess extends DomObject {

	private Integer congregationId;
	private String congregationName;
	private boolean readAccess;
	private boolean writeAccess;
	private boolean adminAccess;

	public DomAccess() {
	}

	public DomAccess(ResultSet rs, Set<String> fields) throws SQLException {
		congregationId = getInteger(rs, fields, "congregation_id");
		congregationName = getString(rs, fields, "congregation_name");
		// Boolean.TRUE.equals turns a null value into false, so each flag is true only when the
		// column value is true.
		readAccess = Boolean.TRUE.equals(getBoolean(rs, fields, "read_access"));
		writeAccess = Boolean.TRUE.equals(getBoolean(rs, fields, "write_access"));
		adminAccess = Boolean.TRUE.equals(getBoolean(rs, fields, "admin_access"));
	}

	public Integer getCongregationId() {
		return congregationId;
	}

	public void setCongregationId(Integer congregationId) {
		this.congregationId = congregationId;
	}

	public String getCongregationName() {
		return congregationName;
	}

	public void setCongregationName(String congregationName) {
		this.congregationName = congregationName;
	}

	public boolean isReadAccess() {
		return readAccess;
	}

	public void setReadAccess(boolean readAccess) {
		this.readAccess = readAccess;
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
