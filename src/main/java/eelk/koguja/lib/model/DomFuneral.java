/*
 * Holds a funeral row. The DomEvent constructor first reads the event columns shared with other
 * church events. Then come the columns for the death, the burial permission, cremation, burial,
 * grave and reburial. The one-argument constructor reads every column the row has.
 */
package eelk.koguja.lib.model;

import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Set;

/**
 * A funeral.
 */
public class DomFuneral extends DomEvent {

	private Date deathDate;
	private String deathPlace;
	private String deathCertNo;
	private String deathReason;
	/**
	 * Boxed, so a NULL or unread value stays null and is kept apart from false; isReburial works
	 * the same way.
	 */
	private Boolean burialPermission;
	/**
	 * Read with getDate into a java.sql.Date, as burialTime is.
	 */
	private Date cremationTime;
	private Date burialTime;
	private String graveLocation;
	private Boolean isReburial;

	public DomFuneral() {
	}

	public DomFuneral(ResultSet rs) throws SQLException {
		// columns(rs) lists every column label of the row, so each column that this class and
		// DomEvent know is read when present.
		this(rs, columns(rs));
	}

	public DomFuneral(ResultSet rs, Set<String> fields) throws SQLException {
		super(rs, fields);
		// deathDate loads from the death_time column, read with getDate.
		deathDate = getDate(rs, fields, "death_time");
		deathPlace = getString(rs, fields, "death_place");
		deathCertNo = getString(rs, fields, "death_cert_no");
		deathReason = getString(rs, fields, "death_reason");
		burialPermission = getBoolean(rs, fields, "burial_permission");
		cremationTime = getDate(rs, fields, "cremation_time");
		burialTime = getDate(rs, fields, "burial_time");
		graveLocation = getString(rs, fields, "grave_location");
		isReburial = getBoolean(rs, fields, "is_reburial");
	}

	public Date getDeathDate() {
		return deathDate;
	}

	public void setDeathDate(Date deathDate) {
		this.deathDate = deathDate;
	}

	public String getDeathPlace() {
		return deathPlace;
	}

	public void setDeathPlace(String deathPlace) {
		this.deathPlace = deathPlace;
	}

	public String getDeathCertNo() {
		return deathCertNo;
	}

	public void setDeathCertNo(String deathCertNo) {
		this.deathCertNo = deathCertNo;
	}

	public String getDeathReason() {
		return deathReason;
	}

	public void setDeathReason(String deathReason) {
		this.deathReason = deathReason;
	}

	public Boolean getBurialPermission() {
		return burialPermission;
	}

	public void setBurialPermission(Boolean burialPermission) {
		this.burialPermission = burialPermission;
	}

	public Date getCremationTime() {
		return cremationTime;
	}

	public void setCremationTime(Date cremationTime) {
		this.cremationTime = cremationTime;
	}

	public Date getBurialTime() {
		return burialTime;
	}

	public void setBurialTime(Date burialTime) {
		this.burialTime = burialTime;
	}

	public String getGraveLocation() {
		return graveLocation;
	}

	public void setGraveLocation(String graveLocation) {
		this.graveLocation = graveLocation;
	}

	public Boolean getIsReburial() {
		return isReburial;
	}

	public void setIsReburial(Boolean isReburial) {
		this.isReburial = isReburial;
	}
}
