/*
 * Holds one read-only entry of a person's life history: an event type code, a time type code, a
 * date and a target name. All are taken from a result row, and there are no setters to change them
 * afterward.
 */
package eelk.koguja.lib.model;

import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Set;

/**
 * An event in a person's life.
 */
public class DomPersonEventHistory extends DomObject {

	private Integer eventType;
	private Integer timeType;
	private Date eventDate;
	private String targetName;

	public DomPersonEventHistory(ResultSet rs, Set<String> fields) throws SQLException {
		eventType = getInteger(rs, fields, "event_type");
		timeType = getInteger(rs, fields, "time_type");
		eventDate = getDate(rs, fields, "event_date");
		targetName = getString(rs, fields, "target_name");
	}

	public Integer getEventType() {
		return eventType;
	}

	public Integer getTimeType() {
		return timeType;
	}

	public Date getEventDate() {
		return eventDate;
	}

	public String getTargetName() {
		return targetName;
	}
}
