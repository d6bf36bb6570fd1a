/*
 * Holds one address row, either read from a result set or filled in by setters. A result set can
 * be read with an explicit set of column names or with the set that columns computes from it. Both
 * constructors end in the same field-by-field read.
 */
package eelk.koguja.lib.model;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Objects;
import java.util.Set;

/**
 * An address.
 */
public class DomAddress extends DomObject {

	/**
	 * An id of 0, the default for a new object, marks an address not yet stored;
	 * MPersonAddress.create stores such an address before linking it.
	 */
	private int id;
	private String country;
	private String county;
	private String city;
	private String street;
	private String house;
	private String postcode;
	private String phone;
	private String comment;

	public DomAddress() {
	}

	public DomAddress(ResultSet rs) throws SQLException {
		this(rs, columns(rs));
	}

	public DomAddress(ResultSet rs, Set<String> fields) throws SQLException {
		id = getId(rs, fields, "id");
		country = getString(rs, fields, "country");
		county = getString(rs, fields, "county");
		city = getString(rs, fields, "city");
		street = getString(rs, fields, "street");
		house = getString(rs, fields, "house");
		postcode = getString(rs, fields, "postcode");
		phone = getString(rs, fields, "phone");
		comment = getString(rs, fields, "comment");
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public String getCounty() {
		return county;
	}

	public void setCounty(String county) {
		this.county = county;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getStreet() {
		return street;
	}

	public void setStreet(String street) {
		this.street = street;
	}

	public String getHouse() {
		return house;
	}

	public void setHouse(String house) {
		this.house = house;
	}

	public String getPostcode() {
		return postcode;
	}

	public void setPostcode(String postcode) {
		this.postcode = postcode;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	/**
	 * Same id and same content.
	 */
	@Override
	public boolean equals(Object o) {
		// The instanceof check also returns false for null.
		if (!(o instanceof DomAddress)) {
			return false;
		}
		DomAddress a = (DomAddress) o;
		return id == a.id && Objects.equals(country, a.country) && Objects.equals(county, a.county)
				&& Objects.equals(city, a.city) && Objects.equals(street, a.street) && Objects.equals(house, a.house)
				&& Objects.equals(postcode, a.postcode) && Objects.equals(phone, a.phone)
				&& Objects.equals(comment, a.comment);
	}

	@Override
	public int hashCode() {
		// Only id, city, street and house are hashed; since equals requires all of these to match,
		// equal addresses still get equal hashes. For example, two addresses that differ only in
		// phone hash alike but are not equal.
		return Objects.hash(id, city, street, house);
	}
}
