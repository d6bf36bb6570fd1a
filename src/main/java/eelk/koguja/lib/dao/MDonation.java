/*
 * Reads and writes donation records through one shared instance of the Model contract and a set of
 * static helpers, all running SQL on the current Session. Reads go through database views
 * (v_donations_and_types, v_my_donations, v_inf4_donations, v_my_donations_history) and the
 * f_search_donation functions. Create, modify, delete and the next document number come from
 * stored functions called with positional parameters. Each query method prepares its statement
 * from Session, binds parameters in the order the SQL expects, maps rows into model objects and
 * closes its result set and statement after reading. listMyDonationsSumByYear builds on
 * listMyDonations, and isDirty builds on get.
 */
package eelk.koguja.lib.dao;

import eelk.koguja.lib.Session;
import eelk.koguja.lib.model.DomDonation;
import eelk.koguja.lib.model.DomDonationHistory;
import eelk.koguja.lib.model.DomDonationWithTypeName;
import eelk.koguja.lib.model.DomDonationsSum;
import eelk.koguja.lib.model.ObjectNotFound;
import eelk.koguja.lib.search.DonationExpression;
import eelk.koguja.lib.search.DonationHistoryResult;
import eelk.koguja.lib.search.DonationResult;
import eelk.koguja.lib.util.Util;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Set;

public class MDonation extends Model<DomDonation, DonationExpression, DonationResult> {

	private MDonation() {
	}
	
	/**
	 * Created by instance() on its first call and returned on every later call; the private
	 * constructor leaves instance() as the only way to get one.
	 */
	private static MDonation theInstance;
	
	public static MDonation instance() {
		if (theInstance == null) {
			theInstance = new MDonation();
		}
		return theInstance;
	}

	/**
	 * Lists donations with their type names, newest donation date first; a null personId drops the
	 * WHERE clause and returns rows for all persons in the view. The parameter is bound only when
	 * its placeholder was added, so the two null checks must stay in step.
	 */
	public static List<DomDonationWithTypeName> listMyDonations(Integer personId) throws SQLException {
		List<DomDonationWithTypeName> lst = new ArrayList<DomDonationWithTypeName>();
		String sql = "SELECT * FROM v_donations_and_types";
		if (personId != null)
			sql += " WHERE person_id = ?";
		sql += " ORDER BY donation_date DESC";
		PreparedStatement ps = Session.prepareStatement(sql);
		if (personId != null)
			ps.setObject(1, personId,Types.INTEGER);
		
		ResultSet rs = ps.executeQuery();

		while (rs.next()) {
			lst.add(new DomDonationWithTypeName(rs));
		}
		rs.close();
		ps.close();

		return lst;
	}
	
	/**
	 * Builds a year-grouped list from listMyDonations: every donation gets its own DomDonationsSum
	 * entry, and for a year whose sumYear reports isSum() an extra total entry is placed in front
	 * of that year's entries. Grouping relies on the newest-first order of listMyDonations, which
	 * keeps one year's rows adjacent. For example, with dates in 2021, 2021 and 2020, the second
	 * 2021 row is added into sumYear, and when the 2020 row arrives the list holds two entries, so
	 * a 2021 total with getSumOf() of 2 goes in at index 0.
	 */
	public static List<DomDonationsSum> listMyDonationsSumByYear(Integer personId) throws SQLException {
		List<DomDonationWithTypeName> lst = listMyDonations(personId);
		List<DomDonationsSum> sumList = new ArrayList<DomDonationsSum>();
		// Kui on rohkem kui yks doonorluse kirje, siis peab see saama mitu korda liitmist
		DomDonationsSum sumYear = null;
		for (DomDonationWithTypeName dd : lst) {
			// Calendar.getInstance() uses the JVM default time zone, so that zone decides the year
			// of a date close to a year boundary.
			Calendar cal = Calendar.getInstance();
			cal.setTime(dd.getDonationDate());
			if (sumYear != null && cal.get(Calendar.YEAR) == sumYear.getYear()) {
				sumYear.add(dd);
			} else {
				// Kui eelmisel aastal oli mitu kirjet, siis nende summa lisatakse selle aasta kirjete ette
				if (sumYear != null && sumYear.isSum()) {
					// Inserting here, before the current donation's own entry is appended below,
					// keeps the last getSumOf() entries equal to the previous year's rows, so the
					// total lands just ahead of them; with five entries and getSumOf() of 2 it
					// goes to index 3.
					sumList.add(sumList.size()-sumYear.getSumOf(), sumYear);
				}
				sumYear = new DomDonationsSum(dd);
			}
			// Every donation gets its own entry, whether it continues a year or starts a new one.
			sumList.add(new DomDonationsSum(dd));
		}
		
		// Viimase aasta summa lisatakse selle aasta kirjete ette
		if (sumYear != null && sumYear.isSum()) {
			// The loop flushes a year only when the next year begins, so the final year's total is
			// inserted here; an empty list leaves sumYear null and the result empty.
			sumList.add(sumList.size()-sumYear.getSumOf(), sumYear);
		}

		return sumList;
	}

