/*
 * Holds one donation method row: a name, the congregation it belongs to, a bank id, an account
 * number and a comment, read from a result set or set directly.
 */
package eelk.koguja.lib.model;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Set;

/**
 * A bank account donations are paid to; one of no congregation is shared by all.
 */
public class DomDonationMethod extends DomObject {

	private int id;
	private String name;
	/**
	 * Integer so it can hold null, the case the class comment describes as shared.
	 */
	private Integer congregationId;
	private Integer bankId;
	private String bankAccountNo;
	private String comment;

	public DomDonationMethod() {
	}

	/**
	 * Computes the column set with columns and delegates, so both constructors read the same six
	 * columns.
	 */
	public DomDonationMethod(ResultSet rs) throws SQLException {
		this(rs, columns(rs));
	}

	public DomDonationMethod(ResultSet rs, Set<String> fields) throws SQLException {
		id = getId(rs, fields, "id");
		name = getString(rs, fields, "name");
		congregationId = getInteger(rs, fields, "congregation_id");
		bankId = getInteger(rs, fields, "bank_id");
		// The account number is kept as a String, so leading zeros and letters are preserved.
		bankAccountNo = getString(rs, fields, "bank_account_no");
		comment = getString(rs, fields, "comment");
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Integer getCongregationId() {
		return congregationId;
	}

	public void setCongregationId(Integer congregationId) {
		this.congregationId = congregationId;
	}

	public Integer getBankId() {
		return bankId;
	}

	public void setBankId(Integer bankId) {
		this.bankId = bankId;
	}

	public String getBankAccountNo() {
		return bankAccountNo;
	}

	public void setBankAccountNo(String bankAccountNo) {
		this.bankAccountNo = bankAccountNo;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}
}
