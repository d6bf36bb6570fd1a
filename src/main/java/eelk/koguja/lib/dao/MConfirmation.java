/*
 * Data access for confirmation records. A lazily created single instance implements the Model
 * operations by calling the database functions create_confirmation, modify_confirmation,
 * delete_confirmation and f_search_confirmation, and by reading views such as v_my_confirmations.
 * Each method that runs SQL prepares its statement through Session, binds parameters by position,
 * executes, and closes what it opened before returning. Writes pass the current session
 * congregation id alongside the record's own fields. setParticipants first loads the stored
 * participants through getParticipants and then hands each insert, update or delete to
 * MParticipant, while isDirty re-reads a record through get to compare modification times.
 */
package eelk.koguja.lib.dao;

import eelk.koguja.lib.Session;
import eelk.koguja.lib.model.DomConfirmation;
import eelk.koguja.lib.model.DomConfirmationHistory;
import eelk.koguja.lib.model.DomParticipant;
import eelk.koguja.lib.model.DomPerson;
import eelk.koguja.lib.model.ObjectNotFound;
import eelk.koguja.lib.search.ConfirmationExpression;
import eelk.koguja.lib.search.ConfirmationResult;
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

/**
 * Reads and writes confirmations through the PostgreSQL database functions and views.
 */
public class MConfirmation extends Model<DomConfirmation, ConfirmationExpression, ConfirmationResult> {

    /**
     * Null until the first call to instance(), which creates it and keeps it for every later call.
     */
    private static MConfirmation theInstance;

    private MConfirmation() {

    }

    public static MConfirmation instance() {
        if (theInstance == null) {
            theInstance = new MConfirmation();
        }
        return theInstance;
    }

    /**
     * Looks for a confirmation not yet linked to a person record (person_id IS NULL) whose event
     * date, last name, first name and birth date match the given person, and returns null when
     * none matches.
     */
    public static DomConfirmation getConfirmationForPerson(Date eventDate, DomPerson person) throws SQLException {
        String sql = "SELECT * FROM v_my_confirmations WHERE person_id IS NULL AND event_date = ? AND person_lastname = ? AND person_firstname = ? AND person_birthdate = ?";
        PreparedStatement ps = Session.prepareStatement(sql);
        ps.setDate(1, eventDate);
        ps.setString(2, person.getLastName());
        ps.setString(3, person.getFirstName());
        ps.setDate(4, person.getBirthDate());
        ResultSet rs = ps.executeQuery();
        // Only the first row is read; the query has no ORDER BY, so if several rows match, which
        // one comes back is not fixed by the SQL.
        DomConfirmation result = rs.next() ? new DomConfirmation(rs) : null;
        rs.close();
        ps.close();
        return result;
    }

    /**
     * Returns the person's most recent confirmation, because rows are sorted by event_date
     * descending and only the first is read; returns null when the person has none.
     */
    public static DomConfirmation getConfirmationForPerson(int personId) throws SQLException {
        String sql = "SELECT * FROM v_my_confirmations WHERE person_id = ? ORDER BY event_date DESC";
        PreparedStatement ps = Session.prepareStatement(sql);
        ps.setInt(1, personId);
        ResultSet rs = ps.executeQuery();
        DomConfirmation result = rs.next() ? new DomConfirmation(rs) : null;
        rs.close();
        ps.close();
        return result;
    }

    /*
     * True when the stored confirmation was modified after the given copy was loaded.
     */
    public static boolean isDirty(DomConfirmation confirmation) throws SQLException {
        // A null copy counts as not dirty.
        if (confirmation == null) {
            return false;
        }
        DomConfirmation c = null;
        try {
            // If the stored record no longer exists, get throws ObjectNotFound and the copy is
            // treated as not dirty.
            c = instance().get(confirmation.getId());
        } catch (ObjectNotFound e) {
            return false;
        }
        // Dirty only when the loaded copy's modified_on is strictly earlier than the stored one,
        // so equal timestamps mean unchanged; both timestamps must be non-null.
        return confirmation.getModified_on().before(c.getModified_on());
    }