	/**
	 * Returns the rows of v_inf4_donations for one congregation, sorted by last name and then
	 * first name.
	 */
	public static List<DomDonation> listINF4ReportDonations(int congId) throws SQLException {
		List<DomDonation> result = new ArrayList<DomDonation>();
		
		String sql = 
			    "SELECT   person_firstname,"+ 
			    "         person_lastname,"+ 
			    "         person_code,"+ 
			    "         amount,"+ 
			    "         congregation_id,"+ 
			    "         donation_from,"+ 
			    "         is_tax_returned"+
			 "     FROM v_inf4_donations"+ 
			     "    WHERE congregation_id = ? ORDER BY person_lastname ASC,"+
			     "          person_firstname ASC";
		PreparedStatement ps = Session.prepareStatement(sql);
		ps.setInt(1, congId);
		ResultSet rs = ps.executeQuery();
		
		while (rs.next()) {

			// The name set repeats the SELECT list and is passed with each row, so the two lists
			// change together.
			result.add(new DomDonation(rs, Util.createStringSet(
					"person_firstname", "person_lastname", "person_code", "amount", "congregation_id", "donation_from", "is_tax_returned")));
		}
		
		rs.close();
		ps.close();
		return result;
	}
	
	/**
	 * Asks the database, not the JVM clock, for the current year minus one and returns it as text;
	 * if no row came back the result would stay the empty string.
	 */
	public static String getLastYear() throws SQLException{
		String result = "";
		String sql = 
			    "SELECT date_part('year',current_date)-1" + 
			    " as current_year";

		PreparedStatement ps = Session.prepareStatement(sql);
		ResultSet rs = ps.executeQuery();
		while(rs.next()){
			result = rs.getString("current_year");
		}
		rs.close();
		ps.close();
		return result;
		
	}
	
	/**
	 * Kas andmebaasis olevat annetust on pärast selle koopia laadimist muudetud.
	 */
	public static boolean isDirty(DomDonation donation) throws SQLException {
		if (donation == null) return false;
		DomDonation d = null;
		try {
			d = instance().get(donation.getId());
		} catch (ObjectNotFound e) {
			// A donation no longer found in the database counts as not modified, so the caller
			// gets false instead of an exception.
			return false;
		}
		// True only when the stored modified_on is strictly later than the copy's; equal
		// timestamps mean unchanged.
		return donation.getModified_on().before(d.getModified_on());
	}

	/**
	 * The function's return value takes index 1 as VARCHAR, so the congregation argument goes to
	 * index 2; paramIndex starts at 1 and is pre-incremented for that reason, as in create and
	 * modify.
	 */
	public static String getNextDocNr(Integer congregation) throws SQLException {
		String sql = "{?=call get_next_donation_doc_nr(?)}";
		CallableStatement cs = Session.prepareCall(sql);
		int paramIndex = 1, outIndex = 0;

		cs.registerOutParameter(++outIndex, Types.VARCHAR);

		cs.setObject(++paramIndex, congregation, Types.INTEGER);

		cs.execute();

		String result = cs.getString(1);
		cs.close();
		
		return result;

	}
	
