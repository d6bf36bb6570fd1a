/*
 * Holds one person row of the registry: names, code, sex, birth and death dates with their fuzzy
 * ends, membercard, marital status, profession, contact details, nationality and religion ids, a
 * comment, register book and page, and the last change. The two-argument constructor reads only
 * the columns in the field set, leaving others null and id 0. The one-argument form reads every
 * column of the row. Identity is the id alone, and subclasses such as DomPersonWithRelationType
 * and DomPersonHistory inherit it.
 */
package eelk.koguja.lib.model;

import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Set;

/**
 * A person of the registry.
 */
public class DomPerson extends DomObject {

	/**
	 * 0 when id is missing or NULL, as getId gives; equals treats that 0 like any other id.
	 */
	private int id;
	private String firstName;
	private String lastName;
	private String maidenName;
	private String code;
	/**
	 * Boxed code, null when unread or NULL; sex, maritalStatus, nationalityId and religionId are
	 * all read through getInteger this way.
	 */
	private Integer sex;
	private String birthPlace;
	private Date birthDate;
	/**
	 * Read from birthdate_fuzzy_end and kept beside birthDate; deathDateFuzzyEnd sits beside
	 * deathDate the same way, and both are read with getDate.
	 */
	private Date birthDateFuzzyEnd;
	private Date deathDate;
	private Date deathDateFuzzyEnd;
	private String membercard;
	private Integer maritalStatus;
	private String profession;
	private String email;
	private String link;
	private String phone;
	private Integer nationalityId;
	private Integer religionId;
	private String comment;
	private String book;
	private String page;
	private String modifiedComment;
	/**
	 * Read with getTimestamp, while the birth and death fields are read with getDate.
	 */
	private Timestamp modified_on;
	private String modified_by;

	public DomPerson() {
	}

	public DomPerson(ResultSet rs) throws SQLException {
		// columns(rs) takes every column label from the row's metadata, so each known column that
		// the query returns is read.
		this(rs, columns(rs));
	}

	public DomPerson(ResultSet rs, Set<String> fields) throws SQLException {
		// Labels such as firstname, lastname and birthdate differ from the field names. A query
		// must return these exact labels, or the fields stay null.
		id = getId(rs, fields, "id");
		firstName = getString(rs, fields, "firstname");
		lastName = getString(rs, fields, "lastname");
		maidenName = getString(rs, fields, "maidenname");
		code = getString(rs, fields, "code");
		sex = getInteger(rs, fields, "sex");
		birthPlace = getString(rs, fields, "birthplace");
		birthDate = getDate(rs, fields, "birthdate");
		birthDateFuzzyEnd = getDate(rs, fields, "birthdate_fuzzy_end");
		deathDate = getDate(rs, fields, "deathdate");
		deathDateFuzzyEnd = getDate(rs, fields, "deathdate_fuzzy_end");
		membercard = getString(rs, fields, "membercard");
		maritalStatus = getInteger(rs, fields, "marital_status");
		profession = getString(rs, fields, "profession");
		email = getString(rs, fields, "email");
		link = getString(rs, fields, "link");
		phone = getString(rs, fields, "phone");
		nationalityId = getInteger(rs, fields, "nationality_id");
		religionId = getInteger(rs, fields, "religion_id");
		comment = getString(rs, fields, "comment");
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

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getMaidenName() {
		return maidenName;
	}

	public void setMaidenName(String maidenName) {
		this.maidenName = maidenName;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public Integer getSex() {
		return sex;
	}

	public void setSex(Integer sex) {
		this.sex = sex;
	}

	public String getBirthPlace() {
		return birthPlace;
	}

	public void setBirthPlace(String birthPlace) {
		this.birthPlace = birthPlace;
	}

	public Date getBirthDate() {
		return birthDate;
	}

	public void setBirthDate(Date birthDate) {
		this.birthDate = birthDate;
	}

	public Date getBirthDateFuzzyEnd() {
		return birthDateFuzzyEnd;
	}

	public void setBirthDateFuzzyEnd(Date birthDateFuzzyEnd) {
		this.birthDateFuzzyEnd = birthDateFuzzyEnd;
	}

	public Date getDeathDate() {
		return deathDate;
	}

	public void setDeathDate(Date deathDate) {
		this.deathDate = deathDate;
	}

	public Date getDeathDateFuzzyEnd() {
		return deathDateFuzzyEnd;
	}

	public void setDeathDateFuzzyEnd(Date deathDateFuzzyEnd) {
		this.deathDateFuzzyEnd = deathDateFuzzyEnd;
	}

	public String getMembercard() {
		return membercard;
	}

	public void setMembercard(String membercard) {
		this.membercard = membercard;
	}

	public Integer getMaritalStatus() {
		return maritalStatus;
	}

	public void setMaritalStatus(Integer maritalStatus) {
		this.maritalStatus = maritalStatus;
	}

	public String getProfession() {
		return profession;
	}

	public void setProfession(String profession) {
		this.profession = profession;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public Integer getNationalityId() {
		return nationalityId;
	}

	public void setNationalityId(Integer nationalityId) {
		this.nationalityId = nationalityId;
	}

	public Integer getReligionId() {
		return religionId;
	}

	public void setReligionId(Integer religionId) {
		this.religionId = religionId;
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

	public String getModified_by() {
		return modified_by;
	}

	public void setModified_by(String modified_by) {
		this.modified_by = modified_by;
	}

	/**
	 * Persons are the same when their ids are.
	 */
	@Override
	public boolean equals(Object o) {
		// Only ids are compared, after an instanceof check. A DomPersonWithRelationType therefore
		// equals a plain DomPerson with the same id, and two unsaved persons with id 0 are equal,
		// unlike DomParticipant. A null o fails instanceof and gives false.
		return o instanceof DomPerson && ((DomPerson) o).id == id;
	}

	@Override
	public int hashCode() {
		// Consistent with equals, since equal persons share an id; all unsaved persons hash to 0
		// and land in the same bucket.
		return id;
	}
}
