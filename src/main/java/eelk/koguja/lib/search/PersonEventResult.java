/*
 * Adds the person's name and birth date to the event columns for one-person events. Its
 * constructor runs the EventResult reads first.
 */
package eelk.koguja.lib.search;

import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * What a row of a baptism, confirmation or funeral search shows.
 */
public abstract class PersonEventResult extends EventResult {

	/**
	 * Gives "id, doc_nr, state, event_date, congregation_name, person_firstname, person_lastname,
	 * person_birthdate". It hides EventResult.FIELDS for every subclass.
	 */
	protected static final String FIELDS = EventResult.FIELDS + ", person_firstname, person_lastname, person_birthdate";

	private final String personFirstName;
	private final String personLastName;
	private final Date personBirthdate;

	protected PersonEventResult(ResultSet rs) throws SQLException {
		super(rs);
		personFirstName = rs.getString("person_firstname");
		personLastName = rs.getString("person_lastname");
		personBirthdate = rs.getDate("person_birthdate");
	}

	public String getPersonFirstName() {
		return personFirstName;
	}

	public String getPersonLastName() {
		return personLastName;
	}

	public Date getPersonBirthdate() {
		return personBirthdate;
	}
}