	/**
	 * Returns all history rows for one donation, in no set order since the query has no ORDER BY;
	 * each row is built from the listed column names of v_my_donations_history.
	 */
	public static List<DomDonationHistory> getDonationHistory(int donationId) throws SQLException { 
		String sql = " SELECT * FROM v_my_donations_history WHERE donation_id = ? ";
		PreparedStatement ps = Session.prepareStatement(sql);
		ps.setObject(1, donationId, Types.INTEGER);
		
		List<DomDonationHistory> result = new ArrayList<DomDonationHistory>();
		ResultSet rs = ps.executeQuery();
		
		Set<String> cols = Util.createStringSet("id", "donation_id", "doc_nr", "type_id", "is_mbs_donation", "intended_use_id", "donation_from", "person_id", "person_firstname", 
				"person_lastname", "person_birthdate", "person_code", "group_id", "group_name", "congregation_id", "donation_date", "donation_object", "amount", "is_approx_amount", 
				"is_tax_returned", "payment_method", "book", "page", "comment", "modified_comment", "modified_on", "modified_by");
		
		while (rs.next()) {
			result.add(new DomDonationHistory(rs, cols));
		}
		
		rs.close();
		ps.close();
		
		return result;
	}

	/**
	 * Inserts through create_donation, whose 17 inputs are bound in signature order at indexes 2
	 * to 18 after the integer return slot at index 1.
	 */
	@Override
	public int  create(DomDonation donation) throws SQLException {
		String sql = "{?=call create_donation(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)}";
		CallableStatement cs = Session.prepareCall(sql);
		int paramIndex = 1, outIndex = 0;

		cs.registerOutParameter(++outIndex, Types.INTEGER);
		// Optional Integer fields go through setNull, because unboxing a null into setInt would
		// throw NullPointerException; the same pattern repeats for each optional field below.
		if (donation.getCongregationId()==null)
			cs.setNull(++paramIndex, Types.INTEGER);
		else
			cs.setInt(++paramIndex, donation.getCongregationId());
		
		cs.setString(++paramIndex, donation.getDocNr());
		
		if (donation.getTypeId()==null)
			cs.setNull(++paramIndex, Types.INTEGER);
		else
			cs.setInt(++paramIndex, donation.getTypeId());
		
		if (donation.getIntendedUseId()==null)
			cs.setNull(++paramIndex, Types.INTEGER);
		else
			cs.setInt(++paramIndex, donation.getIntendedUseId());
		
		if (donation.getDonationFrom()==null)
			cs.setNull(++paramIndex, Types.INTEGER);
		else
			cs.setInt(++paramIndex, donation.getDonationFrom());
		
		if (donation.getPersonId()==null)
			cs.setNull(++paramIndex, Types.INTEGER);
		else
			cs.setInt(++paramIndex, donation.getPersonId());
		
		if (donation.getGroupId()==null)
			cs.setNull(++paramIndex, Types.INTEGER);
		else
			cs.setInt(++paramIndex, donation.getGroupId());
		
		cs.setString(++paramIndex, donation.getGroupName());
		
		cs.setDate(++paramIndex, donation.getDonationDate());
		
		cs.setString(++paramIndex, donation.getDonationObject());
		
		// A missing amount is bound as a REAL null, while a present one is sent as BigDecimal.
		if (donation.getAmount()==null)
			cs.setNull(++paramIndex, Types.REAL);
		else
			cs.setBigDecimal(++paramIndex, donation.getAmount());
		
		if (donation.getIsApproxAmount()==null)
			cs.setNull(++paramIndex, Types.BOOLEAN);
		else
			cs.setBoolean(++paramIndex, donation.getIsApproxAmount());
		
		if (donation.getIsTaxReturned()==null)
			cs.setNull(++paramIndex, Types.BOOLEAN);
		else
			cs.setBoolean(++paramIndex, donation.getIsTaxReturned());
		
		if (donation.getPaymentMethod()==null)
			cs.setNull(++paramIndex, Types.INTEGER);
		else
			cs.setInt(++paramIndex, donation.getPaymentMethod());
		
		cs.setString(++paramIndex, donation.getComment());
		
		cs.setString(++paramIndex, donation.getBook());
		cs.setString(++paramIndex, donation.getPage());
		
		cs.execute();

		// getInt returns 0 for a SQL NULL, so the id is copied into the donation only when the
		// function returned a value; the raw 0 is still returned to the caller.
		int result = cs.getInt(1);
		if (cs.getObject(1) != null) donation.setId(result);
		cs.close();
		
		return result;
	}

