/*
 * Reads and writes addresses for the current session. create, modify and delete call stored
 * database functions and pass the selected congregation's id, while reads query the v_address and
 * v_relatives_addresses views. Every statement comes from Session, so a session must be current,
 * and the write methods also need a selected congregation. instance() creates one shared object
 * lazily, and fromResultSet maps rows to DomAddress objects limited to a given column set.
 */
package eelk.koguja.lib.dao;

import eelk.koguja.lib.Session;
import eelk.koguja.lib.model.DomAddress;
import eelk.koguja.lib.model.ObjectNotFound;
import eelk.koguja.lib.search.AddressExpression;
import eelk.koguja.lib.search.AddressResult;
import eelk.koguja.lib.util.Util;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class MAddress extends Model<DomAddress, AddressExpression, AddressResult> {

	private static MAddress theInstance;

	private MAddress() {
	}

	/**
	 * Creates the single instance on the first call and returns the same one afterwards.
	 */
	public static MAddress instance() {
		if (theInstance == null)
			theInstance = new MAddress();
		return theInstance;
	}

	@Override
	public int create(DomAddress address) throws SQLException {
		String sql = "{?=call create_address(?, ?, ?, ?, ?, ?, ?, ?, ?)}";
		CallableStatement cs = Session.prepareCall(sql);
		// Position 1 holds the function's return value, so inputs start at 2: the nine inputs fill
		// positions 2 to 10, which matches the ten placeholders.
		int in = 1;
		int out = 0;
		cs.registerOutParameter(++out, Types.INTEGER);
		cs.setString(++in, address.getCountry());
		cs.setString(++in, address.getCounty());
		cs.setString(++in, address.getCity());
		cs.setString(++in, address.getStreet());
		cs.setString(++in, address.getHouse());
		cs.setString(++in, address.getPostcode());
		cs.setString(++in, address.getPhone());
		cs.setString(++in, address.getComment());
		// A congregation must be selected; otherwise congregation() returns null and this line
		// throws.
		cs.setInt(++in,  Session.congregation().getId());
		cs.execute();
		// A NULL result from create_address is stored as id -1, and that id is both set on the
		// address and returned.
		address.setId(cs.getObject(1) == null ? -1 : cs.getInt(1));
		cs.close();
		return address.getId();
	}

	@Override
	public DomAddress get(int id) throws SQLException, ObjectNotFound {
		String sql = "SELECT * FROM v_address WHERE id = ?";
		PreparedStatement ps = Session.prepareStatement(sql);
		ps.setInt(1, id);
		ResultSet rs = ps.executeQuery();
		DomAddress result = null;
		// Only the first row is used; with no row, the statements are closed and ObjectNotFound is
		// thrown.
		if (rs.next()) {
			result = new DomAddress(rs);
		}
		rs.close();
		ps.close();
		if (result == null) {
			throw new ObjectNotFound(id);
		}
		return result;
	}

	@Override
	public void modify(DomAddress address) throws SQLException {
		String sql = "{?=call modify_address(?, ?, ?, ?, ?, ?, ?, ?, ?, ?)}";
		CallableStatement cs = Session.prepareCall(sql);
		// Numbered like create, with the address id added first, so ten inputs fill positions 2 to
		// 11; the integer result is registered but never read.
		int in = 1;
		int out = 0;
		cs.registerOutParameter(++out, Types.INTEGER);
		cs.setInt(++in, address.getId());
		cs.setString(++in, address.getCountry());
		cs.setString(++in, address.getCounty());
		cs.setString(++in, address.getCity());
		cs.setString(++in, address.getStreet());
		cs.setString(++in, address.getHouse());
		cs.setString(++in, address.getPostcode());
		cs.setString(++in, address.getPhone());
		cs.setString(++in, address.getComment());
		cs.setInt(++in,  Session.congregation().getId());
		cs.execute();	
		cs.close();
	}

	@Override
	public void delete(int id) throws SQLException, ObjectNotFound {
		String sql = "{call delete_address(?, ?)}";
		CallableStatement cs = Session.prepareCall(sql);
		// delete_address has no return value, so inputs start at position 1: the id, then the
		// congregation id.
		int in = 0;
		cs.setInt(++in, id);
		cs.setInt(++in,  Session.congregation().getId());
		cs.execute();	
		cs.close();
	}

	@Override
	public List<AddressResult> search(AddressExpression expression)
			throws SQLException {
		return null;
	}

	public List<DomAddress> listRelativesAddresses(int personId) throws SQLException {
		String sql = "SELECT * FROM v_relatives_addresses WHERE person_id = ?";
		PreparedStatement ps = Session.prepareStatement(sql);
		ps.setInt(1, personId);
		ResultSet rs = ps.executeQuery();
		// The field set limits which columns DomAddress reads from each row of the view.
		List<DomAddress> result = fromResultSet(rs, Util.createStringSet("id",
				 "country", "county", 
				 "city", "street", "house",
				 "postcode", "phone", 
				 "comment"));
		rs.close();
		ps.close();
		return result;
	}
	
	public List<DomAddress> fromResultSet(ResultSet rs, Set<String> fields)
			throws SQLException {
		List<DomAddress> result = new ArrayList<DomAddress>();
		// Consumes rows from the cursor's current position to the end and leaves closing the
		// result set to the caller.
		while (rs.next()) {
			result.add(new DomAddress(rs, fields));
		}
		return result;
	}
	
	@Deprecated
	public int getAddressUsedCount(int id) throws SQLException {
		String sql = "{?=call get_address_used_count(?)}";
		CallableStatement cs = Session.prepareCall(sql);
		int out = 0;
		int in = 1;
		cs.registerOutParameter(++out, Types.INTEGER);
		cs.setInt(++in, id);
		cs.execute();	
		// A NULL count from the function is returned as 0.
		int result = cs.getObject(1) == null ? 0 : cs.getInt(1);
		cs.close();
		return result;
	}
	
}
