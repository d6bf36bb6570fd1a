/*
 * Reads and writes baptism records for the session's database. Reads come from the views
 * v_my_baptisms, v_baptisms_participants, v_baptisms_godparents and v_my_baptisms_history. Changes
 * go through stored routines, and each call passes the congregation taken from Session. Each
 * method prepares its own statement through Session and closes it, together with any result set,
 * once its result is read. Participant and godparent lists are saved by comparing the wanted list
 * with the stored one and applying only the differences.
 */
package eelk.koguja.lib.dao;

import eelk.koguja.lib.Session;
import eelk.koguja.lib.model.DomBaptism;
import eelk.koguja.lib.model.DomBaptismHistory;
import eelk.koguja.lib.model.DomParticipant;
import eelk.koguja.lib.model.DomPerson;
import eelk.koguja.lib.model.ObjectNotFound;
import eelk.koguja.lib.search.BaptismExpression;
import eelk.koguja.lib.search.BaptismResult;
import eelk.koguja.lib.util.Util;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class MBaptism 
extends 
    Model<DomBaptism, BaptismExpression, BaptismResult>
{

    /**
     * Single shared mapper, created on the first call to instance() and returned by every later
     * call.
     */
    private static MBaptism theInstance;


    private MBaptism() {}


    public static MBaptism instance() {
    
        if(MBaptism.theInstance == null)
            MBaptism.theInstance = new MBaptism();
    
        return MBaptism.theInstance;
    }


    /**
     * Looks for a baptism not yet linked to a person record (person_id IS NULL) whose event date
     * and copied name and birth date match the given person. Returns the first matching row, or
     * null when none match.
     */
    public static DomBaptism getBaptismForPerson(java.sql.Date eventDate, DomPerson person) 
    throws SQLException {
    
        String sql = "SELECT * FROM v_my_baptisms WHERE" + 
                 " person_id IS NULL AND " + 
                 " event_date = ? AND " + 
                 " person_lastname = ? AND " + 
                 " person_firstname = ? AND " + 
                 " person_birthdate = ?";
    
        PreparedStatement ps = Session.prepareStatement(sql);
    
        ps.setDate(1, eventDate);
        ps.setString(2, person.getLastName());
        ps.setString(3, person.getFirstName());
        ps.setDate(4, person.getBirthDate());
        
        ResultSet rs = ps.executeQuery();
        DomBaptism result = rs.next() ? new DomBaptism(rs) : null;
        
        rs.close();
        ps.close();
        
        return result;
    }


    /**
     * Rows are sorted newest event first, so when a person has several baptisms the latest one is
     * returned. Returns null when there is none.
     */
    public static DomBaptism getBaptismForPerson(int personId) throws SQLException {
        
        String sql = "SELECT * FROM v_my_baptisms WHERE person_id = ? ORDER BY event_date DESC";
        PreparedStatement ps = Session.prepareStatement(sql);

        ps.setInt(1, personId);

        ResultSet rs = ps.executeQuery();
        DomBaptism result = rs.next() ? new DomBaptism(rs) : null;
        
        rs.close();
        ps.close();
        
        return result;
    }


    /**
     * Returns true only when the stored row's modified_on is strictly later than the given copy's,
     * meaning someone saved it after this copy was loaded. A null argument and a row that no
     * longer exists both give false.
     */
    public static boolean isDirty(DomBaptism baptism) 
    throws SQLException {
        
        if(baptism == null)
            return false;
        
        DomBaptism b = null;
        
        try {
            b = MBaptism.instance().get(baptism.getId());
        }
        catch (ObjectNotFound e) {
            return false;
        }
        
        return baptism.getModified_on().before(b.getModified_on());
    }


    public static String getNextDocNr(Integer congregation) 
    throws SQLException {
        
        // Index 1 is the function's return value and index 2 its argument. The counters start at 0
        // and 1 so that the first ++ gives exactly those indexes.
        String sql = "{?=call get_next_baptism_doc_nr(?)}";
        CallableStatement cs = Session.prepareCall(sql);
        int in = 1, out = 0;
        
        cs.registerOutParameter(++out, java.sql.Types.VARCHAR);
        // setObject with an explicit type is used because congregation is a boxed Integer, unlike
        // setInt.
        cs.setObject(++in, congregation, java.sql.Types.INTEGER);
         
        cs.execute();
        
        String result = cs.getString(1);
        
        cs.close();
    
        return result;
    }


    @Override
    public int create(DomBaptism baptism) 
    throws SQLException {
        
        // The third placeholder feeds get_next_baptism_doc_nr, so the document number is generated
        // inside the same call. The placeholders are 1 return, 2 session congregation, 3
        // doc-number congregation and 4 to 20 the record fields, which is 20 in all.
        String sql = "{?=call create_baptism(?, (select get_next_baptism_doc_nr(?))," +
                                            "?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)}";
        
        CallableStatement cs = Session.prepareCall(sql);
        
        int in = 1, out = 0;

        cs.registerOutParameter(++out, java.sql.Types.INTEGER);
        
        // Index 2: the congregation of the logged-in session, as opposed to the record's own
        // congregation set next.
        cs.setInt(++in, Session.current().getCongregation().getId());

        // The record's congregation is bound twice: index 3 picks the numbering sequence inside
        // the sub-select and index 4 is the create_baptism argument. With a null congregation both
        // are bound as NULL.
        if(baptism.getCongregationId() == null) {
            cs.setNull(++in, java.sql.Types.INTEGER);
            cs.setNull(++in, java.sql.Types.INTEGER);
        }
        else {
            cs.setInt(++in, baptism.getCongregationId());
            cs.setInt(++in, baptism.getCongregationId());
        }

        // From here the calls must stay in this exact order, because each ++in takes the next
        // placeholder (5 through 20). Inserting or dropping one binding shifts every later value.
        cs.setString(++in, baptism.getCongregationName());
                
        cs.setDate(++in, baptism.getApplicationDate());
        
        if (baptism.getState() == null)
            cs.setNull(++in, java.sql.Types.INTEGER);
        else
            cs.setInt(++in, baptism.getState());
            
        cs.setDate(++in, baptism.getEventDate());
        cs.setDate(++in, baptism.getEventFuzzyDate());
        cs.setTime(++in, baptism.getEventStart());
        cs.setTime(++in, baptism.getEventEnd());
        cs.setString(++in, baptism.getScripturalPassage());
        cs.setString(++in, baptism.getLegitimation());
        
        if(baptism.getOffciantId() == null)
            cs.setNull(++in, java.sql.Types.INTEGER);
        else
            cs.setInt(++in, baptism.getOffciantId());
            
        if(baptism.getLocationId() == null)
            cs.setNull(++in, java.sql.Types.INTEGER);
        else
            cs.setInt(++in, baptism.getLocationId());
            
        cs.setString(++in, baptism.getComment());

        if(baptism.getPersonId() == null)
            cs.setNull(++in, java.sql.Types.INTEGER);
        else
            cs.setInt(++in, baptism.getPersonId());
            
        if(baptism.getIsGodFather() == null)
            cs.setNull(++in, java.sql.Types.BOOLEAN);
        else
            cs.setBoolean(++in, baptism.getIsGodFather());
        
        cs.setString(++in, baptism.getBook());
        cs.setString(++in, baptism.getPage());    

        cs.execute();
        // getInt returns 0 for SQL NULL, so getObject is checked as well. The id is copied into
        // the object only when the function really returned one; otherwise 0 is returned and the
        // object keeps its old id.
        int result = cs.getInt(1);

        if(cs.getObject(1) != null)
            baptism.setId(result);

        cs.close();

        return result;
    }
   

    @Override
    public DomBaptism get(int objectID)
    throws SQLException, ObjectNotFound {

        DomBaptism result = null;

        // ObjectNotFound, not a null return, signals a missing id. isDirty relies on this to treat
        // a deleted record as not dirty.
        String sql = "SELECT * FROM v_my_baptisms WHERE id = ?";
        PreparedStatement ps = Session.prepareStatement(sql);
        ps.setInt(1, objectID);
        
        ResultSet rs = ps.executeQuery();
        
        if(rs.next())
            result = new DomBaptism(rs);
            
        rs.close();
        ps.close();
        
        if(result == null)
            throw new ObjectNotFound(objectID);
        else
            return result;
    }
   
    
    @Override
    public void modify(DomBaptism baptism) 
    throws SQLException {
        
        // Index 1 is the return value and 2 to 21 are the inputs: id, session congregation, then
        // the same record fields as create, except that the congregation is bound once and
        // modified_comment is added at the end.
        String sql = "{?=call modify_baptism(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)}";

        CallableStatement cs = Session.prepareCall(sql);
        
        int in = 1, out = 0;

        // The return value is registered so the call matches the "?=" form, but it is never read.
        cs.registerOutParameter(++out, java.sql.Types.INTEGER);

        cs.setInt(++in, baptism.getId());
        
        cs.setInt(++in, Session.current().getCongregation().getId());

        if(baptism.getCongregationId() == null)
            cs.setNull(++in, java.sql.Types.INTEGER);
        else
            cs.setInt(++in, baptism.getCongregationId());

        cs.setString(++in, baptism.getCongregationName());
        
        cs.setDate(++in, baptism.getApplicationDate());
        
        if (baptism.getState() == null)
            cs.setNull(++in, java.sql.Types.INTEGER);
        else
            cs.setInt(++in, baptism.getState());
        
        cs.setDate(++in, baptism.getEventDate());
        cs.setDate(++in, baptism.getEventFuzzyDate());
        cs.setTime(++in, baptism.getEventStart());
        cs.setTime(++in, baptism.getEventEnd());
        cs.setString(++in, baptism.getScripturalPassage());
        cs.setString(++in, baptism.getLegitimation());
        
        if(baptism.getOffciantId() == null)
            cs.setNull(++in, java.sql.Types.INTEGER);
        else
            cs.setInt(++in, baptism.getOffciantId());

        if(baptism.getLocationId() == null)
            cs.setNull(++in, java.sql.Types.INTEGER);
        else
            cs.setInt(++in, baptism.getLocationId());
            
        cs.setString(++in, baptism.getComment());

        if(baptism.getPersonId() == null)
            cs.setNull(++in, java.sql.Types.INTEGER);
        else
            cs.setInt(++in, baptism.getPersonId());

        if(baptism.getIsGodFather() == null)
            cs.setNull(++in, java.sql.Types.BOOLEAN);
        else
            cs.setBoolean(++in, baptism.getIsGodFather());

        cs.setString(++in, baptism.getBook());
        cs.setString(++in, baptism.getPage());
        // Index 21: modified_comment is sent only on modify.
        cs.setString(++in, baptism.getModifiedComment());
        
        cs.execute();

        cs.close();
    }
   
    
    @Override
    public void delete(int objectID) 
    throws SQLException, ObjectNotFound {
    
        // There is no return placeholder here, so the input counter starts at 0 and the first ++
        // gives index 1.
        String sql = "{call delete_baptism(?, ?)}";
        
        CallableStatement cs = Session.prepareCall(sql);
        
        int in = 0;

        cs.setInt(++in, objectID);
        cs.setInt(++in, Session.congregation().getId());
        
        cs.execute();
        
        cs.close();
    }


    @Override
    public List<BaptismResult> search(BaptismExpression e) throws SQLException {

        // The selected columns come from BaptismResult.getFields(), so they stay in line with what
        // BaptismResult.fromResultSet reads. The 20 placeholders are positional arguments of
        // f_search_baptism.
        String sql = " SELECT " + BaptismResult.getFields() + 
                     " FROM f_search_baptism(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

        PreparedStatement ps = Session.prepareStatement(sql);

        // Bindings 1 to 20 must follow the function's argument order. The integer-like criteria
        // use setObject with INTEGER because their values are boxed.
        ps.setString(1, Util.c(e.documentNumberFrom.getValue()));
        ps.setString(2, Util.c(e.documentNumberTo.getValue()));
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
        ps.setString(13, Util.metaToDb(e.lastName.getValue()));
        ps.setString(14, Util.metaToDb(e.firstName.getValue()));
        ps.setDate(15, e.birthDate.getValue());
        ps.setObject(16, e.ageFrom.getValue(), java.sql.Types.INTEGER);
        ps.setObject(17, e.ageTo.getValue(), java.sql.Types.INTEGER);
        ps.setObject(18, e.sex.getValue(), java.sql.Types.INTEGER);
        // Participant names pass through Util.c first and then Util.metaToDb, unlike lastName and
        // firstName, which use only metaToDb.
        ps.setString(19, Util.metaToDb(Util.c(e.participantFirstName.getValue())));
        ps.setString(20, Util.metaToDb(Util.c(e.participantLastName.getValue())));

        ResultSet rs = ps.executeQuery();        
        List<BaptismResult> list = BaptismResult.fromResultSet(rs);
        
        rs.close();
        ps.close();

        return list;
    }


    public List<DomParticipant> getParticipants(int baptismId) 
    throws SQLException {

        String sql = "SELECT * FROM v_baptisms_participants WHERE baptism_id = ?";

        PreparedStatement ps = Session.prepareStatement(sql);

        ps.setInt(1, baptismId);

        ResultSet rs = ps.executeQuery();
                        
        // The column set names which view columns MParticipant.fromResultSet maps into each
        // participant.
        List<DomParticipant> result = MParticipant.fromResultSet(rs, Util.createStringSet("id", "baptism_id", "person_id", 
                                                                                          "role_id", "person_firstname", 
                                                                                          "person_lastname", "person_deathdate"));
        
        rs.close();
        ps.close();

        return result;
    }

    
    /**
     * Saves lstParts as the full participant list of baptismId. The stored list is read once up
     * front, and all comparisons below use it and the equals method of DomParticipant.
     */
    public void setParticipants(int baptismId, List<DomParticipant> lstParts)
    throws SQLException {
        
        List<DomParticipant> lst = getParticipants(baptismId);
        String insSql = "{?=call create_baptism_participant(?, ?, ?, ?)}";
        String modSql = "{call modify_baptism_participant(?, ?, ?, ?, ?)}";
        String delSql = "{call delete_baptism_participant(?, ?)}";
        
        // Stored participants absent from the new list are deleted first.
        for(DomParticipant initPart : lst)
            if(! (lstParts.contains(initPart))) 
                MParticipant.instance().deleteParticipant(initPart, delSql, baptismId);
            
        // A participant not in the stored list is created. For one already stored, the stored list
        // is scanned in order. If a stored entry has equal fields the scan stops with no write; if
        // the first match is equal but its fields differ, one modify is issued. For example, the
        // same participant with a changed role triggers modify, and an unchanged one triggers
        // nothing.
        for(DomParticipant part : lstParts) {
            if(! (lst.contains(part)))
                MParticipant.instance().createParticipant(baptismId, part, insSql);
            else
                for(DomParticipant initPart : lst)
                    if(initPart.hasEqualFields(part))
                        break;
                    else if(initPart.equals(part)) {
                        MParticipant.instance().modifyParticipant(baptismId, part, modSql);
                        break;
                    }
        }
    }

    
    public List<DomPerson> getGodParents(int baptismId)
    throws SQLException {
        
        String sql = "SELECT * FROM v_baptisms_godparents WHERE baptism_id = ?";
        
        PreparedStatement ps = Session.prepareStatement(sql);
        
        ps.setInt(1, baptismId);

        ResultSet rs = ps.executeQuery();
        
        // Only id, firstname and lastname are read, so the returned persons carry just those
        // fields.
        List<DomPerson> result = MPerson.fromResultSet(rs, Util.createStringSet("id", "firstname", "lastname"));
        
        rs.close();
        ps.close();
        
        return result;
    }

    public List<DomBaptismHistory> getBaptismHistory(int baptismId)
    throws SQLException {
        String sql = " SELECT * FROM v_my_baptisms_history WHERE baptism_id = ? ";
        PreparedStatement ps = Session.prepareStatement(sql);
        // The id is bound with setObject and an explicit INTEGER type, while the other lookups
        // here use setInt.
        ps.setObject(1, baptismId, java.sql.Types.INTEGER);
        
        List<DomBaptismHistory> result = new ArrayList<DomBaptismHistory>();
        
        ResultSet rs = ps.executeQuery();
        
        // The history columns read into each DomBaptismHistory entry. The column list must match
        // the view's column names, and each row becomes one history entry, in the order the view
        // returns them.
        Set<String> cols = Util.createStringSet("id", "baptism_id", "congregation_id", "congregation_name", "application_date",
                "state", "event_date", "event_date_fuzzy_end", "event_start", "event_end",
                "donation_id", "scriptural_passage", "legitimation", "officiant_id", "location_id",
                "comment", "person_id", "person_firstname", "person_lastname", "person_birthdate",
                "person_code", "is_godfather", "modified_comment", "modified_on", "modified_by", "deleted");
        
        while(rs.next())
            result.add(new DomBaptismHistory(rs, cols));
        
        rs.close();
        ps.close();
        
        return result;
    }
    
    /**
     * Saves lstGodParents as the full godparent list of baptismId, comparing against the list
     * stored before any change. Removals run before additions.
     */
    public void setGodParents(int baptismId, List<DomPerson> lstGodParents)
    throws SQLException {
                     
        List<DomPerson> lst = getGodParents(baptismId);
        
        String sql = "{call remove_baptism_godparent(?, ?, ?)}";
        
        // One prepared call is reused for every removal. Index 3, the session congregation, is the
        // same for all of them, so it is bound once before the loop, and only indexes 1 and 2 are
        // rebound on each pass.
        CallableStatement cs = Session.prepareCall(sql);
        
        cs.setInt(3, Session.congregation().getId());
        
        for(DomPerson person : lst) {
            if(! (lstGodParents.contains(person))) {
                cs.setInt(1, baptismId);
                cs.setInt(2, person.getId());
         
                cs.execute();
            }
        }
        cs.close();

                                                                   
        // The second call adds godparents missing from the list read at the start. As with
        // removal, index 3 is bound once and indexes 1 and 2 are rebound for each person.
        sql = "{call add_baptism_godparent(?, ?, ?)}";
        cs = Session.prepareCall(sql);
         
        cs.setInt(3, Session.congregation().getId());
         
        for(DomPerson person : lstGodParents) {
                                              
            if(! (lst.contains(person))) {
            
                cs.setInt(1, baptismId); 
                cs.setInt(2, person.getId());
                
                cs.execute();
            }
        }
        cs.close();
    }
}