	/**
	 * Updates through modify_donation with 18 inputs: the donation id first, then the same fields
	 * as create without the document number, and modifiedComment last. The integer return value is
	 * registered but not read.
	 */
	@Override
	public void modify(DomDonation donation) throws SQLException {
		String sql = "{?=call modify_donation(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)}";
		CallableStatement cs = Session.prepareCall(sql);
		int paramIndex = 1, outIndex = 0;

		cs.registerOutParameter(++outIndex, Types.INTEGER);
		
		cs.setInt(++paramIndex, donation.getId());
		
		if (donation.getCongregationId()==null)
			cs.setNull(++paramIndex, Types.INTEGER);
		else
			cs.setInt(++paramIndex, donation.getCongregationId());
		
		if (donation.getTypeId()==null)
			cs.setNull(++paramIndex, Types.INTEGER);
		else
			cs.setInt(++paramIndex, donation.getTypeId());
		
		if (donation.getIntendedUseId()==null)
			cs.setNull(++paramIndex, Types.INTEGER);
		else
			cs.setInt(++paramIndex, donation.getIntendedUseId());
		
		if (donation.getDonationFrom()==null)
			cs.setNull(++paramIndex, Types.INTEGER);
		else
			cs.setInt(++paramIndex, donation.getDonationFrom());
		
		if (donation.getPersonId()==null)
			cs.setNull(++paramIndex, Types.INTEGER);
		else
			cs.setInt(++paramIndex, donation.getPersonId());
		
		if (donation.getGroupId()==null)
			cs.setNull(++paramIndex, Types.INTEGER);
		else
			cs.setInt(++paramIndex, donation.getGroupId());
		
		cs.setString(++paramIndex, donation.getGroupName());
		
		cs.setDate(++paramIndex, donation.getDonationDate());
		
		cs.setString(++paramIndex, donation.getDonationObject());
		
		if (donation.getAmount()==null)
			cs.setNull(++paramIndex, Types.REAL);
		else
			cs.setBigDecimal(++paramIndex, donation.getAmount());
		
		if (donation.getIsApproxAmount()==null)
			cs.setNull(++paramIndex, Types.BOOLEAN);
		else
			cs.setBoolean(++paramIndex, donation.getIsApproxAmount());
		
		if (donation.getIsTaxReturned()==null)
			cs.setNull(++paramIndex, Types.BOOLEAN);
		else
			cs.setBoolean(++paramIndex, donation.getIsTaxReturned());
		
		if (donation.getPaymentMethod()==null)
			cs.setNull(++paramIndex, Types.INTEGER);
		else
			cs.setInt(++paramIndex, donation.getPaymentMethod());
		
		cs.setString(++paramIndex, donation.getComment());
		
		cs.setString(++paramIndex, donation.getBook());
		
		cs.setString(++paramIndex, donation.getPage());
		
		cs.setString(++paramIndex, donation.getModifiedComment());
		
		cs.execute();
		
		cs.close();
		
	}