    /**
     * Asks the database function for the next document number of the given congregation; a null
     * congregation is bound as SQL NULL because setObject is used with Types.INTEGER.
     */
    public static String getNextDocNr(Integer congregation) throws SQLException {
        String sql = "{?=call get_next_confirmation_doc_nr(?)}";
        CallableStatement cs = Session.prepareCall(sql);
        // Parameter 1 is the function's return value, so in starts at 1 and the first ++in binds
        // index 2, while ++out registers index 1.
        int in = 1;
        int out = 0;
        cs.registerOutParameter(++out, Types.VARCHAR);
        cs.setObject(++in, congregation, Types.INTEGER);
        cs.execute();
        String result = cs.getString(1);
        cs.close();
        return result;
    }

    /**
     * Inserts through create_confirmation and returns the id from parameter 1. The document number
     * is generated inside the same call by the nested get_next_confirmation_doc_nr. Counting gives
     * one return placeholder and 19 arguments (indexes 2 to 20), and each binding below advances
     * in exactly once in every branch, so the indexes stay aligned with the SQL.
     */
    @Override
    public int create(DomConfirmation confirmation) throws SQLException {
        // Helps to understand the java setters' parameter order
        String sql = "{?=call create_confirmation(?, (select get_next_confirmation_doc_nr(?)),?, ?, ?," +
                "?, ?, ?, ?, ?, ?, ?, ?, ?," +
                "?, ?, ?, ?, ?)}";
        CallableStatement cs = Session.prepareCall(sql);
        // out yields 1 for the return value, and in starts at 1 so the first argument lands at
        // index 2.
        int out = 0, in = 1;
        cs.registerOutParameter(++out, Types.INTEGER);
        // set the parameters for creating a confirmation in the db
        cs.setInt(++in, Session.current().getCongregation().getId());
        
        // The record's congregation id fills two placeholders. Index 3 is the argument of the
        // nested get_next_confirmation_doc_nr and index 4 is the record's congregation. Both
        // branches therefore advance in twice.
        if (confirmation.getCongregationId() == null) {
        	cs.setNull(++in, Types.INTEGER);
        	cs.setNull(++in, Types.INTEGER);
        } else {
        	cs.setInt(++in, confirmation.getCongregationId());
        	cs.setInt(++in, confirmation.getCongregationId());
        }
        
        cs.setString(++in, confirmation.getCongregationName());
        cs.setDate(++in, confirmation.getApplicationDate());
        
        // Nullable Integer fields go through setNull because setInt would unbox a null and throw
        // NullPointerException.
        if (confirmation.getState() == null) {
        	cs.setNull(++in, Types.INTEGER);
        } else {
        	cs.setInt(++in, confirmation.getState());
        }
        
        cs.setDate(++in, confirmation.getEventDate());
        cs.setDate(++in, confirmation.getEventFuzzyDate());
        cs.setTime(++in, confirmation.getEventStart());
        cs.setTime(++in, confirmation.getEventEnd());
        
        cs.setString(++in, confirmation.getScripturalPassage());  //scriptural passage
        cs.setString(++in, confirmation.getLegitimation()); 
        
        if (confirmation.getOffciantId() == null) {
        	cs.setNull(++in, Types.INTEGER);
        } else {
        	cs.setInt(++in, confirmation.getOffciantId());
        }
        
        if (confirmation.getLocationId() == null) {
        	cs.setNull(++in, Types.INTEGER);
        } else {
        	cs.setInt(++in, confirmation.getLocationId());
        }

        cs.setString(++in, confirmation.getComment());
        
        if (confirmation.getPersonId() == null) {
        	cs.setNull(++in, Types.INTEGER);
        } else {
        	cs.setInt(++in, confirmation.getPersonId()); 
        }
        
        cs.setString(++in, confirmation.getMark());
        cs.setString(++in, confirmation.getBook());
        cs.setString(++in, confirmation.getPage());
        
        cs.execute();
        // getInt returns 0 for SQL NULL, so the id is only set when a value came back
        int result = cs.getInt(1);
        // When an id does come back, it is also written into the passed object, so the caller's
        // copy carries the new id.
        if (cs.getObject(1) != null) {
            confirmation.setId(result);
        }
        cs.close();
        // Returns 0 when the function returned NULL, in which case the object's id was left
        // untouched.
        return result;
    }

