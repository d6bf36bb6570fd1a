/*
 * Manages attribute records: lists and single reads come from the v_attributes view, while create,
 * modify and delete call stored functions prepared through Session. Besides plain DomAttribute
 * lists, it builds DomAttributeSearch objects whose two search flags start as false and keeps them
 * in an id-keyed cache. populateCashedSearchAttributes must run before getCashed or
 * getCashedSearchAttributes, because the map is null until then. instance() creates one shared
 * object lazily.
 */
package eelk.koguja.lib.dao;

import eelk.koguja.lib.Session;
import eelk.koguja.lib.model.DomAttribute;
import eelk.koguja.lib.model.DomAttributeSearch;
import eelk.koguja.lib.model.ObjectNotFound;
import eelk.koguja.lib.search.AttributeExpression;
import eelk.koguja.lib.search.AttributeResult;
import eelk.koguja.lib.util.Util;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class MAttribute extends Model<DomAttribute, AttributeExpression, AttributeResult> {

	private static MAttribute theInstance;
	
	/**
	 * Id-keyed cache of search attributes. It stays null until populateCashedSearchAttributes
	 * runs, and a refill overwrites entries by id without removing ids that are no longer listed.
	 */
	private HashMap<Integer, DomAttributeSearch> cashedSearchAttributes;
	
	private MAttribute() {
	}

	public static MAttribute instance() {
		if (theInstance == null)
			theInstance = new MAttribute();
		return theInstance;
	}
	
	/**
	 * Sorted by rank, then name; the finally block closes the statement and result set even if the
	 * query or the mapping fails.
	 */
	public static List<DomAttribute> listAttributes() throws SQLException {
		String sql = "SELECT   id, rank, name"
				+ " FROM v_attributes ORDER BY rank ASC, name ASC";
		ResultSet rs = null;
		List<DomAttribute> lst = null;
		PreparedStatement ps = Session.prepareStatement(sql);
		try {
			rs = ps.executeQuery();
			lst = fromResultSet(rs,
					Util.createStringSet("id",
							"rank",
							"name"));
		} finally {
			if (rs != null) {
				rs.close();
			}
			ps.close();
		}
		return lst;
	}
	
	// Each attribute comes with the search flags unset
	public static List<DomAttributeSearch> listAttributesForSearch() throws SQLException {
		// The two flags are constant false columns, so DomAttributeSearch reads them like any
		// other field.
		String sql = "SELECT   id, rank, name, false as used_in_search, false as is_yes"
				+ " FROM v_attributes ORDER BY rank ASC, name ASC";
		List<DomAttributeSearch> lst = new ArrayList<>();
		try(PreparedStatement ps = Session.prepareStatement(sql);
			ResultSet rs = ps.executeQuery();) {
			while(rs.next()) {
				lst.add(new DomAttributeSearch(rs,
					Util.createStringSet("id",
							"rank",
							"name",
							"used_in_search",
							"is_yes")));}		
			}
		return lst;
	}

	public static List<DomAttribute> fromResultSet(ResultSet rs, Set<String> fields)
			throws SQLException {
		List<DomAttribute> result = new ArrayList<DomAttribute>();
		while (rs.next()) {
			result.add(new DomAttribute(rs, fields));
		}
		return result;
	}
	
	@Override
	public int create(DomAttribute att) throws SQLException {
		String sql = "{?=call create_attribute(?, ?)}";
		CallableStatement cs = Session.prepareCall(sql);
		int in = 1;
		int out = 0;
		cs.registerOutParameter(++out, Types.INTEGER);
		// Inputs start at position 2 because position 1 holds the returned id; setObject with an
		// explicit type lets a null value go out as SQL NULL.
		cs.setObject(++in, att.getRank(), Types.INTEGER);
		cs.setString(++in, att.getName());
		cs.execute();
		
		// getInt gives 0 when the function returns NULL.
		int result = cs.getInt(1);
		cs.close();
		return result;
	}

	@Override
	public DomAttribute get(int id) throws SQLException, ObjectNotFound {
		String sql = "SELECT   id, rank, name FROM v_attributes WHERE id = ?";
		List<DomAttribute> lst;
		try(PreparedStatement ps = Session.prepareStatement(sql)) {
			ps.setInt(1, id);
			try(ResultSet rs = ps.executeQuery()) {
				lst = fromResultSet(rs, Util.createStringSet("id", "rank", "name"));
			}
		}
		// An empty list means no attribute has this id; otherwise the first row is returned.
		if (lst.isEmpty())
			throw new ObjectNotFound(id);
		return lst.get(0);
	}

	@Override
	public void modify(DomAttribute att) throws SQLException {
		String sql = "{?=call modify_attribute(?, ?, ?)}";
		CallableStatement cs = Session.prepareCall(sql);
		int in = 1;
		int out = 0;
		cs.registerOutParameter(++out, Types.INTEGER);
		// Inputs are id, rank and name at positions 2 to 4; the registered integer result is not
		// read.
		cs.setObject(++in, att.getId(), Types.INTEGER);
		cs.setObject(++in, att.getRank(), Types.INTEGER);
		cs.setString(++in, att.getName());
		cs.execute();
		cs.close();
	
	}

	@Override
	public void delete(int id) throws SQLException, ObjectNotFound {
		String sql = "{?=call delete_attribute(?)}";
		CallableStatement cs = Session.prepareCall(sql);
		int in = 1;
		int out = 0;
		// The function's integer result is registered at position 1 but not read; only the id is
		// passed, at position 2.
		cs.registerOutParameter(++out, Types.INTEGER);
		cs.setObject(++in, id, Types.INTEGER);
		cs.execute();
		cs.close();
	}
	
	public DomAttributeSearch getCashed(int id) {
		// Returns the cached object itself, so changes to it show in later lookups; an unknown id
		// gives null.
		return cashedSearchAttributes.get(id);
	}
	
	public void populateCashedSearchAttributes() throws SQLException {
		if (cashedSearchAttributes == null)
			cashedSearchAttributes = new HashMap<Integer, DomAttributeSearch>();
		
		// Each listed attribute is stored under its id, so a later entry with the same id replaces
		// an earlier one.
		for (DomAttributeSearch attr : MAttribute.listAttributesForSearch()) { 
			cashedSearchAttributes.put(attr.getId(), attr);
		}
	}

	@Override
	public List<AttributeResult> search(AttributeExpression expression)
			throws SQLException {
		return null;
	}
	
	public List<DomAttributeSearch> getCashedSearchAttributes() { 
		List<DomAttributeSearch> resultList = new ArrayList<>();
		// Passes each cached entry through clone() into a new list, then sorts that list by
		// DomAttributeSearch's natural ordering; the map's key order is not used.
		for (Integer key : cashedSearchAttributes.keySet()) {
			resultList.add(cashedSearchAttributes.get(key).clone());
		}
		Collections.sort(resultList);
		return resultList;
	}
}
