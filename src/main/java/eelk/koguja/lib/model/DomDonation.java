/*
 * Holds one donation row: congregation, document number, type and intended use, and the donor as a
 * person or group with their names and code. It also holds the date, object, amount, flags,
 * payment method, book and page, and modification details. It is filled either from a result set,
 * with the column set given or computed by columns, or by setters before a data-access create, as
 * Example does. DomDonationHistory reads stored versions through the same constructor.
 */
package eelk.koguja.lib.model;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Set;

/**
 * A donation.
 */
public class DomDonation extends DomObject {

	/**
	 * The id stays 0 on a new donation until it is set; Example creates donations without setting
	 * it.
	 */
	private int id;
	/**
	 * Wrapper types let these references be null, which a default-constructed donation keeps for
	 * every field not set; Example sets only congregation, person, date and amount.
	 */
	private Integer congregationId;
	private String docNr;
	private Integer typeId;
	private Integer intendedUseId;
	private Integer donationFrom;
	private Integer personId;
	/**
	 * The person's names and code are held beside personId and are read from person_firstname,
	 * person_lastname and person_code.
	 */
	private String personFirstName;
	private String personLastName;
	private String personCode;
	private Integer groupId;
	private String groupName;
	private Date donationDate;
	private String donationObject;
	/**
	 * BigDecimal keeps the exact decimal value; Example builds amounts from strings such as 15.50,
	 * so no binary rounding enters.
	 */
	private BigDecimal amount;
	/**
	 * Unlike the access flags in DomAccess, these Boolean flags are not forced to false, so a
	 * default-constructed donation keeps null here.
	 */
	private Boolean isApproxAmount;
	private Boolean isTaxReturned;
	private Integer paymentMethod;
	private String comment;
	private String book;
	private String page;
	private String modifiedComment;
	/**
	 * This is the only field named with an underscore, and its getter and setter keep that name as
	 * getModified_on and setModified_on.
	 */
	private Timestamp modified_on;

	public DomDonation() {
	}

	/**
	 * Delegates to the two-argument constructor with the column set from columns(rs), so both
	 * paths read identical fields.
	 */
	public DomDonation(ResultSet rs) throws SQLException {
		this(rs, columns(rs));
	}

	public DomDonation(ResultSet rs, Set<String> fields) throws SQLException {
		id = getId(rs, fields, "id");
		congregationId = getInteger(rs, fields, "congregation_id");
		docNr = getString(rs, fields, "doc_nr");
		typeId = getInteger(rs, fields, "type_id");
		intendedUseId = getInteger(rs, fields, "intended_use_id");
		donationFrom = getInteger(rs, fields, "donation_from");
		personId = getInteger(rs, fields, "person_id");
		personFirstName = getString(rs, fields, "person_firstname");
		personLastName = getString(rs, fields, "person_lastname");
		personCode = getString(rs, fields, "person_code");
		groupId = getInteger(rs, fields, "group_id");
		groupName = getString(rs, fields, "group_name");
		// The donation date is a java.sql.Date, holding a date only; Example sets it to today
		// through LocalDate.now().
		donationDate = getDate(rs, fields, "donation_date");
		donationObject = getString(rs, fields, "donation_object");
		amount = getBigDecimal(rs, fields, "amount");
		isApproxAmount = getBoolean(rs, fields, "is_approx_amount");
		isTaxReturned = getBoolean(rs, fields, "is_tax_returned");
		paymentMethod = getInteger(rs, fields, "payment_method");
		comment = getString(rs, fields, "comment");
		book = getString(rs, fields, "book");
		page = getString(rs, fields, "page");
		modifiedComment = getString(rs, fields, "modified_comment");
		// The modification time is read as a Timestamp from modified_on, alongside the free-text
		// modified_comment.
		modified_on = getTimestamp(rs, fields, "modified_on");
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

	public String getDocNr() {
		return docNr;
	}

	public void setDocNr(String docNr) {
		this.docNr = docNr;
	}

	public Integer getTypeId() {
		return typeId;
	}

	public void setTypeId(Integer typeId) {
		this.typeId = typeId;
	}

	public Integer getIntendedUseId() {
		return intendedUseId;
	}

	public void setIntendedUseId(Integer intendedUseId) {
		this.intendedUseId = intendedUseId;
	}

	public Integer getDonationFrom() {
		return donationFrom;
	}

	public void setDonationFrom(Integer donationFrom) {
		this.donationFrom = donationFrom;
	}

	public Integer getPersonId() {
		return personId;
	}

	public void setPersonId(Integer personId) {
		this.personId = personId;
	}

	public String getPersonFirstName() {
		return personFirstName;
	}

	public void setPersonFirstName(String personFirstName) {
		this.personFirstName = personFirstName;
	}

	public String getPersonLastName() {
		return personLastName;
	}

	public void setPersonLastName(String personLastName) {
		this.personLastName = personLastName;
	}

	public String getPersonCode() {
		return personCode;
	}

	public void setPersonCode(String personCode) {
		this.personCode = personCode;
	}

	public Integer getGroupId() {
		return groupId;
	}

	public void setGroupId(Integer groupId) {
		this.groupId = groupId;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public Date getDonationDate() {
		return donationDate;
	}

	public void setDonationDate(Date donationDate) {
		this.donationDate = donationDate;
	}

	public String getDonationObject() {
		return donationObject;
	}

	public void setDonationObject(String donationObject) {
		this.donationObject = donationObject;
	}

	public BigDecimal getAmount() {
		return amount;
	}

	public void setAmount(BigDecimal amount) {
		this.amount = amount;
	}

	public Boolean getIsApproxAmount() {
		return isApproxAmount;
	}

	public void setIsApproxAmount(Boolean isApproxAmount) {
		this.isApproxAmount = isApproxAmount;
	}

	public Boolean getIsTaxReturned() {
		return isTaxReturned;
	}

	public void setIsTaxReturned(Boolean isTaxReturned) {
		this.isTaxReturned = isTaxReturned;
	}

	public Integer getPaymentMethod() {
		return paymentMethod;
	}

	public void setPaymentMethod(Integer paymentMethod) {
		this.paymentMethod = paymentMethod;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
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
}
