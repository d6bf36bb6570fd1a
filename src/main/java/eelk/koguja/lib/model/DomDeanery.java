/*
 * Holds a deanery's id and name; Example creates one with only a name and uses the id returned by
 * create as a congregation's deanery.
 */
package eelk.koguja.lib.model;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Set;

/**
 * A deanery.
 */
public class DomDeanery extends DomObject {

	private int id;
	private String name;

	public DomDeanery() {
	}

	public DomDeanery(ResultSet rs, Set<String> fields) throws SQLException {
		id = getId(rs, fields, "id");
		name = getString(rs, fields, "name");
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
}
