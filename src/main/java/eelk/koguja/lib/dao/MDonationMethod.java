/*
 * Manages bank account records, handled here as donation methods, in the bank_accounts table
 * through one shared instance. Listing and lookup query the table directly. Create, modify and
 * delete call stored functions and pass the current Session congregation id as the last argument,
 * after the record's own fields.
 */
package eelk.koguja.lib.dao;

import eelk.koguja.lib.Session;
import eelk.koguja.lib.model.DomDonationMethod;
import eelk.koguja.lib.model.ObjectNotFound;
import eelk.koguja.lib.search.DonationMethodExpression;
import eelk.koguja.lib.search.DonationMethodResult;
import eelk.koguja.lib.util.Util;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class MDonationMethod extends Model<DomDonationMethod, DonationMethodExpression, DonationMethodResult> {

	private MDonationMethod() {
	}
	
	private static MDonationMethod theInstance;
	
	public static MDonationMethod instance() {
		if (theInstance == null) {
			theInstance = new MDonationMethod();
		}
		return theInstance;
	}

	/**
	 * Returns accounts not marked deleted that either have no congregation or belong to
	 * congregationId, in whatever order the database returns, since there is no ORDER BY.
	 */
	public static List<DomDonationMethod> listDonationMethods(int congregationId) throws SQLException {
		String sql = "SELECT id, name, congregation_id, bank_id, bank_account_no, comment FROM bank_accounts WHERE (congregation_id is null or congregation_id = ?) AND deleted=false";
		PreparedStatement ps = Session.prepareStatement(sql);
		ps.setObject(1, congregationId, Types.INTEGER);
		
		ResultSet rs = ps.executeQuery();
		
		// The column set repeats the SELECT list and is handed to each DomDonationMethod.
		List<DomDonationMethod> lst = fromResultSet(rs, Util.createStringSet("id", "name", "congregation_id", 
					"bank_id", "bank_account_no", "comment"));
		rs.close();
		ps.close();

		return lst;
	}
	
	/**
	 * Reads from the cursor's current position to the end of rs and leaves closing rs to the
	 * caller.
	 */
	public static List<DomDonationMethod> fromResultSet(ResultSet rs, Set<String> fields) throws SQLException {
		List<DomDonationMethod> result = new ArrayList<DomDonationMethod>();
		
		while (rs.next()) {
			result.add(new DomDonationMethod(rs, fields));
		}
		
		return result;
	}
	
	/**
	 * The six inputs of create_bank_account sit at indexes 2 to 7 after the integer return slot,
	 * and the new id is read from index 1. Session.congregation() must be set, since its id is
	 * passed last.
	 */
	@Override
	public int  create(DomDonationMethod object) throws SQLException {
		String sql = "{?=call create_bank_account(?,?,?,?,?,?)}";
		CallableStatement cs = Session.prepareCall(sql);
		int paramIndex = 1, outIndex = 0;

		cs.registerOutParameter(++outIndex, Types.INTEGER);
		cs.setObject(++paramIndex, object.getCongregationId(), Types.INTEGER);
		cs.setObject(++paramIndex, object.getBankId(), Types.INTEGER);
		cs.setString(++paramIndex, object.getName());
		cs.setString(++paramIndex, object.getBankAccountNo());
		cs.setString(++paramIndex, object.getComment());
		cs.setObject(++paramIndex, Session.congregation().getId(), Types.INTEGER);
		cs.execute();

		int id = cs.getInt(1);
		cs.close();
		return id;
	}

	/**
	 * Unlike listDonationMethods, this reads by id without checking the deleted flag, so an
	 * account marked deleted still loads; a missing id throws ObjectNotFound after the statement
	 * is closed.
	 */
	@Override
	public DomDonationMethod get(int objectID) throws SQLException, ObjectNotFound {
		String sql = "SELECT * FROM bank_accounts WHERE id = ?";
		PreparedStatement ps = Session.prepareStatement(sql);
		ps.setInt(1, objectID);
		
		ResultSet rs = ps.executeQuery();
		DomDonationMethod result = null;
		
		if (rs.next()) 
			result = new DomDonationMethod(rs);
			
		rs.close();
		ps.close();

		if (result == null) throw new ObjectNotFound(objectID);
		return result;
	}
	
	/**
	 * Sends id, congregation, bank, name, account number and comment, then the session
	 * congregation id, as arguments 2 to 8; the integer return value is not read.
	 */
	@Override
	public void modify(DomDonationMethod object) throws SQLException  {
		String sql = "{?=call modify_bank_account(?,?,?,?,?,?,?)}";
		CallableStatement cs = Session.prepareCall(sql);
		int paramIndex = 1, outIndex = 0;

		cs.registerOutParameter(++outIndex, Types.INTEGER);
		cs.setObject(++paramIndex, object.getId(), Types.INTEGER);
		cs.setObject(++paramIndex, object.getCongregationId(), Types.INTEGER);
		cs.setObject(++paramIndex, object.getBankId(), Types.INTEGER);
		cs.setString(++paramIndex, object.getName());
		cs.setString(++paramIndex, object.getBankAccountNo());
		cs.setString(++paramIndex, object.getComment());
		cs.setInt(++paramIndex, Session.congregation().getId());
		cs.execute();
		
		cs.close();
	}
	
	/**
	 * remove_bank_account receives the account id and the session congregation id; nothing is read
	 * back.
	 */
	@Override
	public void delete(int objectID) throws SQLException, ObjectNotFound {
		String sql = "{call remove_bank_account(?, ?)}";
		CallableStatement cs = Session.prepareCall(sql);
		
		cs.setObject(1, objectID, Types.INTEGER);
		cs.setInt(2, Session.congregation().getId());
		cs.execute();
		
		cs.close();
		
	}
	
	@Override
	public List<DonationMethodResult> search(DonationMethodExpression expression) throws SQLException {
		return null;
	}
}
