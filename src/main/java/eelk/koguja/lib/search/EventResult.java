/*
 * Reads the columns that every church event row shares. Subclasses add to FIELDS and to the
 * constructor, keeping the two in step.
 */
package eelk.koguja.lib.search;

import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * What a row of a church event search shows.
 */
public abstract class EventResult {

	protected static final String FIELDS = "id, doc_nr, state, event_date, congregation_name";

	private final int id;
	private final String docNr;
	private final Integer state;
	private final Date eventDate;
	private final String congregationName;

	protected EventResult(ResultSet rs) throws SQLException {
		id = rs.getInt("id");
		docNr = rs.getString("doc_nr");
		// getObject with Integer.class keeps a NULL state as null. getInt would turn NULL into 0.
		state = rs.getObject("state", Integer.class);
		eventDate = rs.getDate("event_date");
		congregationName = rs.getString("congregation_name");
	}

	public int getId() {
		return id;
	}

	public String getDocNr() {
		return docNr;
	}

	public Integer getState() {
		return state;
	}

	public Date getEventDate() {
		return eventDate;
	}

	public String getCongregationName() {
		return congregationName;
	}
}
