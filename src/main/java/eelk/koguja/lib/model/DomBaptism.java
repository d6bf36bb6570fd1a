/*
 * Extends the common event data with a godfather flag; DomBaptismHistory builds stored versions
 * through the same constructor.
 */
package eelk.koguja.lib.model;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Set;

/**
 * A baptism.
 */
public class DomBaptism extends DomEvent {

	private Boolean isGodFather;

	public DomBaptism() {
	}

	public DomBaptism(ResultSet rs) throws SQLException {
		this(rs, columns(rs));
	}

	public DomBaptism(ResultSet rs, Set<String> fields) throws SQLException {
		super(rs, fields);
		// Kept as a Boolean and, unlike the access flags, not turned into false here.
		isGodFather = getBoolean(rs, fields, "is_godfather");
	}

	public Boolean getIsGodFather() {
		return isGodFather;
	}

	public void setIsGodFather(Boolean isGodFather) {
		this.isGodFather = isGodFather;
	}
}
