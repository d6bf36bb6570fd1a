/*
 * Extends the common event data with a mark string; DomConfirmationHistory builds stored versions
 * through the same constructor.
 */
package eelk.koguja.lib.model;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Set;

/**
 * A confirmation.
 */
public class DomConfirmation extends DomEvent {

	private String mark;

	public DomConfirmation() {
	}

	public DomConfirmation(ResultSet rs) throws SQLException {
		this(rs, columns(rs));
	}

	public DomConfirmation(ResultSet rs, Set<String> fields) throws SQLException {
		// The superclass reads the event columns before the mark is read.
		super(rs, fields);
		mark = getString(rs, fields, "mark");
	}

	public String getMark() {
		return mark;
	}

	public void setMark(String mark) {
		this.mark = mark;
	}
}