	/**
	 * Loads one donation from v_my_donations, using only the first row. ObjectNotFound is thrown
	 * after the result set and statement are closed.
	 */
	@Override
	public DomDonation get(int objectID) throws SQLException, ObjectNotFound {
		DomDonation result = null;
		String sql = "SELECT * FROM v_my_donations WHERE id = ?";
		PreparedStatement ps = Session.prepareStatement(sql);
		ps.setInt(1, objectID);
		
		ResultSet rs = ps.executeQuery();
		
		if (rs.next()) {
			result =  new DomDonation(rs);
		}
		
		rs.close();
		ps.close();
		
		if (result == null) throw new ObjectNotFound(objectID);
		
		return result;
	}

	/**
	 * Calls delete_donation with the id; nothing is read back.
	 */
	@Override
	public void delete(int objectID) throws SQLException, ObjectNotFound {
		String sql = "{call delete_donation(?)}";
		CallableStatement cs = Session.prepareCall(sql);
		cs.setInt(1, objectID);
		
		cs.execute();
		
		cs.close();
		
	}

	/**
	 * A searchHistory value of null or false runs the current-state search; only an explicit TRUE
	 * switches to searchHistory.
	 */
	@Override
	public List<DonationResult> search(DonationExpression expression) throws SQLException {
		if (expression.searchHistory.getValue()!= null && expression.searchHistory.getValue()) {
			return searchHistory(expression);
		}
		
		String sql = 
			" SELECT " + DonationResult.getFields() + 
			" FROM f_search_donation(?, ?, ?, ?, ?, ?, ?, ?, ?)";
		PreparedStatement ps = Session.prepareStatement(sql);
		// The nine arguments are positional and follow f_search_donation's parameter order; the
		// name filters pass through Util.metaToDb before binding.
		ps.setObject(1, expression.donationFrom.getValue(), Types.INTEGER);
		ps.setString(2, Util.metaToDb(expression.lastName.getValue()));
		ps.setString(3, Util.metaToDb(expression.firstName.getValue()));
		ps.setObject(4, expression.group.getValue(), Types.INTEGER);
		ps.setDate(5, expression.dateFrom.getValue());
		ps.setDate(6, expression.dateTo.getValue());
		ps.setObject(7, expression.congregation.getValue(), Types.INTEGER);
		ps.setObject(8, expression.amountFrom.getValue(), Types.REAL);
		ps.setObject(9, expression.amountTo.getValue(), Types.REAL);
		
		ResultSet rs = ps.executeQuery();
		List<DonationResult> list = DonationResult.fromResultSet(rs);
		
		rs.close();
		ps.close();
		
		return list;
	}
	
	/**
	 * Binds the same nine filters in the same order as search, then historyFrom and historyTo as
	 * arguments 10 and 11. It selects DonationResult.getFields() but maps rows with
	 * DonationHistoryResult.historyFromResultSet.
	 */
	public List<DonationResult> searchHistory(DonationExpression expression) throws SQLException {
		String sql = 
			" SELECT " + DonationResult.getFields() + 
			" FROM f_search_donation_history(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
		PreparedStatement ps = Session.prepareStatement(sql);
		ps.setObject(1, expression.donationFrom.getValue(), Types.INTEGER);
		ps.setString(2, Util.metaToDb(expression.lastName.getValue()));
		ps.setString(3, Util.metaToDb(expression.firstName.getValue()));
		ps.setObject(4, expression.group.getValue(), Types.INTEGER);
		ps.setDate(5, expression.dateFrom.getValue());
		ps.setDate(6, expression.dateTo.getValue());
		ps.setObject(7, expression.congregation.getValue(), Types.INTEGER);
		ps.setObject(8, expression.amountFrom.getValue(), Types.REAL);
		ps.setObject(9, expression.amountTo.getValue(), Types.REAL);
		
		ps.setDate(10, expression.historyFrom.getValue());
		ps.setDate(11, expression.historyTo.getValue());
		
		ResultSet rs = ps.executeQuery();
		List<DonationResult> list = DonationHistoryResult.historyFromResultSet(rs);
		
		rs.close();
		ps.close();
		
		return list;		
	}
}
