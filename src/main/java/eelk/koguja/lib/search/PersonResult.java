/*
 * Turns the rows of a person query into read-only PersonResult objects. The query selects the
 * columns getFields lists, and fromResultSet wraps each row in turn.
 */
package eelk.koguja.lib.search;

import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * A row of a person search.
 */
public class PersonResult {

	private final int id;
	private final String firstName;
	private final String lastName;
	private final Date birthDate;
	private final String code;

	/**
	 * Private, so rows come only through fromResultSet. A NULL id reads as 0; NULL texts and dates
	 * stay null.
	 */
	private PersonResult(ResultSet rs) throws SQLException {
		id = rs.getInt("id");
		firstName = rs.getString("firstname");
		lastName = rs.getString("lastname");
		birthDate = rs.getDate("birthdate");
		code = rs.getString("code");
	}

	public static String getFields() {
		return "id, firstname, lastname, birthdate, code";
	}

	/**
	 * Consumes the rest of the cursor, gives an empty list when there are no rows, and leaves the
	 * result set open.
	 */
	public static List<PersonResult> fromResultSet(ResultSet rs) throws SQLException {
		List<PersonResult> result = new ArrayList<PersonResult>();
		while (rs.next()) {
			result.add(new PersonResult(rs));
		}
		return result;
	}

	public int getId() {
		return id;
	}

	public String getFirstName() {
		return firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public Date getBirthDate() {
		return birthDate;
	}

	public String getCode() {
		return code;
	}
}
