package eelk.koguja.lib.dao;

import eelk.koguja.lib.Session;
import eelk.koguja.lib.model.DomPersonAddress;

import java.sql.CallableStatement;
import java.sql.SQLException;
import java.sql.Types;

/**
 * Links persons to addresses for a period; create and modify record the session's congregation.
 */
public class MPersonAddress {

	private static MPersonAddress theInstance;

	private MPersonAddress() {
	}

	public static MPersonAddress instance() {
		if (theInstance == null) {
			theInstance = new MPersonAddress();
		}
		return theInstance;
	}

	/**
	 * An address not stored yet (id 0) is created first. The link's id is set on the object.
	 */
	public int create(DomPersonAddress object) throws SQLException {
		// The address must be stored before the link, because its id is bound as parameter 3.
		if (object.getAddress().getId() == 0) {
			MAddress.instance().create(object.getAddress());
		}
		CallableStatement cs = Session.prepareCall("{?=call create_person_address(?, ?, ?, ?, ?)}");
		// Positions: 1 is the out id, then person 2, address 3, from 4, to 5 and congregation 6.
		int in = 1, out = 0;
		cs.registerOutParameter(++out, Types.INTEGER);
		cs.setObject(++in, object.getPersonId(), Types.INTEGER);
		cs.setInt(++in, object.getAddress().getId());
		cs.setDate(++in, object.getValidFrom());
		cs.setDate(++in, object.getValidTo());
		cs.setInt(++in, Session.congregation().getId());
		cs.execute();
		object.setId(cs.getInt(1));
		cs.close();
		return object.getId();
	}

	/**
	 * Saves the validity period.
	 */
	public void modify(DomPersonAddress object) throws SQLException {
		// The person and address are not passed; only the period and the congregation are sent.
		CallableStatement cs = Session.prepareCall("{call modify_person_address(?, ?, ?, ?)}");
		cs.setInt(1, object.getId());
		cs.setDate(2, object.getValidFrom());
		cs.setDate(3, object.getValidTo());
		cs.setInt(4, Session.congregation().getId());
		cs.execute();
		cs.close();
	}

	public void delete(int id) throws SQLException {
		CallableStatement cs = Session.prepareCall("{call delete_person_address(?)}");
		cs.setInt(1, id);
		cs.execute();
		cs.close();
	}
}
