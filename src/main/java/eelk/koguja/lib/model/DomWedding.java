/*
 * Holds a wedding row. The DomEvent constructor first reads the event columns shared with other
 * church events. Then come the bride's and groom's id, names, birth date, code and marital status,
 * a new congregation id, and the marriage registration and verification columns. Bride and groom
 * values come from the same row as the wedding, under labels with bride_ and groom_ prefixes. An
 * absent or NULL column leaves its field null, and the one-argument constructor reads all columns
 * of the row.
 */
package eelk.koguja.lib.model;

import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Set;

/**
 * A wedding.
 */
public class DomWedding extends DomEvent {

	/**
	 * Boxed id, null when bride_id is unread or NULL; groomId works the same way.
	 */
	private Integer brideId;
	private String brideFirstName;
	private String brideLastName;
	/**
	 * Read with getDate from bride_birthdate; the bride's names, birth date and code are held here
	 * as plain values, not as a DomPerson object.
	 */
	private Date brideBirthdate;
	private String brideCode;
	/**
	 * Boxed code, null when unread or NULL; groomMaritalStatus reads the same way.
	 */
	private Integer brideMaritalStatus;
	private Integer groomId;
	private String groomFirstName;
	private String groomLastName;
	private Date groomBirthdate;
	private String groomCode;
	private Integer groomMaritalStatus;
	/**
	 * Read from new_congregation_id, separate from the congregationId that DomEvent reads.
	 */
	private Integer newCongregationId;
	/**
	 * Boxed, so a NULL or unread value stays null and differs from false;
	 * marriageConvetionVerified works the same way.
	 */
	private Boolean marriageIsRegistered;
	private Date marriageRegDate;
	private String marriageRegPlace;
	private String marriageCertNo;
	/**
	 * Read from the marriage_convention_verified column; the getter and setter keep the field's
	 * own spelling.
	 */
	private Boolean marriageConvetionVerified;

	public DomWedding() {
	}

	public DomWedding(ResultSet rs) throws SQLException {
		// columns(rs) lists every column label in the row, so both the DomEvent columns and these
		// are read where present.
		this(rs, columns(rs));
	}

	public DomWedding(ResultSet rs, Set<String> fields) throws SQLException {
		// super must run first, reading the shared event columns from the same row and field set
		// before the wedding's own.
		super(rs, fields);
		brideId = getInteger(rs, fields, "bride_id");
		brideFirstName = getString(rs, fields, "bride_firstname");
		brideLastName = getString(rs, fields, "bride_lastname");
		brideBirthdate = getDate(rs, fields, "bride_birthdate");
		brideCode = getString(rs, fields, "bride_code");
		brideMaritalStatus = getInteger(rs, fields, "bride_marital_status");
		groomId = getInteger(rs, fields, "groom_id");
		groomFirstName = getString(rs, fields, "groom_firstname");
		groomLastName = getString(rs, fields, "groom_lastname");
		groomBirthdate = getDate(rs, fields, "groom_birthdate");
		groomCode = getString(rs, fields, "groom_code");
		groomMaritalStatus = getInteger(rs, fields, "groom_marital_status");
		newCongregationId = getInteger(rs, fields, "new_congregation_id");
		marriageIsRegistered = getBoolean(rs, fields, "marriage_is_registered");
		marriageRegDate = getDate(rs, fields, "marriage_reg_date");
		marriageRegPlace = getString(rs, fields, "marriage_reg_place");
		marriageCertNo = getString(rs, fields, "marriage_cert_no");
		marriageConvetionVerified = getBoolean(rs, fields, "marriage_convention_verified");
	}

	public Integer getBrideId() {
		return brideId;
	}

	public void setBrideId(Integer brideId) {
		this.brideId = brideId;
	}

	public String getBrideFirstName() {
		return brideFirstName;
	}

	public void setBrideFirstName(String brideFirstName) {
		this.brideFirstName = brideFirstName;
	}

	public String getBrideLastName() {
		return brideLastName;
	}

	public void setBrideLastName(String brideLastName) {
		this.brideLastName = brideLastName;
	}

	public Date getBrideBirthdate() {
		return brideBirthdate;
	}

	public void setBrideBirthdate(Date brideBirthdate) {
		this.brideBirthdate = brideBirthdate;
	}

	public String getBrideCode() {
		return brideCode;
	}

	public void setBrideCode(String brideCode) {
		this.brideCode = brideCode;
	}

	public Integer getBrideMaritalStatus() {
		return brideMaritalStatus;
	}

	public void setBrideMaritalStatus(Integer brideMaritalStatus) {
		this.brideMaritalStatus = brideMaritalStatus;
	}

	public Integer getGroomId() {
		return groomId;
	}

	public void setGroomId(Integer groomId) {
		this.groomId = groomId;
	}

	public String getGroomFirstName() {
		return groomFirstName;
	}

	public void setGroomFirstName(String groomFirstName) {
		this.groomFirstName = groomFirstName;
	}

	public String getGroomLastName() {
		return groomLastName;
	}

	public void setGroomLastName(String groomLastName) {
		this.groomLastName = groomLastName;
	}

	public Date getGroomBirthdate() {
		return groomBirthdate;
	}

	public void setGroomBirthdate(Date groomBirthdate) {
		this.groomBirthdate = groomBirthdate;
	}

	public String getGroomCode() {
		return groomCode;
	}

	public void setGroomCode(String groomCode) {
		this.groomCode = groomCode;
	}

	public Integer getGroomMaritalStatus() {
		return groomMaritalStatus;
	}

	public void setGroomMaritalStatus(Integer groomMaritalStatus) {
		this.groomMaritalStatus = groomMaritalStatus;
	}

	public Integer getNewCongregationId() {
		return newCongregationId;
	}

	public void setNewCongregationId(Integer newCongregationId) {
		this.newCongregationId = newCongregationId;
	}

	public Boolean getMarriageIsRegistered() {
		return marriageIsRegistered;
	}

	public void setMarriageIsRegistered(Boolean marriageIsRegistered) {
		this.marriageIsRegistered = marriageIsRegistered;
	}

	public Date getMarriageRegDate() {
		return marriageRegDate;
	}

	public void setMarriageRegDate(Date marriageRegDate) {
		this.marriageRegDate = marriageRegDate;
	}

	public String getMarriageRegPlace() {
		return marriageRegPlace;
	}

	public void setMarriageRegPlace(String marriageRegPlace) {
		this.marriageRegPlace = marriageRegPlace;
	}

	public String getMarriageCertNo() {
		return marriageCertNo;
	}

	public void setMarriageCertNo(String marriageCertNo) {
		this.marriageCertNo = marriageCertNo;
	}

	public Boolean getMarriageConvetionVerified() {
		return marriageConvetionVerified;
	}

	public void setMarriageConvetionVerified(Boolean marriageConvetionVerified) {
		this.marriageConvetionVerified = marriageConvetionVerified;
	}
}
