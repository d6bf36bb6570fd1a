/*
 * Manages bank records kept in the banks table. Every read, whether a list or a single bank, skips
 * rows flagged deleted, and delete calls the remove_bank function. create and modify call stored
 * functions prepared through Session, while reads query the table directly, ordered by id. It also
 * builds DomBankSearch objects with search flags preset to false and keeps them in an id-keyed
 * cache. populateCashedSearchAttributes must fill that cache before getCashed or
 * getCashedSearchAttributes are used.
 */
package eelk.koguja.lib.dao;

import eelk.koguja.lib.Session;
import eelk.koguja.lib.model.DomBank;
import eelk.koguja.lib.model.DomBankSearch;
import eelk.koguja.lib.model.ObjectNotFound;
import eelk.koguja.lib.search.BankExpression;
import eelk.koguja.lib.search.BankResult;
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

public class MBank extends Model<DomBank, BankExpression, BankResult> {

	private static MBank theInstance;
	
	/**
	 * Id-keyed cache of banks for search. It stays null until populateCashedSearchAttributes runs,
	 * and a refill replaces entries by id without dropping ids that are no longer returned.
	 */
	private HashMap<Integer, DomBankSearch> cashedSearchAttributes;
	
	private MBank() {
	}

	public static MBank instance() {
		if (theInstance == null)
			theInstance = new MBank();
		return theInstance;
	}
	
	/**
	 * Lists only banks not flagged deleted, ordered by id; the finally block closes the statement
	 * and result set even when the query or the mapping fails.
	 */
	public static List<DomBank> listBanks() throws SQLException {
		String sql = "SELECT   id, name, swift, iban, fullname"
				+ " FROM banks WHERE deleted=false ORDER BY id ASC";
		ResultSet rs = null;
		List<DomBank> lst = null;
		PreparedStatement ps = Session.prepareStatement(sql);
		try {
			rs = ps.executeQuery();
			lst = fromResultSet(rs,
					Util.createStringSet("id",
									"name",
									"swift",
									"iban",
									"fullname"));
		} finally {
			if (rs != null) {
				rs.close();
			}
			ps.close();
		}
		return lst;
	}
		
	// Each bank comes with the search flags unset
	public static List<DomBankSearch> listBanksForSearch() throws SQLException {
		// Same rows and order as listBanks, plus two constant false columns so DomBankSearch reads
		// its search flags like ordinary fields.
		String sql = "SELECT   id, name, swift, iban, fullname, false as used_in_search, false as is_yes"
				+ " FROM banks WHERE deleted=false ORDER BY id ASC";
		List<DomBankSearch> lst = new ArrayList<>();
		try(PreparedStatement ps = Session.prepareStatement(sql);
			ResultSet rs = ps.executeQuery();) {
			while(rs.next()) {
				lst.add(new DomBankSearch(rs,
					Util.createStringSet("id",
									"name",
									"swift",
									"iban",
									"fullname",
									"used_in_search",
									"is_yes")));}		
			}
		return lst;
	}

	public static List<DomBank> fromResultSet(ResultSet rs, Set<String> fields)
			throws SQLException {
		List<DomBank> result = new ArrayList<DomBank>();
		while (rs.next()) {
			result.add(new DomBank(rs, fields));
		}
		return result;
	}
	
	@Override
	public int create(DomBank bank) throws SQLException {
		String sql = "{?=call create_bank(?, ?, ?, ?)}";
		CallableStatement cs = Session.prepareCall(sql);
		// Position 1 holds the returned id, so name, swift, iban and full name fill positions 2 to
		// 5.
		int in = 1;
		int out = 0;
		cs.registerOutParameter(++out, Types.INTEGER);
		cs.setString(++in, bank.getName());
		cs.setString(++in, bank.getSwift());
		cs.setString(++in, bank.getIban());
		cs.setString(++in, bank.getFullName());
		cs.execute();
		
		// getInt gives 0 when create_bank returns NULL.
		int result = cs.getInt(1);
		cs.close();
		return result;
	}

	@Override
	public DomBank get(int id) throws SQLException, ObjectNotFound {
		// A bank flagged deleted is treated like a missing id and leads to ObjectNotFound below.
		String sql = "SELECT   id, name, swift, iban, fullname FROM banks WHERE deleted=false AND id = ?";
		List<DomBank> lst;
		try(PreparedStatement ps = Session.prepareStatement(sql)) {
			ps.setInt(1, id);
			try(ResultSet rs = ps.executeQuery()) {
				lst = fromResultSet(rs, Util.createStringSet("id", "name", "swift", "iban", "fullname"));
			}
		}
		if (lst.isEmpty())
			throw new ObjectNotFound(id);
		return lst.get(0);
	}

	@Override
	public void modify(DomBank bank) throws SQLException {
		String sql = "{?=call modify_bank(?, ?, ?, ?, ?)}";
		CallableStatement cs = Session.prepareCall(sql);
		int in = 1;
		int out = 0;
		cs.registerOutParameter(++out, Types.INTEGER);
		// Inputs are the id followed by the four text fields at positions 2 to 6; the integer
		// result is not read.
		cs.setObject(++in, bank.getId(), Types.INTEGER);
		cs.setString(++in, bank.getName());
		cs.setString(++in, bank.getSwift());
		cs.setString(++in, bank.getIban());
		cs.setString(++in, bank.getFullName());
		cs.execute();
		cs.close();
	
	}

	@Override
	public void delete(int id) throws SQLException, ObjectNotFound {
		String sql = "{?=call remove_bank(?)}";
		CallableStatement cs = Session.prepareCall(sql);
		int in = 1;
		int out = 0;
		// remove_bank returns a boolean, registered here but not read, so the method reports
		// nothing about it to the caller.
		cs.registerOutParameter(++out, Types.BOOLEAN);
		cs.setObject(++in, id, Types.INTEGER);
		cs.execute();
		cs.close();
	}
	
	public DomBankSearch getCashed(int id) {
		// Returns the cached object itself rather than a copy; an unknown id gives null.
		return cashedSearchAttributes.get(id);
	}
	
	public void populateCashedSearchAttributes() throws SQLException {
		if (cashedSearchAttributes == null)
			cashedSearchAttributes = new HashMap<Integer, DomBankSearch>();
		
		// Each listed bank is stored under its id, replacing any earlier entry with that id.
		for (DomBankSearch attr : MBank.listBanksForSearch()) { 
			cashedSearchAttributes.put(attr.getId(), attr);
		}
	}

	@Override
	public List<BankResult> search(BankExpression expression)
			throws SQLException {
		return null;
	}
	
	public List<DomBankSearch> getCashedSearchAttributes() { 
		List<DomBankSearch> resultList = new ArrayList<>();
		// Passes each cached entry through clone() into a fresh list, then sorts that list by
		// DomBankSearch's natural ordering rather than by map key order.
		for (Integer key : cashedSearchAttributes.keySet()) {
			resultList.add(cashedSearchAttributes.get(key).clone());
		}
		Collections.sort(resultList);
		return resultList;
	}
}