    /*
     * Saves the changes of an existing confirmation.
     */
    @Override
    public void modify(DomConfirmation confirmation) throws SQLException {

    	// Again: Let's help ourselves to understand the java setters' parameter order.
    	String sql = "{?=call modify_confirmation(?, ?, ?, ?, ?," +
    			"?, ?, ?, ?, ?, ?, ?, ?, ?," +
    			"?, ?, ?, ?, ?, ?)}";
        // The call has one return placeholder and 20 arguments. Unlike in create, the record id
        // comes first at index 2, the record's congregation is bound only once at index 4, and the
        // last argument (index 21) is the modification comment.
        CallableStatement cs = Session.prepareCall(sql);
        int out = 0, in = 1;
        cs.registerOutParameter(++out, Types.INTEGER);

        cs.setInt(++in, confirmation.getId());
        // Index 3 is the session's current congregation; the record's own congregation follows at
        // index 4.
        cs.setInt(++in, Session.current().getCongregation().getId());
        
    	if (confirmation.getCongregationId() == null) {
    		cs.setNull(++in, java.sql.Types.INTEGER);
    	} else {
    		cs.setInt(++in, confirmation.getCongregationId()); 
    	}
        cs.setString(++in, confirmation.getCongregationName());
        cs.setDate(++in, confirmation.getApplicationDate());
        
        if(confirmation.getState() == null) {
        	cs.setNull(++in, java.sql.Types.INTEGER);
        } else {
        	cs.setInt(++in, confirmation.getState());  
        }
        
        cs.setDate(++in, confirmation.getEventDate());
        cs.setDate(++in, confirmation.getEventFuzzyDate()); 
        cs.setTime(++in, confirmation.getEventStart());
        cs.setTime(++in, confirmation.getEventEnd());
        cs.setString(++in, confirmation.getScripturalPassage());  
        cs.setString(++in, confirmation.getLegitimation());  
        
        if(confirmation.getOffciantId() == null) {
        	cs.setNull(++in, java.sql.Types.INTEGER);
        } else {
        	cs.setInt(++in, confirmation.getOffciantId());  
        } 
        
        if(confirmation.getLocationId() == null) {
        	cs.setNull(++in, java.sql.Types.INTEGER);
        } else {
        	cs.setInt(++in, confirmation.getLocationId());  
        } 
        cs.setString(++in, confirmation.getComment());  
        
        if(confirmation.getPersonId() == null) {
        	cs.setNull(++in, java.sql.Types.INTEGER);
        } else {
        	cs.setInt(++in, confirmation.getPersonId());  
        } 
        cs.setString(++in, confirmation.getMark());
        cs.setString(++in, confirmation.getBook());
        cs.setString(++in, confirmation.getPage());
        cs.setString(++in, confirmation.getModifiedComment());
        
        cs.execute(); // No result to set
        cs.close();
    }

    /*
     * (non-Javadoc)
     * 
     * @see eelk.koguja.lib.dao.Model#get(int)
     */
    @Override
    public DomConfirmation get(int objectID) throws SQLException, ObjectNotFound {

        // Stays null when no row has the id, which makes the method throw ObjectNotFound only
        // after the result set and statement are closed.
        DomConfirmation result = null;
        String sql = "SELECT * FROM v_my_confirmations WHERE id = ?";
        PreparedStatement ps = Session.prepareStatement(sql);
        ps.setInt(1, objectID);

        ResultSet rs = ps.executeQuery();
        if (rs.next()) {
            result = new DomConfirmation(rs); // instantiates a model object from the row
        }
        rs.close();
        ps.close();
        if (result == null) {
            throw new ObjectNotFound(objectID);
        }

        return result;
    }

