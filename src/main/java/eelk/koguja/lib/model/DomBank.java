/*
 * Holds one bank row with its name, SWIFT and IBAN codes and full name; DomBankSearch adds search
 * flags and orders banks by id.
 */
package eelk.koguja.lib.model;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Set;

/**
 * A bank.
 */
public class DomBank extends DomObject {

	private int id;
	private String name;
	private String swift;
	private String iban;
	private String fullName;

	public DomBank() {
	}

	public DomBank(ResultSet rs, Set<String> fields) throws SQLException {
		id = getId(rs, fields, "id");
		name = getString(rs, fields, "name");
		swift = getString(rs, fields, "swift");
		iban = getString(rs, fields, "iban");
		// The full name comes from the column fullname, with no underscore, unlike multi-word
		// columns such as congregation_id elsewhere.
		fullName = getString(rs, fields, "fullname");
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

	public String getSwift() {
		return swift;
	}

	public void setSwift(String swift) {
		this.swift = swift;
	}

	public String getIban() {
		return iban;
	}

	public void setIban(String iban) {
		this.iban = iban;
	}

	public String getFullName() {
		return fullName;
	}

	public void setFullName(String fullName) {
		this.fullName = fullName;
	}
}
