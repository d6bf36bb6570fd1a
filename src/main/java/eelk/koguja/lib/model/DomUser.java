/*
 * Holds one user row: id, username, person and congregation ids, access level and password. These
 * are read from a result row or set after the no-argument constructor.
 */
package eelk.koguja.lib.model;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Set;

/**
 * A user of the registry; he logs in as the database role of his username.
 */
public class DomUser extends DomObject {

	private int id;
	private String username;
	private Integer personId;
	private Integer congregationId;
	/**
	 * A primitive int, so a NULL or unread access level cannot be told apart from a stored 0.
	 */
	private int accessLevel;
	private String password;

	public DomUser() {
	}

	public DomUser(ResultSet rs, Set<String> fields) throws SQLException {
		id = getId(rs, fields, "id");
		username = getString(rs, fields, "username");
		personId = getInteger(rs, fields, "person_id");
		congregationId = getInteger(rs, fields, "congregation_id");
		// getId is used for access_level, so a missing or NULL value reads 0 instead of null; a
		// row without that column gives accessLevel 0.
		accessLevel = getId(rs, fields, "access_level");
		password = getString(rs, fields, "password");
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public Integer getPersonId() {
		return personId;
	}

	public void setPersonId(Integer personId) {
		this.personId = personId;
	}

	public Integer getCongregationId() {
		return congregationId;
	}

	public void setCongregationId(Integer congregationId) {
		this.congregationId = congregationId;
	}

	public int getAccessLevel() {
		return accessLevel;
	}

	public void setAccessLevel(int accessLevel) {
		this.accessLevel = accessLevel;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}
