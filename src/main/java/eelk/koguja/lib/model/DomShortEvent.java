/*
 * Holds a short, read-only summary of an event row: id, state, type and a date with its fuzzy end.
 * It has no setters and no no-argument constructor.
 */
package eelk.koguja.lib.model;

import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Set;

/**
 * A church event or a donation in short; the type is numbered as Session.SearchMode.
 */
public class DomShortEvent extends DomObject {

	private int id;
	private Integer state;
	private Integer type;
	private Date eventDate;
	private Date eventDateFuzzyEnd;

	public DomShortEvent(ResultSet rs, Set<String> fields) throws SQLException {
		id = getId(rs, fields, "id");
		state = getInteger(rs, fields, "state");
		type = getInteger(rs, fields, "type");
		eventDate = getDate(rs, fields, "event_date");
		// Reads the same event_date_fuzzy_end column that DomEvent loads into eventFuzzyDate.
		eventDateFuzzyEnd = getDate(rs, fields, "event_date_fuzzy_end");
	}

	public int getId() {
		return id;
	}

	public Integer getState() {
		return state;
	}

	public Integer getType() {
		return type;
	}

	public Date getEventDate() {
		return eventDate;
	}

	public Date getEventDateFuzzyEnd() {
		return eventDateFuzzyEnd;
	}
}