    /*
     * (non-Javadoc)
     * 
     * @see eelk.koguja.lib.dao.Model#delete(int)
     */
    @Override
    public void delete(int objectID) throws SQLException, ObjectNotFound {
        // This call has no return placeholder, so in starts at 0: the id is parameter 1 and the
        // session congregation, taken from Session.congregation(), is parameter 2.
        String sql = "{call delete_confirmation(?, ?)}";
        CallableStatement cs = Session.prepareCall(sql);
        int in = 0;
        cs.setInt(++in, objectID);
        cs.setInt(++in, Session.congregation().getId());
        cs.execute(); // No result set to unpack.
        cs.close();
    }

    /*
     * Searches the confirmations matching the expression.
     */
    @Override
    public List<ConfirmationResult> search(ConfirmationExpression e) throws SQLException {
        // Selects the columns named by ConfirmationResult.getFields() from the set-returning
        // function f_search_confirmation, which takes 20 positional filter arguments in exactly
        // the order bound below.
        String sql = "SELECT " + ConfirmationResult.getFields() + 
                "  FROM f_search_confirmation(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        // Setups up the DB procedure call
        PreparedStatement ps = Session.prepareStatement(sql);
        ps.setString(1, Util.c(e.documentNumberFrom.getValue()));
        ps.setString(2, Util.c(e.documentNumberTo.getValue()));
        // Numeric filters use setObject with Types.INTEGER, so an empty filter value is bound as
        // SQL NULL instead of being unboxed by setInt.
        ps.setObject(3, e.congregation.getValue(), java.sql.Types.INTEGER);
        ps.setObject(4, e.state.getValue(), java.sql.Types.INTEGER);
        ps.setObject(5, e.stateExcept.getValue(), java.sql.Types.INTEGER);
        ps.setDate(6, e.eventDateStart.getValue());
        ps.setDate(7, e.eventDateEnd.getValue());
        ps.setDate(8, e.appDateStart.getValue());
        ps.setDate(9, e.appDateEnd.getValue());
        ps.setTime(10, e.eventTimeStart.getValue());
        ps.setTime(11, e.eventTimeEnd.getValue());
        ps.setObject(12, e.place.getValue(), java.sql.Types.INTEGER);
        // Person names pass through Util.metaToDb only; the participant names below pass through
        // Util.c first and then Util.metaToDb.
        ps.setString(13, Util.metaToDb(e.lastName.getValue())); // person_lastname
        ps.setString(14, Util.metaToDb(e.firstName.getValue())); // person_firstname
        ps.setDate(15, e.birthDate.getValue());
        ps.setObject(16, e.ageFrom.getValue(), java.sql.Types.INTEGER);
        ps.setObject(17, e.ageTo.getValue(), java.sql.Types.INTEGER);
        ps.setObject(18, e.sex.getValue(), java.sql.Types.INTEGER); // person_sex
        // Participants' first and last name
        ps.setString(19, Util.metaToDb(Util.c(e.participantFirstName.getValue())));
        // Parameter 20, the participant's last name, is the last filter; its count must match the
        // twenty placeholders in the SQL.
        ps.setString(20, Util.metaToDb(Util.c(e.participantLastName.getValue())));
        ResultSet rs = ps.executeQuery();
        // All rows are turned into ConfirmationResult objects before the result set is closed.
        List<ConfirmationResult> list = ConfirmationResult.fromResultSet(rs);
        rs.close();
        ps.close();
        return list;
    }

