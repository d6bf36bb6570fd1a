/*
 * Adds a person id to the congregation access row; the superclass constructor reads the
 * congregation and access columns before the person id is read.
 */
package eelk.koguja.lib.model;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Set;

/**
 * A congregation's rights to a person.
 */
public class DomCongregationPerson extends DomAccess {

	private Integer personId;

	public DomCongregationPerson() {
	}

	public DomCongregationPerson(ResultSet rs, Set<String> fields) throws SQLException {
		super(rs, fields);
		personId = getInteger(rs, fields, "person_id");
	}

	public Integer getPersonId() {
		return personId;
	}

	public void setPersonId(Integer personId) {
		this.personId = personId;
	}
}
