/*
 * Holds one participant row, a person with a role, with the person's names and death date read
 * alongside. equals and hashCode rest on the id alone. hasEqualFields also compares the person and
 * role ids.
 */
package eelk.koguja.lib.model;

import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Objects;
import java.util.Set;

/**
 * A person taking part in a church event in a role.
 */
public class DomParticipant extends DomObject {

	private int id;
	private Integer personId;
	private Integer roleId;
	private String personFirstName;
	private String personLastName;
	private Date personDeathDate;

	public DomParticipant() {
	}

	public DomParticipant(ResultSet rs, Set<String> fields) throws SQLException {
		id = getId(rs, fields, "id");
		personId = getInteger(rs, fields, "person_id");
		roleId = getInteger(rs, fields, "role_id");
		personFirstName = getString(rs, fields, "person_firstname");
		personLastName = getString(rs, fields, "person_lastname");
		personDeathDate = getDate(rs, fields, "person_deathdate");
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

	public void setPersonId(Integer personId) {
		this.personId = personId;
	}

	public Integer getRoleId() {
		return roleId;
	}

	public void setRoleId(Integer roleId) {
		this.roleId = roleId;
	}

	public String getPersonFirstName() {
		return personFirstName;
	}

	public void setPersonFirstName(String personFirstName) {
		this.personFirstName = personFirstName;
	}

	public String getPersonLastName() {
		return personLastName;
	}

	public void setPersonLastName(String personLastName) {
		this.personLastName = personLastName;
	}

	public Date getPersonDeathDate() {
		return personDeathDate;
	}

	public void setPersonDeathDate(Date personDeathDate) {
		this.personDeathDate = personDeathDate;
	}

	/**
	 * The same participant: a stored one by its id, a new one (id 0) only as itself.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		// Two participants with id 5 are equal even if their roles differ, but two with id 0 are
		// not, so unsaved participants each stay distinct in a set. Subclasses also pass the
		// instanceof check.
		return o instanceof DomParticipant && id != 0 && ((DomParticipant) o).id == id;
	}

	@Override
	public int hashCode() {
		// Matches equals, since equal participants share an id. Unsaved ones all hash to 0 but
		// compare unequal, which the hash contract allows.
		return id;
	}

	/**
	 * The same participant with nothing changed.
	 */
	public boolean hasEqualFields(DomParticipant o) {
		// Names and death date are not compared. A null o gives false through equals before o's
		// fields are read.
		return equals(o) && Objects.equals(personId, o.personId) && Objects.equals(roleId, o.roleId);
	}
}