    /*
     * Loads the participants of a confirmation.
     */
    public List<DomParticipant> getParticipants(int confirmationId) throws SQLException {
        // Reads the participant rows of one confirmation from v_confirmations_participants; the
        // column set passed to MParticipant.fromResultSet names the fields it takes from each row.
        String sql = "SELECT * FROM v_confirmations_participants WHERE confirmation_id = ?";
        PreparedStatement ps = Session.prepareStatement(sql);
        ps.setInt(1, confirmationId);

        ResultSet rs = ps.executeQuery();
        List<DomParticipant> result = MParticipant.fromResultSet(rs, Util.createStringSet(new String[] { "id", "confirmation_id", "person_id", "role_id",
                "person_firstname", "person_lastname", "person_deathdate" }));
        rs.close();
        ps.close();
        return result;
    }

    /*
     * Update and save list of participants DB side by calling MParticipant.instance().create/modify/deleteParticipant
     * 
     */
    public void setParticipants(int confirmationId, List<DomParticipant> lstParts) throws SQLException {
        // Loads the stored participants first, so the new list can be compared against them. Old
        // and new entries are paired by contains, which uses DomParticipant.equals, and
        // hasEqualFields decides whether a paired entry changed.
        List<DomParticipant> lst = getParticipants(confirmationId);

        String insSql = "{?=call create_confirmation_participant(?, ?, ?, ?)}";
        String modSql = "{call modify_confirmation_participant(?, ?, ?, ?, ?)}";
        // The three call strings are passed to MParticipant, which executes them for each
        // participant.
        String delSql = "{call delete_confirmation_participant(?, ?)}";
        // Compare the delta of the new List of former and current list of participants.
        // If current one for confirmation is no more in new list, delete it from DB.
        for (DomParticipant initPart : lst) {
            // A stored participant with no equal entry in the new list is deleted.
            if (!lstParts.contains(initPart)) {
                MParticipant.instance().deleteParticipant(initPart, delSql, confirmationId);
            }
        }
        // A participant not yet in the old list is created, a changed one is modified
        for (DomParticipant part : lstParts) {
            // An entry with no equal stored participant is created; otherwise the inner loop looks
            // for its stored counterpart.
            if (!lst.contains(part)) {
                MParticipant.instance().createParticipant(confirmationId, part, insSql);
            } else {
                // The scan stops at the first stored entry for which hasEqualFields(part) is true,
                // meaning nothing needs saving. Otherwise it stops at the first equal entry, which
                // is then modified. For example, if the stored entry equals the new one but has a
                // different role, hasEqualFields is false, equals is true, and
                // modify_confirmation_participant runs.
                for (DomParticipant initPart : lst) {
                    if (initPart.hasEqualFields(part)) {
                        break;
                    } else if (initPart.equals(part)) {
                        MParticipant.instance().modifyParticipant(confirmationId, part, modSql);
                        break;
                    }
                }
            }
        }
    }
    // Loads the change history of a confirmation
    public List<DomConfirmationHistory> getConfirmationHistory(int confirmationId) throws SQLException {
        // The query has no ORDER BY, so history rows come back in whatever order the view yields;
        // the result is an empty list when the confirmation has no history.
        String sql = " SELECT * FROM v_my_confirmations_history WHERE confirmation_id = ? ";
        PreparedStatement ps = Session.prepareStatement(sql);
        ps.setObject(1, confirmationId, java.sql.Types.INTEGER);
        List<DomConfirmationHistory> result = new ArrayList<DomConfirmationHistory>();
        ResultSet rs = ps.executeQuery();
        // Names the columns each DomConfirmationHistory reads from a row of
        // v_my_confirmations_history.
        Set<String> cols = Util.createStringSet(
            new String[] { 
                    "id", "confirmation_id", "congregation_id", "congregation_name",
                    "application_date", "state", "event_date", "event_date_fuzzy_end",
                    "event_start", "event_end", "donation_id", "scriptural_passage",
                    "legitimation", "officiant_id", "location_id", "comment", "person_id",
                    "person_firstname", "person_lastname","person_birthdate",
                    "person_code","mark", "modified_comment", "modified_on", "modified_by", "deleted", }
            );
        while (rs.next()) {
            result.add(new DomConfirmationHistory(rs, cols));
        }
        rs.close();
        ps.close();
        return result;

    }
}
