package eelk.koguja.lib.dao;

import eelk.koguja.lib.Session;
import eelk.koguja.lib.model.DomParticipant;

import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Writes the participants of the church events; each event's data-access class gives the SQL of
 * its own functions.
 */
public class MParticipant {

	private static MParticipant theInstance;

	private MParticipant() {
	}

	public static MParticipant instance() {
		if (theInstance == null) {
			theInstance = new MParticipant();
		}
		return theInstance;
	}

	/**
	 * Reads every remaining row; a result with no rows gives an empty list. The result set is left
	 * open for the caller.
	 */
	public static List<DomParticipant> fromResultSet(ResultSet rs, Set<String> fields) throws SQLException {
		List<DomParticipant> result = new ArrayList<DomParticipant>();
		while (rs.next()) {
			result.add(new DomParticipant(rs, fields));
		}
		return result;
	}

	/**
	 * Binds the event, person, role and the session's congregation; the returned id is set on the
	 * participant.
	 */
	public int createParticipant(int eventId, DomParticipant part, String sql) throws SQLException {
		CallableStatement cs = Session.prepareCall(sql);
		// Parameter 1 is the out value, so inputs start at 2. Here in starts at 1 and is
		// pre-incremented, giving positions 2 to 5.
		int in = 1, out = 0;
		cs.registerOutParameter(++out, Types.INTEGER);
		cs.setInt(++in, eventId);
		// Binding with Types.INTEGER lets a null person or role id go to SQL as NULL.
		cs.setObject(++in, part.getPersonId(), Types.INTEGER);
		cs.setObject(++in, part.getRoleId(), Types.INTEGER);
		cs.setInt(++in, Session.congregation().getId());
		cs.execute();
		part.setId(cs.getInt(1));
		cs.close();
		return part.getId();
	}

	/**
	 * Binds the participant's id, the event, person, role and the session's congregation.
	 */
	public void modifyParticipant(int eventId, DomParticipant part, String sql) throws SQLException {
		CallableStatement cs = Session.prepareCall(sql);
		// There is no out parameter, so binding starts at 1. The sql must take id, event, person,
		// role and congregation in this order.
		int in = 0;
		cs.setInt(++in, part.getId());
		cs.setInt(++in, eventId);
		cs.setObject(++in, part.getPersonId(), Types.INTEGER);
		cs.setObject(++in, part.getRoleId(), Types.INTEGER);
		cs.setInt(++in, Session.congregation().getId());
		cs.execute();
		cs.close();
	}

	/**
	 * Binds the participant's id and the event.
	 */
	public void deleteParticipant(DomParticipant part, String sql, int eventId) throws SQLException {
		CallableStatement cs = Session.prepareCall(sql);
		// The participant id binds before the event id, unlike the order of the method's
		// arguments.
		cs.setInt(1, part.getId());
		cs.setInt(2, eventId);
		cs.execute();
		cs.close();
	}
}
