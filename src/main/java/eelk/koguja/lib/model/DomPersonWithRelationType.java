/*
 * Adds the relation_type column to a person row. Equality still comes from DomPerson and looks at
 * the id only, so the same person under two relation types counts as equal.
 */
package eelk.koguja.lib.model;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Set;

/**
 * A relative of a person, with the kind of relation.
 */
public class DomPersonWithRelationType extends DomPerson {

	private String relationType;

	public DomPersonWithRelationType(ResultSet rs) throws SQLException {
		this(rs, columns(rs));
	}

	public DomPersonWithRelationType(ResultSet rs, Set<String> fields) throws SQLException {
		super(rs, fields);
		relationType = getString(rs, fields, "relation_type");
	}

	public String getRelationType() {
		return relationType;
	}
}
