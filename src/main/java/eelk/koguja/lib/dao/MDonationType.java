/*
 * Manages donation types, each with a name and an is_mbs_donation flag, through one shared
 * instance. Reads go through the v_donation_types view and share fromResultSet with the
 * three-column set id, name, is_mbs_donation. Writes call stored functions with parameters bound
 * from index 2, after the integer return slot at index 1.
 */
package eelk.koguja.lib.dao;

import eelk.koguja.lib.Session;
import eelk.koguja.lib.model.DomDonationType;
import eelk.koguja.lib.model.ObjectNotFound;
import eelk.koguja.lib.search.DonationTypeExpression;
import eelk.koguja.lib.search.DonationTypeResult;
import eelk.koguja.lib.util.Util;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class MDonationType extends Model<DomDonationType, DonationTypeExpression, DonationTypeResult> {

	private MDonationType() {
	}
	
	private static MDonationType theInstance;
	
	public static MDonationType instance() {
		if (theInstance == null) {
			theInstance = new MDonationType();
		}
		return theInstance;
	}
	
	/**
	 * With orderByMbs true, types whose is_mbs_donation is true come before the false ones and
	 * each group is sorted by name; otherwise the list is sorted by name alone.
	 */
	public static List<DomDonationType> listDonationTypes(boolean orderByMbs) throws SQLException {
		String sql;
		if (orderByMbs) {
			sql = "SELECT id, name, is_mbs_donation FROM v_donation_types ORDER BY is_mbs_donation DESC, name ASC";
		} else {
			sql = "SELECT id, name, is_mbs_donation FROM v_donation_types ORDER BY name ASC";
		}
		PreparedStatement ps = Session.prepareStatement(sql);
		ResultSet rs = ps.executeQuery();
		
		List<DomDonationType> lst = fromResultSet(rs, Util.createStringSet("id", "name", "is_mbs_donation"));
		rs.close();
		ps.close();

		return lst;
	}

	/**
	 * Consumes rs from its current position to the end; the caller closes it.
	 */
	public static List<DomDonationType> fromResultSet(ResultSet rs, Set<String> fields) throws SQLException {
		List<DomDonationType> result = new ArrayList<DomDonationType>();
		
		while (rs.next()) {
			result.add(new DomDonationType(rs, fields));
		}
		
		return result;
	}
	
	/**
	 * Returns the id that create_donation_type puts in the output slot at index 1.
	 */
	@Override
	public int  create(DomDonationType object) throws SQLException {
		String sql = "{?=call create_donation_type(?,?)}";
		CallableStatement cs = Session.prepareCall(sql);
		int paramIndex = 1, outIndex = 0;

		cs.registerOutParameter(++outIndex, Types.INTEGER);
		cs.setString(++paramIndex, object.getName());
		cs.setBoolean(++paramIndex, object.getIsMbsDonation());
		cs.execute();

		int id = cs.getInt(1);
		cs.close();
		return id;
	}

	/**
	 * Reuses fromResultSet, so an id with no row gives an empty list and then ObjectNotFound; when
	 * rows exist, only the first is returned.
	 */
	@Override
	public DomDonationType get(int objectID) throws SQLException, ObjectNotFound {
		String sql = "SELECT id, name, is_mbs_donation FROM v_donation_types WHERE id = ?";
		PreparedStatement ps = Session.prepareStatement(sql);
		ps.setObject(1, objectID, Types.INTEGER);
		ResultSet rs = ps.executeQuery();
		
		List<DomDonationType> lst = fromResultSet(rs, Util.createStringSet("id", "name", "is_mbs_donation"));
		rs.close();
		ps.close();

		if (lst.isEmpty()) throw new ObjectNotFound(objectID);
		return lst.get(0);
	}
	
	/**
	 * Passes id, name and flag as arguments 2 to 4; the integer return value is registered but not
	 * read.
	 */
	@Override
	public void modify(DomDonationType object) throws SQLException  {
		String sql = "{?=call modify_donation_type(?,?,?)}";
		CallableStatement cs = Session.prepareCall(sql);
		int paramIndex = 1, outIndex = 0;

		cs.registerOutParameter(++outIndex, Types.INTEGER);
		cs.setObject(++paramIndex, object.getId(), Types.INTEGER);
		cs.setString(++paramIndex, object.getName());
		cs.setBoolean(++paramIndex, object.getIsMbsDonation());
		cs.execute();
		
		cs.close();
	}
	
	/**
	 * delete_donation_type is called in the return-value form, so the output slot must be
	 * registered even though its value is not read.
	 */
	@Override
	public void delete(int objectID) throws SQLException, ObjectNotFound {
		String sql = "{?=call delete_donation_type(?)}";
		CallableStatement cs = Session.prepareCall(sql);
		int paramIndex = 1, outIndex = 0;
		cs.registerOutParameter(++outIndex, Types.INTEGER);
		cs.setObject(++paramIndex, objectID, Types.INTEGER);
		cs.execute();
		
		cs.close();
		
	}
	
	@Override
	public List<DonationTypeResult> search(DonationTypeExpression expression) throws SQLException {
		return null;
	}
}
