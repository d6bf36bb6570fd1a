/*
 * Holds the columns that the church event rows share, such as congregation, document number,
 * state, dates and times, officiant, location, register book and page, and the last change.
 * Subclasses call this constructor first with the same row and field set and then read their own
 * columns, so one result row fills the whole object. A column absent from the field set, or NULL,
 * leaves its field null, while id then reads 0. The no-argument constructor leaves every field at
 * its default for the setters to fill.
 */
package eelk.koguja.lib.model;

import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Set;

/**
 * The fields the church events share.
 */
public abstract class DomEvent extends DomObject {

	/**
	 * 0 marks a missing or NULL id, as getId gives; being a primitive, it is never null.
	 */
	private int id;
	private Integer congregationId;
	private String congregationName;
	private String docNr;
	private Date applicationDate;
	/**
	 * Boxed, so an unread or NULL state stays null rather than turning into 0.
	 */
	private Integer state;
	private Date eventDate;
	/**
	 * Read from event_date_fuzzy_end, not from a column named after the field; a query must return
	 * that label for the value to load.
	 */
	private Date eventFuzzyDate;
	private Time eventStart;
	private Time eventEnd;
	private String scripturalPassage;
	private String legitimation;
	/**
	 * Read from the officiant_id column; the getter and setter keep the field's own spelling,
	 * getOffciantId and setOffciantId.
	 */
	private Integer offciantId;
	private Integer locationId;
	private String comment;
	private Integer personId;
	private String book;
	private String page;
	private String modifiedComment;
	/**
	 * Read with getTimestamp, while the event dates are read with getDate and the start and end
	 * with getTime.
	 */
	private Timestamp modified_on;
	private String modified_by;

	public DomEvent() {
	}

	/**
	 * fields lists the column labels to read, as columns(rs) gives them for a whole row. Each
	 * reader checks it first, so a query may return only some of these columns, and the readers
	 * never ask the row for the rest.
	 */
	public DomEvent(ResultSet rs, Set<String> fields) throws SQLException {
		id = getId(rs, fields, "id");
		congregationId = getInteger(rs, fields, "congregation_id");
		congregationName = getString(rs, fields, "congregation_name");
		docNr = getString(rs, fields, "doc_nr");
		applicationDate = getDate(rs, fields, "application_date");
		state = getInteger(rs, fields, "state");
		eventDate = getDate(rs, fields, "event_date");
		eventFuzzyDate = getDate(rs, fields, "event_date_fuzzy_end");
		// Times of day are read with getTime and kept apart from eventDate.
		eventStart = getTime(rs, fields, "event_start");
		eventEnd = getTime(rs, fields, "event_end");
		scripturalPassage = getString(rs, fields, "scriptural_passage");
		legitimation = getString(rs, fields, "legitimation");
		offciantId = getInteger(rs, fields, "officiant_id");
		locationId = getInteger(rs, fields, "location_id");
		comment = getString(rs, fields, "comment");
		personId = getInteger(rs, fields, "person_id");
		book = getString(rs, fields, "book");
		page = getString(rs, fields, "page");
		modifiedComment = getString(rs, fields, "modified_comment");
		modified_on = getTimestamp(rs, fields, "modified_on");
		modified_by = getString(rs, fields, "modified_by");
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public Integer getCongregationId() {
		return congregationId;
	}

	public void setCongregationId(Integer congregationId) {
		this.congregationId = congregationId;
	}

	public String getCongregationName() {
		return congregationName;
	}

	public void setCongregationName(String congregationName) {
		this.congregationName = congregationName;
	}

	public String getDocNr() {
		return docNr;
	}

	public void setDocNr(String docNr) {
		this.docNr = docNr;
	}

	public Date getApplicationDate() {
		return applicationDate;
	}

	public void setApplicationDate(Date applicationDate) {
		this.applicationDate = applicationDate;
	}

	public Integer getState() {
		return state;
	}

	public void setState(Integer state) {
		this.state = state;
	}

	public Date getEventDate() {
		return eventDate;
	}

	public void setEventDate(Date eventDate) {
		this.eventDate = eventDate;
	}

	public Date getEventFuzzyDate() {
		return eventFuzzyDate;
	}

	public void setEventFuzzyDate(Date eventFuzzyDate) {
		this.eventFuzzyDate = eventFuzzyDate;
	}

	public Time getEventStart() {
		return eventStart;
	}

	public void setEventStart(Time eventStart) {
		this.eventStart = eventStart;
	}

	public Time getEventEnd() {
		return eventEnd;
	}

	public void setEventEnd(Time eventEnd) {
		this.eventEnd = eventEnd;
	}

	public String getScripturalPassage() {
		return scripturalPassage;
	}

	public void setScripturalPassage(String scripturalPassage) {
		this.scripturalPassage = scripturalPassage;
	}

	public String getLegitimation() {
		return legitimation;
	}

	public void setLegitimation(String legitimation) {
		this.legitimation = legitimation;
	}

	public Integer getOffciantId() {
		return offciantId;
	}

	public void setOffciantId(Integer offciantId) {
		this.offciantId = offciantId;
	}

	public Integer getLocationId() {
		return locationId;
	}

	public void setLocationId(Integer locationId) {
		this.locationId = locationId;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public Integer getPersonId() {
		return personId;
	}

	public void setPersonId(Integer personId) {
		this.personId = personId;
	}

	public String getBook() {
		return book;
	}

	public void setBook(String book) {
		this.book = book;
	}

	public String getPage() {
		return page;
	}

	public void setPage(String page) {
		this.page = page;
	}

	public String getModifiedComment() {
		return modifiedComment;
	}

	public void setModifiedComment(String modifiedComment) {
		this.modifiedComment = modifiedComment;
	}

	public Timestamp getModified_on() {
		return modified_on;
	}

	public void setModified_on(Timestamp modified_on) {
		this.modified_on = modified_on;
	}

	public String getModified_by() {
		return modified_by;
	}

	public void setModified_by(String modified_by) {
		this.modified_by = modified_by;
	}
}
