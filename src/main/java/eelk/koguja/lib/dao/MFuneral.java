/*
 * Stores and loads funeral records: reads go to the v_my_funerals view and its history and
 * participant views, while writes go through the create_funeral, modify_funeral and delete_funeral
 * routines, and searches go through the f_search_funeral table function. Writes pass the session's
 * current congregation id together with the record's own congregation. setParticipants reconciles
 * a requested participant list against the stored one and delegates each insert, update or delete
 * to MParticipant. isDirty reloads a record through get and compares modification timestamps to
 * detect a newer stored copy.
 */
package eelk.koguja.lib.dao;

import eelk.koguja.lib.Session;
import eelk.koguja.lib.model.DomFuneral;
import eelk.koguja.lib.model.DomFuneralHistory;
import eelk.koguja.lib.model.DomParticipant;
import eelk.koguja.lib.model.DomPerson;
import eelk.koguja.lib.model.ObjectNotFound;
import eelk.koguja.lib.search.FuneralExpression;
import eelk.koguja.lib.search.FuneralResult;
import eelk.koguja.lib.util.Util;

import java.sql.CallableStatement;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class MFuneral extends Model<DomFuneral, FuneralExpression, FuneralResult> {
	
	private static MFuneral theInstance = null;
	
	private MFuneral() {
	}
	
	public static MFuneral instance() {
		if (theInstance == null)
			theInstance = new MFuneral();
		return theInstance;
	}
	
	/**
	 * Looks for a funeral not yet linked to a person row (person_id IS NULL) by event date plus
	 * the person's last name, first name and birth date, and returns the first match or null. A
	 * null birth date binds SQL NULL, and the equality never holds against NULL, so no row is
	 * returned.
	 */
	public static DomFuneral getFuneralForPerson (Date eventDate, DomPerson person) throws SQLException {
		String sql = "SELECT * FROM v_my_funerals WHERE person_id IS NULL AND event_date = ? AND person_lastname = ? AND person_firstname = ? AND person_birthdate = ?";
		PreparedStatement ps = Session.prepareStatement(sql);
		ps.setDate(1, eventDate);
		ps.setString(2, person.getLastName());
		ps.setString(3, person.getFirstName());		
		ps.setDate(4, person.getBirthDate());
		ResultSet rs = ps.executeQuery();
		DomFuneral result = null;
		if (rs.next())
			result = new DomFuneral(rs);
		
		rs.close();
		ps.close();
		return result;
	}
	
	/**
	 * Returns the funeral with the latest event_date for the person, or null if there is none.
	 */
	public static DomFuneral getFuneralForPerson (int personId) throws SQLException {
		String sql = "SELECT * FROM v_my_funerals WHERE person_id = ? ORDER BY event_date DESC";
		PreparedStatement ps = Session.prepareStatement(sql);
		ps.setInt(1, personId);
		ResultSet rs = ps.executeQuery();
		DomFuneral result = null;
		if (rs.next())
			result = new DomFuneral(rs);
		
		rs.close();
		ps.close();
		return result;
	}
	
	
	/**
	 * True when the stored row was modified after the given copy was loaded. Example: a copy
	 * stamped 10:00 and a stored row stamped 10:05 give true. A null argument or a row that no
	 * longer exists gives false.
	 */
	public static boolean isDirty(DomFuneral funeral) throws SQLException {
		if (funeral == null) return false;
		
		DomFuneral f = null;
		try {
			f = instance().get(funeral.getId());
		} catch (ObjectNotFound e) {
			return false;
		}
		
		// before is strict, so equal timestamps count as not dirty.
		return funeral.getModified_on().before(f.getModified_on());
	}
	
	/**
	 * Asks the database for the next document number string for the congregation; a null
	 * congregation is sent as SQL NULL.
	 */
	public static String getNextDocNr(Integer congregation) throws SQLException {
		String sql = "{?=call get_next_funeral_doc_nr(?)}";
		CallableStatement cs = Session.prepareCall(sql);
		int in = 1;
		int out = 0;
		out++; cs.registerOutParameter(out, Types.VARCHAR);
		in++; cs.setObject(in, congregation, Types.INTEGER);
		cs.execute();
		String result = cs.getString(1);
		cs.close();
		return result;
	}
	
	
	@Override
	public int create(DomFuneral funeral) throws SQLException {
		// The document number is computed by a subquery inside the same call, so the funeral's
		// congregation id is bound twice: once for the subquery and once as the record's own
		// column. The placeholder order must match the setter sequence exactly, because positions
		// are counted only by in.
		String sql = "{?=call create_funeral(?, (select get_next_funeral_doc_nr(?)),?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)}";
		// try-with-resources closes the statement even when a setter or execute throws.
		try (CallableStatement cs = Session.prepareCall(sql);){
			
			int in = 1;
			int out = 0;
			out++;  cs.registerOutParameter(out, Types.INTEGER);
			// This is the session's congregation, not the funeral's; modify passes it in the same
			// way.
			in++;	cs.setInt(in, Session.current().getCongregation().getId());
			// Without a congregation, both the subquery argument and the column are NULL.
			if (funeral.getCongregationId() == null) {
				in++; cs.setNull(in, Types.INTEGER);
				in++; cs.setNull(in, Types.INTEGER);
			} else {
				in++; cs.setInt(in, funeral.getCongregationId());
				in++; cs.setInt(in, funeral.getCongregationId());
			}
			in++; cs.setString(in, funeral.getCongregationName());
			in++; cs.setDate(in, funeral.getApplicationDate());
			// Nullable Integer and Boolean fields go through setNull because setInt and setBoolean
			// take primitives, and unboxing a null would throw NullPointerException.
			if (funeral.getState() == null) {
				in++; cs.setNull(in, Types.INTEGER);
			} else {
				in++; cs.setInt(in, funeral.getState());
			}
			in++; cs.setDate(in, funeral.getEventDate());
			in++; cs.setDate(in, funeral.getEventFuzzyDate());
			in++; cs.setTime(in, funeral.getEventStart());
			in++; cs.setTime(in, funeral.getEventEnd());
			in++; cs.setString(in, funeral.getScripturalPassage());
			in++; cs.setString(in, funeral.getLegitimation());
			if (funeral.getOffciantId() == null) {
				in++; cs.setNull(in, Types.INTEGER);
			} else {
				in++; cs.setInt(in, funeral.getOffciantId());
			}
			if (funeral.getLocationId() == null) {
				in++; cs.setNull(in, Types.INTEGER);
			} else {
				in++; cs.setInt(in, funeral.getLocationId());
			}
			in++; cs.setString(in, funeral.getComment());
			if (funeral.getPersonId() == null) {
				in++; cs.setNull(in, Types.INTEGER);
			} else {
				in++; cs.setInt(in, funeral.getPersonId());
			}
			in++; cs.setDate(in, funeral.getDeathDate());
			in++; cs.setString(in, funeral.getDeathPlace());
			in++; cs.setString(in, funeral.getDeathCertNo());
			in++; cs.setString(in, funeral.getDeathReason());
			if (funeral.getBurialPermission() == null) {
				in++; cs.setNull(in, Types.BOOLEAN);
			} else {
				in++; cs.setBoolean(in, funeral.getBurialPermission());
			}
			in++; cs.setDate(in, funeral.getCremationTime());
			in++; cs.setDate(in, funeral.getBurialTime());
			in++; cs.setString(in, funeral.getGraveLocation());
			if (funeral.getIsReburial() == null) {
				in++; cs.setNull(in, Types.BOOLEAN);
			} else {
				in++; cs.setBoolean(in, funeral.getIsReburial());
			}		
			in++; cs.setString(in, funeral.getBook());
			in++; cs.setString(in, funeral.getPage());
			cs.execute();
			
			// getInt yields 0 for SQL NULL, so getObject is checked to leave the funeral's id
			// unchanged in that case; the method still returns 0.
			int result = cs.getInt(1);
			if (!(cs.getObject(1) == null))
				funeral.setId(result);
			return result;
		}
	}

	@Override
	public void modify(DomFuneral funeral) throws SQLException {
		// The funeral id comes first and the congregation id is bound only once, since no new
		// document number is generated here. The parameter order otherwise follows create, and the
		// caller is not told the result.
		String sql = "{?=call modify_funeral(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)}";
		CallableStatement cs = Session.prepareCall(sql);
		
		int in = 1;
		int out = 0;
		out++;  cs.registerOutParameter(out, Types.INTEGER);
		in++;	cs.setInt(in, funeral.getId());
		in++;	cs.setInt(in, Session.current().getCongregation().getId());
		if (funeral.getCongregationId() == null) {
			in++; cs.setNull(in, Types.INTEGER);
		} else {
			in++; cs.setInt(in, funeral.getCongregationId());
		}
		in++; cs.setString(in, funeral.getCongregationName());
		in++; cs.setDate(in, funeral.getApplicationDate());
		if (funeral.getState() == null) {
			in++; cs.setNull(in, Types.INTEGER);
		} else {
			in++; cs.setInt(in, funeral.getState());
		}
		in++; cs.setDate(in, funeral.getEventDate());
		in++; cs.setDate(in, funeral.getEventFuzzyDate());
		in++; cs.setTime(in, funeral.getEventStart());
		in++; cs.setTime(in, funeral.getEventEnd());
		in++; cs.setString(in, funeral.getScripturalPassage());
		in++; cs.setString(in, funeral.getLegitimation());
		if (funeral.getOffciantId() == null) {
			in++; cs.setNull(in, Types.INTEGER);
		} else {
			in++; cs.setInt(in, funeral.getOffciantId());
		}
		if (funeral.getLocationId() == null) {
			in++; cs.setNull(in, Types.INTEGER);
		} else {
			in++; cs.setInt(in, funeral.getLocationId());
		}
		in++; cs.setString(in, funeral.getComment());
		if (funeral.getPersonId() == null) {
			in++; cs.setNull(in, Types.INTEGER);
		} else {
			in++; cs.setInt(in, funeral.getPersonId());
		}
		in++; cs.setDate(in, funeral.getDeathDate());
		in++; cs.setString(in, funeral.getDeathPlace());
		in++; cs.setString(in, funeral.getDeathCertNo());
		in++; cs.setString(in, funeral.getDeathReason());
		if (funeral.getBurialPermission() == null) {
			in++; cs.setNull(in, Types.BOOLEAN);
		} else {
			in++; cs.setBoolean(in, funeral.getBurialPermission());
		}
		in++; cs.setDate(in, funeral.getCremationTime());
		in++; cs.setDate(in, funeral.getBurialTime());
		in++; cs.setString(in, funeral.getGraveLocation());
		if (funeral.getIsReburial() == null) {
			in++; cs.setNull(in, Types.BOOLEAN);
		} else {
			in++; cs.setBoolean(in, funeral.getIsReburial());
		}		
		in++; cs.setString(in, funeral.getBook());
		in++; cs.setString(in, funeral.getPage());		
		// The change comment goes last and is stored with the edited row.
		in++; cs.setString(in, funeral.getModifiedComment());
		
		cs.execute();
		cs.close();
	}

	@Override
	public DomFuneral get(int objectID) throws SQLException, ObjectNotFound {
		DomFuneral result = null;
		
		// No row raises ObjectNotFound; otherwise the first row is used.
		String sql = "SELECT * FROM v_my_funerals WHERE id = ?";
		PreparedStatement ps = Session.prepareStatement(sql);
		ps.setInt(1, objectID);
		ResultSet rs = ps.executeQuery();
		if (rs.next())
			result  = new DomFuneral(rs);
		
		rs.close();
		ps.close();
		
		if (result == null)
			throw new ObjectNotFound(objectID);
		return result;
	}

	@Override
	public void delete(int objectID) throws SQLException, ObjectNotFound {
		// The call has no return value and receives the session's congregation id as its second
		// argument.
		String sql = "{call delete_funeral(?, ?)}";
		CallableStatement cs = Session.prepareCall(sql);
		
		cs.setInt(1, objectID);
		cs.setInt(2, Session.congregation().getId());
		cs.execute();
		
		cs.close();
	}
	
	@Override
	public List<FuneralResult> search(FuneralExpression e) throws SQLException {
		// The column list comes from FuneralResult.getFields, so it has to match what
		// FuneralResult.fromResultSet reads. The twenty placeholders are positional and must
		// follow the function's parameter order.
		String sql = "SELECT " + FuneralResult.getFields() + 
					"  FROM f_search_funeral(?, ?, ?, ?, ?, ?, ?, ?, ?, ?," +
										  "?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";	
		PreparedStatement ps = Session.prepareStatement(sql);
		// Numeric filters use setObject with Types.INTEGER so that an unset filter value goes as
		// SQL NULL.
		ps.setString(1, Util.c(e.documentNumberFrom.getValue()));
		ps.setString(2, Util.c(e.documentNumberTo.getValue()));
		ps.setObject(3, e.congregation.getValue(), Types.INTEGER);
		ps.setObject(4, e.state.getValue(), Types.INTEGER);
		ps.setObject(5, e.stateExcept.getValue(), Types.INTEGER);
		ps.setDate(6, e.eventDateStart.getValue());
		ps.setDate(7, e.eventDateEnd.getValue());
		ps.setDate(8, e.appDateStart.getValue());
		ps.setDate(9, e.appDateEnd.getValue());
		ps.setTime(10, e.eventTimeStart.getValue());
		ps.setTime(11, e.eventTimeEnd.getValue()); 
		ps.setObject(12, e.place.getValue(), Types.INTEGER);
		// Name filters are passed through Util.metaToDb before binding; participant names first go
		// through Util.c as well.
		ps.setString(13, Util.metaToDb(e.lastName.getValue()));
		ps.setString(14, Util.metaToDb(e.firstName.getValue()));
		ps.setDate(15, e.birthDate.getValue());
		ps.setObject(16, e.ageFrom.getValue(), Types.INTEGER);
		ps.setObject(17, e.ageTo.getValue(), Types.INTEGER); 
		ps.setObject(18, e.sex.getValue(), Types.INTEGER);
		ps.setString(19, Util.metaToDb(Util.c(e.participantFirstName.getValue())));
		ps.setString(20, Util.metaToDb(Util.c(e.participantLastName.getValue())));
		
		ResultSet rs = ps.executeQuery();
		List<FuneralResult> list = FuneralResult.fromResultSet(rs);
		rs.close();
		ps.close();
		return list;
	}
	
	/**
	 * funeralId is unboxed by setInt, so null throws NullPointerException before any query runs.
	 */
	public List<DomParticipant> getParticipants(Integer funeralId) throws SQLException{
		String sql = "SELECT * FROM v_funerals_participants WHERE funeral_id = ?";
		PreparedStatement ps = Session.prepareStatement(sql);
		ps.setInt(1, funeralId);
		ResultSet rs = ps.executeQuery();
		
		// The field set limits which columns MParticipant builds each DomParticipant from.
		List<DomParticipant> result = MParticipant.fromResultSet(rs, Util.createStringSet("id",
																						"funeral_id",
																						"person_id",
																						"role_id",
																						"person_firstname",
																						"person_lastname",
																						"person_deathdate"));
		rs.close();
		ps.close();
		
		return result;
	}
	
	/**
	 * Works in two passes over the stored list: first it deletes stored participants missing from
	 * lstParts, then for each requested participant it creates it if it is not stored, or updates
	 * it if it is stored with different fields. contains relies on DomParticipant.equals to decide
	 * whether two entries are the same participant. Example: stored {A, B} and requested {B', C},
	 * where B' equals B but has a changed role, give delete A, create C and modify B.
	 */
	public void setParticipants(Integer funeralId, List<DomParticipant> lstParts) throws SQLException {
		List<DomParticipant> lst = getParticipants(funeralId);
		String insSql = "{?=call create_funeral_participant(?, ?, ?, ?)}";
		String modSql = "{call modify_funeral_participant(?, ?, ?, ?, ?)}";
		String delSql = "{call delete_funeral_participant(?, ?)}";
		
		// Deleting here uses contains, so a stored entry survives whenever any requested entry
		// equals it, even if its fields changed.
		for (DomParticipant initPart : lst) {
			if (!lstParts.contains(initPart)) {
				MParticipant.instance().deleteParticipant(initPart, delSql, funeralId);
			}
		}
		
		for (DomParticipant part : lstParts) {
			if (!lst.contains(part)) {
				MParticipant.instance().createParticipant(funeralId, part, insSql);
			}else {
				// The scan stops at the first stored entry whose fields all match, and then
				// nothing is written; it also stops at the first entry that equals part but
				// differs in fields, which is then written through modifyParticipant.
				for (DomParticipant initPart : lst) {
					if (initPart.hasEqualFields(part)) {
						break;
					}else if (initPart.equals(part)) {
						MParticipant.instance().modifyParticipant(funeralId, part, modSql);
						break;
					}
				}
			}
		}
	}

	/**
	 * Returns every history row for the funeral in the order the view yields them, since the query
	 * has no ORDER BY.
	 */
	public List<DomFuneralHistory> getFuneralHistory(int funeralId) throws SQLException {
		String sql = " SELECT * FROM v_my_funerals_history WHERE funeral_id = ? ";
		PreparedStatement ps = Session.prepareStatement(sql);
		
		ps.setObject(1, funeralId, Types.INTEGER);
		List<DomFuneralHistory> result = new ArrayList<>();
		ResultSet rs = ps.executeQuery();
		
		// These names tell DomFuneralHistory which columns to read from each row, including the
		// modification metadata and the deleted flag.
		Set<String> cols = Util.createStringSet(
			"id",
			"funeral_id",
			"congregation_id",
			"congregation_name",
			"application_date",
			"state",
			"event_date",
			"event_date_fuzzy_end",
			"event_start",
			"event_end",
			"donation_id",
			"scriptural_passage",
			"legitimation",
			"officiant_id",
			"location_id",
			"comment",
			"person_id",
			"person_firstname",
			"person_lastname",
			"person_birthdate",
			"person_code",
			"death_time",
			"death_place",
			"death_cert_no",
			"death_reason",
			"burial_permission",
			"cremation_time",
			"burial_time",
			"grave_location",
			"is_reburial",
			"modified_comment",
			"modified_on",
			"modified_by",
			"deleted"
			);
		
		while(rs.next()) {
			result.add(new DomFuneralHistory(rs, cols));
		}
		rs.close();
		ps.close();
		
		return result;
	}
}
