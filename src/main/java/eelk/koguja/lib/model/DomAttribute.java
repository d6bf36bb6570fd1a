/*
 * Holds an attribute's id, rank and name, read from a result set or set directly;
 * DomAttributeSearch extends it with search flags and orders it by rank and then name.
 */
package eelk.koguja.lib.model;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Set;

/**
 * An attribute a person may have.
 */
public class DomAttribute extends DomObject {

	private int id;
	private Integer rank;
	private String name;

	public DomAttribute() {
	}

	public DomAttribute(ResultSet rs) throws SQLException {
		this(rs, columns(rs));
	}

	public DomAttribute(ResultSet rs, Set<String> fields) throws SQLException {
		id = getId(rs, fields, "id");
		rank = getInteger(rs, fields, "rank");
		name = getString(rs, fields, "name");
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public Integer getRank() {
		return rank;
	}

	public void setRank(Integer rank) {
		this.rank = rank;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Attributes are the same when their ids are.
	 */
	@Override
	public boolean equals(Object o) {
		// Only the id is compared, so a changed rank or name, or a search copy made by clone,
		// still equals the original.
		return o instanceof DomAttribute && ((DomAttribute) o).id == id;
	}

	@Override
	public int hashCode() {
		return id;
	}
}
