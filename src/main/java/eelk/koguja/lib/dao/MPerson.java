/*
 * Loads and saves person records over the JDBC connection held by Session, handing most of the
 * work to database views, set-returning functions and stored procedures. Instance methods fulfil
 * the Model contract (create, modify, get, delete, search) through the shared object from
 * instance(), while static helpers list related data such as events, history, addresses,
 * attributes and congregation access. Many calls read the congregation from Session, so the
 * session must carry one before they run. A search runs in two steps: preparePersonSearch calls
 * prepare_person_search, and search then queries f_search_person_test. Both steps bind the same 29
 * parameters through setPersonSearchParameters. Among these methods only setCongPersonAccess
 * commits.
 */
package eelk.koguja.lib.dao;

import eelk.koguja.lib.Session;
import eelk.koguja.lib.model.DomAddress;
import eelk.koguja.lib.model.DomAttribute;
import eelk.koguja.lib.model.DomCongregationPerson;
import eelk.koguja.lib.model.DomPerson;
import eelk.koguja.lib.model.DomPersonAddress;
import eelk.koguja.lib.model.DomPersonEventHistory;
import eelk.koguja.lib.model.DomPersonHistory;
import eelk.koguja.lib.model.DomPersonWithRelationType;
import eelk.koguja.lib.model.DomShortEvent;
import eelk.koguja.lib.model.ObjectNotFound;
import eelk.koguja.lib.search.PersonExpression;
import eelk.koguja.lib.search.PersonResult;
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
 * Person model whose domain type is DomPerson, whose search input is PersonExpression and whose
 * search rows are PersonResult; callers reach the instance methods through instance().
 */
public class MPerson extends Model<DomPerson, PersonExpression, PersonResult> {

    /**
     * Shared instance, created on the first call to instance() and then returned by every later
     * call.
     */
    private static MPerson theInstance;

    /**
     * Constructor.
     */
    protected MPerson() {

    }

    /**
     * Person model instance.
     *
     * @return model instance.
     */
    public static MPerson instance() {
        // Creates the object only when none exists yet; both branches return the same stored
        // reference.
        if (theInstance == null) {
            theInstance = new MPerson();
            return theInstance;
        }
        return theInstance;
    }

    /**
     * Search persons.
     *
     * @param firstName person's first name
     * @param lastName person's last name
     * @param date date to search by
     * @param code person's code
     * @param all if true, all persons are searched. otherwise only this
     * congregation's persons are searched
     * @return a list of short person datapack objects
     */
    public static List<DomPerson> listPublicPersons(String firstName, String lastName, Date date, String code, boolean all) throws SQLException {
        // For the congregation-scoped search each name filter is passed through Util.d and wrapped
        // in "%" on both sides for substring matching. For the all-persons search the names are
        // sent unchanged, so the caller supplies the patterns, as the no-argument overload does
        // with "%".
        if (!all) {
            firstName = "%" + Util.d(firstName) + "%";
            lastName = "%" + Util.d(lastName) + "%";
        }

        // The two functions take different numbers of arguments: the congregation-scoped one needs
        // a sixth parameter, the congregation id, and the placeholders must match the function
        // chosen.
        String sql = "SELECT id, firstname, lastname, birthdate, deathdate, code, sex FROM "
                + (all ? "f_search_all_persons(?, ?, ?, ?, ?)" : "f_search_cong_access_persons(?, ?, ?, ?, ?, ?)");
        PreparedStatement ps = Session.prepareStatement(sql);
        ps.setString(1, firstName);
        ps.setString(2, lastName);
        ps.setDate(3, date);
        ps.setString(4, code);
        // The fifth argument is always sent as an integer NULL in both forms.
        ps.setNull(5, Types.INTEGER);
        // Index 6 exists only in the six-placeholder form, so binding it for the all-persons
        // statement would fail.
        if (!all) {
            ps.setInt(6, Session.congregation().getId());
        }

        ResultSet rs = ps.executeQuery();
        // Only the seven selected columns are named, so DomPerson is built from those alone and
        // the other fields stay unset.
        List<DomPerson> lst = fromResultSet(rs, Util.createStringSet("id", "firstname", "lastname", "birthdate",
                "deathdate", "code", "sex"));
        rs.close();
        ps.close();
        return lst;
    }

    public static List<DomPerson> listPublicPersons() throws SQLException {
        // Matches every name and code with no date filter across all persons, because with
        // all=true the "%" patterns are sent as they are.
        return listPublicPersons("%", "%", null, "%", true);
    }

    /**
     * List persons which have this address.
     *
     * @param address_id address id
     * @return list of persons
     * @throws SQLException
     */
    public static List<DomPerson> listPublicPersonsWithAddress(Integer address_id) throws SQLException {
        String sql = "SELECT id, firstname, lastname FROM f_get_address_persons(?);";
        PreparedStatement ps = Session.prepareStatement(sql);
        // The Integer is unboxed by setInt, so a null address id throws NullPointerException
        // before the query runs.
        ps.setInt(1, address_id);
        ResultSet rs = ps.executeQuery();
        List<DomPerson> lst = fromResultSet(rs, Util.createStringSet("id", "firstname", "lastname"));
        rs.close();
        ps.close();
        return lst;
    }

    /**
     * List all persons connected with congregations.
     *
     * @param PersonId person to be queried in person-congregation table
     * @param authorized if authorized, only authorized persons are returned.
     * otherwise only non-authorized persons are returned
     * @return a list of congregation-person datapack objects
     */
    public static List<DomCongregationPerson> listCongregationPersons(int PersonId, boolean authorized) throws SQLException {
        List<DomCongregationPerson> lst = new ArrayList<DomCongregationPerson>();
        // This one column set both builds the SELECT list through Util.setToStr and tells
        // DomCongregationPerson which columns to read, so the two cannot drift apart.
        Set<String> cols = Util.createStringSet("congregation_id", "congregation_name", "person_id", "read_access", "write_access", "admin_access");

        // Rows are filtered on read_access equal to the flag: true returns congregations where the
        // person has read access, and false returns those where the person lacks it.
        String sql = " SELECT " + Util.setToStr(cols)
                + " FROM v_cong_person_access "
                + " WHERE person_id = ?"
                + " AND read_access = ?";

        ResultSet rs = null;
        PreparedStatement ps = Session.prepareStatement(sql);
        // The finally block closes the result set (when it was opened) and the statement even if
        // binding, the query or a row constructor throws.
        try {
            ps.setObject(1, PersonId, Types.INTEGER);
            ps.setBoolean(2, authorized);
            rs = ps.executeQuery();
            while (rs.next()) {
                lst.add(new DomCongregationPerson(rs, cols));
            }
        } finally {
            if (rs != null) {
                rs.close();
            }
            ps.close();
        }

        return lst;
    }

    /**
     * Set congregation access state for persons.
     *
     * @param list congregation person objects
     */
    public static void setCongPersonAccess(List<DomCongregationPerson> list) throws SQLException {
        // Position 1 is the function's integer result and positions 2 to 4 take congregation id,
        // person id and permission level. One statement is reused for every list element, and its
        // inputs are overwritten on each pass.
        String sql = "{?=call set_cong_person(?, ?, ?)}";
        Integer permission = null;
        CallableStatement cs = Session.prepareCall(sql);
        int in = 1;
        int out = 0;
        cs.registerOutParameter(++out, Types.INTEGER);
        // An empty list executes nothing but still reaches the commit below.
        for (DomCongregationPerson object : list) {
            in = 1;
            // The counter is reset to 1 and then raised before each bind, so the inputs always
            // land on positions 2, 3 and 4, after the result slot.
            in++;
            cs.setObject(in, object.getCongregationId(), Types.INTEGER);
            in++;
            cs.setObject(in, object.getPersonId(), Types.INTEGER);
            // 0 - read, 1 - write, 2 - admin access
            permission = null;
            // The flags are tested from lowest to highest, so the highest true flag wins. For
            // example, read and write both true gives 1, all three true gives 2, and none gives
            // NULL.
            if (object.isReadAccess()) {
                permission = 0;
            }
            if (object.isWriteAccess()) {
                permission = 1;
            }
            if (object.isAdminAccess()) {
                permission = 2;
            }
            in++;
            cs.setObject(in, permission, Types.INTEGER);
            // The function's return value is never read here; only the side effect of each call
            // matters.
            cs.execute();
        }
        cs.close();
        // A single commit covers every call in the loop. If an element throws part way through,
        // this method never reaches the commit.
        Session.connection().commit();
    }

    public static List<DomShortEvent> listEvents(int personId) throws SQLException, ObjectNotFound {
        List<DomShortEvent> lst = new ArrayList<DomShortEvent>();
        // Looks up events by person id through v_all_events and maps each row to a short event
        // built from the five selected columns.
        String sql = "SELECT id, state, type, event_date, event_date_fuzzy_end FROM v_all_events WHERE person_id = ?";
        ResultSet rs = null;
        PreparedStatement ps = Session.prepareStatement(sql);
        try {
            // setObject with Types.INTEGER binds the primitive id boxed as an Integer.
            ps.setObject(1, personId, Types.INTEGER);
            rs = ps.executeQuery();
            Set<String> cols = Util.createStringSet("id", "state", "type", "event_date", "event_date_fuzzy_end");
            while (rs.next()) {
                lst.add(new DomShortEvent(rs, cols));
            }
        } finally {
            if (rs != null) {
                rs.close();
            }
            ps.close();
        }
        return lst;
    }

    public static List<DomPersonEventHistory> listEventHistory(int personId) throws SQLException, ObjectNotFound {
        List<DomPersonEventHistory> lst = new ArrayList<DomPersonEventHistory>();
        // Reads the person's entries from v_all_person_history; each DomPersonEventHistory is
        // built from the four selected columns.
        String sql = " SELECT event_type, time_type, event_date, target_name "
                + " FROM v_all_person_history"
                + " WHERE person_id = ?";
        ResultSet rs = null;
        PreparedStatement ps = Session.prepareStatement(sql);
        try {
            ps.setObject(1, personId, Types.INTEGER);
            rs = ps.executeQuery();
            Set<String> cols = Util.createStringSet("event_type", "time_type", "event_date", "target_name");
            while (rs.next()) {
                lst.add(new DomPersonEventHistory(rs, cols));
            }
        } finally {
            if (rs != null) {
                rs.close();
            }
            ps.close();
        }
        return lst;
    }

    public static List<DomPersonHistory> getPersonHistory(int personId) throws SQLException {
        // The query selects every column, but only the names in the column set below are handed to
        // DomPersonHistory with each row.
        String sql = " SELECT * FROM v_my_persons_history WHERE person_id = ? ";
        PreparedStatement ps = Session.prepareStatement(sql);
        ps.setObject(1, personId, Types.INTEGER);
        List<DomPersonHistory> result = new ArrayList<DomPersonHistory>();
        ResultSet rs = ps.executeQuery();

        Set<String> cols = Util.createStringSet("id", "person_id", "firstname", "lastname", "code", "sex",
                "birthplace", "birthdate", "birthdate_fuzzy_end", "deathdate", "deathdate_fuzzy_end", "membercard",
                "profession", "email", "link", "phone", "nationality_id", "religion_id", "comment", "modified_comment", "modified_on", "modified_by", "deleted");
        while (rs.next()) {
            result.add(new DomPersonHistory(rs, cols));
        }
        rs.close();
        ps.close();

        return result;
    }

    /**
     * Reads forward from the cursor's current position until rows run out and leaves the result
     * set open; every caller in this class closes it afterwards. No rows gives an empty list.
     */
    public static List<DomPerson> fromResultSet(ResultSet rs, Set<String> fields) throws SQLException {
        List<DomPerson> result = new ArrayList<DomPerson>();
        while (rs.next()) {
            result.add(new DomPerson(rs, fields));
        }
        return result;
    }

    public static List<DomPersonAddress> getPersonAddresses(int personId) throws SQLException {
        // Rows from the view are mapped with DomPersonAddress's own full-row constructor, so no
        // column set is passed.
        String sql = "SELECT * FROM v_persons_address WHERE person_id = ?";
        PreparedStatement ps = Session.prepareStatement(sql);
        ps.setInt(1, personId);
        List<DomPersonAddress> result = new ArrayList<DomPersonAddress>();
        ResultSet rs = ps.executeQuery();
        while (rs.next()) {
            result.add(new DomPersonAddress(rs));
        }
        rs.close();
        ps.close();
        return result;
    }

    /**
     * Reconciles the stored address links with the given list, matching entries by
     * getAddress().equals rather than by link id. For example, stored {A, B} and input {B', C},
     * where B' has B's address but a different validity period, modifies B', creates C and deletes
     * A.
     */
    public static void setPersonAddresses(int personId, List<DomPersonAddress> addresses) throws SQLException {
        // The stored links are fetched once, before any writes, so both passes compare against the
        // state that existed before this call.
        List<DomPersonAddress> lst = getPersonAddresses(personId);

        for (DomPersonAddress current : addresses) {
            boolean isNew = true;
            for (DomPersonAddress prev : lst) {
                // Only the first stored entry with an equal address counts, because of the break.
                // A matched entry is written only when its validity period differs, so unchanged
                // entries cause no database call.
                if (current.getAddress().equals(prev.getAddress())) {
                    isNew = false;
                    if (!current.hasEqualValidityPeriod(prev)) {
                        MPersonAddress.instance().modify(current);
                    }
                    break;
                }
            }
            if (isNew) {
                // The person id is set only on new entries before they are created; matched
                // entries are passed to modify as they came in.
                current.setPersonId(personId);
                MPersonAddress.instance().create(current);
            }
        }

        // Second pass: any stored link whose address no longer appears in the input is deleted by
        // its stored id. An empty input list therefore deletes every stored link.
        for (DomPersonAddress prev : lst) {
            boolean removed = true;
            for (DomPersonAddress current : addresses) {
                if (prev.getAddress().equals(current.getAddress())) {
                    removed = false;
                    break;
                }
            }
            if (removed) {
                MPersonAddress.instance().delete(prev.getId());
            }
        }
    }

    public static List<DomAttribute> getAttributes(int personId) throws SQLException {
        List<DomAttribute> result = new ArrayList<DomAttribute>();
        // Attributes are mapped with DomAttribute's full-row constructor; setAttributes relies on
        // this list for its add and remove comparison.
        String sql = "SELECT * FROM v_person_attributes WHERE person_id = ?";
        PreparedStatement ps = Session.prepareStatement(sql);
        ps.setInt(1, personId);
        ResultSet rs = ps.executeQuery();
        while (rs.next()) {
            result.add(new DomAttribute(rs));
        }
        rs.close();
        ps.close();
        return result;
    }

    /**
     * Builds an age range from possibly fuzzy birth and death dates. A missing fuzzy end falls
     * back to the exact date, so fully known dates give one number.
     */
    public static String getAge(DomPerson person) {
        java.util.Date birth = person.getBirthDate();
        java.util.Date birthFuzzyEnd = (person.getBirthDateFuzzyEnd() != null)
                ? person.getBirthDateFuzzyEnd()
                : birth;
        java.util.Date death = person.getDeathDate();
        java.util.Date deathFuzzyEnd = (person.getDeathDateFuzzyEnd() != null)
                ? person.getDeathDateFuzzyEnd()
                : death;

        // The youngest possible age pairs the latest possible birth with the earliest death, and
        // the oldest pairs the earliest birth with the latest death. For example, if Util.age
        // gives 70 for the first pair and 72 for the second, the result is "70-72"; if both give
        // 70 it is "70".
        int youngest = Util.age(birthFuzzyEnd, death);
        int oldest = Util.age(birth, deathFuzzyEnd);

        if (youngest == oldest) {
            return "" + youngest;
        } else {
            return "" + youngest + "-" + oldest;
        }
    }

    /**
     * Works out the difference between the stored and the wanted attributes using
     * DomAttribute.equals through List.contains. Additions run before removals, each through its
     * own callable statement.
     */
    public static void setAttributes(int personId, List<DomAttribute> attributes) throws SQLException {
        List<DomAttribute> old = getAttributes(personId);
        String sql = "{call add_person_attribute(?, ?, ?)}";
        CallableStatement cs = Session.prepareCall(sql);

        // Person id and congregation id stay fixed for every call on this statement, so only the
        // attribute id at position 2 is rebound inside the loop.
        cs.setInt(1, personId);
        cs.setInt(3, Session.congregation().getId());

        for (DomAttribute attr : attributes) {
            // An attribute already stored is skipped, so a duplicate in the input list is added
            // once only if it was absent before, and then re-sent for each further copy.
            if (!old.contains(attr)) {
                cs.setInt(2, attr.getId());
                cs.execute();
            }
        }

        cs.close();

        sql = "{call remove_person_attribute(?, ?, ?)}";
        cs = Session.prepareCall(sql);

        cs.setInt(1, personId);
        cs.setInt(3, Session.congregation().getId());

        // Removal walks the stored list and drops attributes absent from the wanted list. An empty
        // wanted list removes every stored attribute.
        for (DomAttribute attr : old) {
            if (!attributes.contains(attr)) {
                cs.setInt(2, attr.getId());
                cs.execute();
            }
        }

        cs.close();

    }

    /**
     * Reports whether the person object is stale against the stored row. It is true only when the
     * stored row was modified later and by a different user; a null argument or a missing row
     * gives false.
     */
    public static boolean isDirty(DomPerson person) throws SQLException {
        if (person == null) {
            return false;
        }

        DomPerson p = null;
        try {
            // Reloads through get, which reads v_my_persons, so a person that view does not return
            // counts as not found and is treated as not dirty.
            p = instance().get(person.getId());
        } catch (ObjectNotFound e) {
            return false;
        }
        return person.getModified_on().before(p.getModified_on())
                && !person.getModified_by().equals(p.getModified_by());
    }

    /**
     * Create a person.
     *
     * @param object person data
     * @return person id
     */
    @Override
    public int create(DomPerson object) throws SQLException {
        // The function result takes position 1 and the 23 inputs follow from position 2. The
        // counter starts at 1 and is raised before each bind, so the order of the binds below must
        // match the function signature exactly.
        String sql = "{?=call create_person(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)}";
        CallableStatement cs = Session.prepareCall(sql);
        int in = 1;
        int out = 0;
        out++;
        cs.registerOutParameter(out, Types.INTEGER);
        // A negative session congregation id is sent as NULL instead of as a number.
        if (Session.current().getCongregation().getId() >= 0) {
            in++;
            cs.setInt(in, Session.current().getCongregation().getId());
        } else {
            in++;
            cs.setNull(in, Types.INTEGER);
        }
        in++;
        cs.setString(in, object.getFirstName());
        in++;
        cs.setString(in, object.getLastName());
        in++;
        cs.setString(in, object.getMaidenName());
        in++;
        cs.setString(in, object.getCode());
        // Nullable integer fields are bound with setNull(INTEGER) because setInt cannot take a
        // null Integer; the same pattern is used for marital status, nationality and religion.
        if (object.getSex() != null) {
            in++;
            cs.setInt(in, object.getSex());
        } else {
            in++;
            cs.setNull(in, Types.INTEGER);
        }
        in++;
        cs.setString(in, object.getBirthPlace());
        in++;
        cs.setDate(in, object.getBirthDate());
        in++;
        cs.setDate(in, object.getBirthDateFuzzyEnd());
        in++;
        cs.setDate(in, object.getDeathDate());
        in++;
        cs.setDate(in, object.getDeathDateFuzzyEnd());
        in++;
        cs.setString(in, object.getMembercard());
        if (object.getMaritalStatus() != null) {
            in++;
            cs.setInt(in, object.getMaritalStatus());
        } else {
            in++;
            cs.setNull(in, Types.INTEGER);
        }
        in++;
        cs.setString(in, object.getProfession());
        in++;
        cs.setString(in, object.getEmail());
        in++;
        cs.setString(in, object.getLink());
        in++;
        cs.setString(in, object.getPhone());
        if (object.getNationalityId() != null) {
            in++;
            cs.setInt(in, object.getNationalityId());
        } else {
            in++;
            cs.setNull(in, Types.INTEGER);
        }
        if (object.getReligionId() != null) {
            in++;
            cs.setInt(in, object.getReligionId());
        } else {
            in++;
            cs.setNull(in, Types.INTEGER);
        }
        in++;
        cs.setString(in, object.getComment());

        in++;
        cs.setString(in, object.getBook());
        in++;
        cs.setString(in, object.getPage());
        in++;
        cs.setString(in, object.getModifiedComment());

        cs.execute();
        // getInt gives 0 for an SQL NULL, so when the function returns no id this method returns 0
        // and leaves the object's id unchanged.
        int result = cs.getInt(1);

        // getObject tells a real id apart from NULL, so the id is copied into the object only when
        // the database returned one.
        if (cs.getObject(1) != null) {
            object.setId(result);
        }
        cs.close();
        return result;
    }

    /**
     * Modify a person.
     *
     * @param object person data
     */
    @Override
    public void modify(DomPerson object) throws SQLException {
        // The function result takes position 1 and the 25 inputs follow. Compared with create,
        // these inputs add the person id first and the active address id just before the modified
        // comment.
        String sql = "{?=call modify_person(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)}";
        CallableStatement cs = Session.prepareCall(sql);
        int in = 1;
        int out = 0;
        out++;
        cs.registerOutParameter(out, Types.INTEGER);
        in++;
        cs.setInt(in, object.getId());
        in++;
        // The session congregation id is bound directly here, with none of the negative-to-NULL
        // handling that create applies.
        cs.setInt(in, Session.current().getCongregation().getId());

        in++;
        cs.setString(in, object.getFirstName());
        in++;
        cs.setString(in, object.getLastName());
        in++;
        cs.setString(in, object.getMaidenName());
        in++;
        cs.setString(in, object.getCode());
        if (object.getSex() != null) {
            in++;
            cs.setInt(in, object.getSex());
        } else {
            in++;
            cs.setNull(in, Types.INTEGER);
        }
        in++;
        cs.setString(in, object.getBirthPlace());
        in++;
        cs.setDate(in, object.getBirthDate());
        in++;
        cs.setDate(in, object.getBirthDateFuzzyEnd());
        in++;
        cs.setDate(in, object.getDeathDate());
        in++;
        cs.setDate(in, object.getDeathDateFuzzyEnd());
        in++;
        cs.setString(in, object.getMembercard());
        if (object.getMaritalStatus() != null) {
            in++;
            cs.setInt(in, object.getMaritalStatus());
        } else {
            in++;
            cs.setNull(in, Types.INTEGER);
        }
        in++;
        cs.setString(in, object.getProfession());
        in++;
        cs.setString(in, object.getEmail());
        in++;
        cs.setString(in, object.getLink());
        in++;
        cs.setString(in, object.getPhone());
        if (object.getNationalityId() != null) {
            in++;
            cs.setInt(in, object.getNationalityId());
        } else {
            in++;
            cs.setNull(in, Types.INTEGER);
        }
        if (object.getReligionId() != null) {
            in++;
            cs.setInt(in, object.getReligionId());
        } else {
            in++;
            cs.setNull(in, Types.INTEGER);
        }
        in++;
        cs.setString(in, object.getComment());

        in++;
        cs.setString(in, object.getBook());
        in++;
        cs.setString(in, object.getPage());

        // Looks up the person's active address before the call and passes its id, or NULL when
        // getPersonsActiveAddress finds none. This costs an extra query on each modify.
        DomAddress mostRecentAddress = instance().getPersonsActiveAddress(object.getId());
        if (mostRecentAddress != null) {
            in++;
            cs.setInt(in, mostRecentAddress.getId());
        } else {
            in++;
            cs.setNull(in, Types.INTEGER);
        }
        in++;
        cs.setString(in, object.getModifiedComment());

        // The registered integer result is never read; failures surface only as SQLException.
        cs.execute();
        cs.close();
    }

    @Override
    public DomPerson get(int objectID) throws SQLException, ObjectNotFound {
        // Reads all columns from v_my_persons. A missing row raises ObjectNotFound carrying this
        // id.
        return get(objectID, "SELECT * FROM v_my_persons WHERE id = ?");
    }

    /**
     * Remove a person from database.
     *
     * @param objectID data object id
     */
    @Override
    public void delete(int objectID) throws SQLException, ObjectNotFound {
        // The current session congregation id is sent along with the person id.
        String sql = "{call delete_person(?, ?)}";
        CallableStatement cs = Session.prepareCall(sql);

        cs.setInt(1, objectID);
        cs.setInt(2, Session.congregation().getId());

        cs.execute();
        cs.close();
    }

    /**
     * Get related person to user.
     *
     * @param relatedUserId user id
     * @return person object
     */
    public DomPerson getUserRelatedPerson(int relatedUserId) throws SQLException, ObjectNotFound {
        // The bound parameter is a user id, so the ObjectNotFound raised by get carries the user
        // id, not a person id.
        String sql = " SELECT p.* "
                + " FROM v_my_persons p "
                + " JOIN v_my_users u ON (p.id = u.person_id) "
                + " WHERE u.id = ?";
        return get(relatedUserId, sql);
    }

    public DomPerson getUserRelatedPerson(String userName) throws SQLException, ObjectNotFound {
        // Same join keyed by username. Only the first matching row is used, and because there is
        // no numeric key the not-found exception carries 0.
        String sql = " SELECT p.* "
                + " FROM v_my_persons p "
                + " JOIN v_my_users u ON (p.id = u.person_id) "
                + " WHERE u.username = ?";
        DomPerson result = null;
        PreparedStatement ps = Session.prepareStatement(sql);
        ps.setString(1, userName);
        ResultSet rs = ps.executeQuery();
        if (rs.next()) {
            result = new DomPerson(rs);
        }
        rs.close();
        ps.close();

        if (result == null) {
            throw new ObjectNotFound(0);
        } else {
            return result;
        }
    }

    /**
     * Get a person from DB by id independent of current congregation user.
     *
     * @param personId person id
     * @return person object
     * @throws SQLException
     * @throws ObjectNotFound
     */
    public DomPerson getFromAll(int personId) throws SQLException, ObjectNotFound {
        // Reads through f_get_person and fills only the seven listed columns, so fields outside
        // that list stay unset on the result.
        return get(personId, "SELECT * FROM f_get_person(?)", "id", "firstname", "lastname", "birthdate", "code", "sex", "marital_status");
    }

    /**
     * Shared single-row loader whose SQL must have exactly one integer placeholder. With no field
     * names the full-row DomPerson constructor is used, and otherwise only the named columns are
     * read. Rows after the first are ignored.
     */
    private DomPerson get(int id, String sql, String... fields) throws SQLException, ObjectNotFound {
        DomPerson result = null;
        PreparedStatement ps = Session.prepareStatement(sql);
        ps.setInt(1, id);
        ResultSet rs = ps.executeQuery();
        if (rs.next()) {
            result = (fields.length == 0)
                    ? new DomPerson(rs)
                    : new DomPerson(rs, Util.createStringSet(fields));
        }
        rs.close();
        ps.close();
        if (result == null) {
            throw new ObjectNotFound(id);
        } else {
            return result;
        }
    }

    /**
     * Person exists in database.
     *
     * @param objectId person id
     * @return true, if person exists
     */
    public boolean exists(int objectId) throws SQLException {
        // The function returns a boolean in position 1. The second input is always false.
        String sql = "{?=call check_person(?, ?)}";
        CallableStatement cs = Session.prepareCall(sql);
        int in = 1;
        int out = 0;
        out++;
        cs.registerOutParameter(out, Types.BOOLEAN);
        in++;
        cs.setInt(in, objectId);
        in++;
        cs.setBoolean(in, false);
        cs.execute();
        boolean result = cs.getBoolean(1);
        cs.close();
        return result;
    }

    /**
     * Get a person's active address.
     *
     * @param personId person to query
     * @return address datapack
     */
    public DomAddress getPersonsActiveAddress(int personId) throws SQLException {
        // The same column set builds the SELECT list and tells DomAddress which columns to read.
        Set<String> cols = Util.createStringSet("id", "county", "country", "city", "street", "house", "postcode", "phone", "comment");
        String sql = " SELECT " + Util.setToStr(cols) + " FROM get_person_address(?)";
        PreparedStatement ps = Session.prepareStatement(sql);
        ps.setObject(1, personId, Types.INTEGER);
        ResultSet rs = ps.executeQuery();
        // The cursor is advanced once and the first row read without checking whether one exists.
        rs.next();
        DomAddress result = new DomAddress(rs, cols);
        // An id of 0 on the built address is taken as no active address, so callers such as modify
        // get null.
        if (result.getId() == 0) {
            result = null;
        }
        rs.close();
        ps.close();
        return result;
    }

    /**
     * Get person's citizenship id.
     *
     * @param person_id person id
     * @return citizenship id, or null
     */
    public Integer getCitizenshipId(int person_id) throws ObjectNotFound, SQLException {
        // Delegates to getPersonMembership, which turns an SQL NULL into a Java null.
        return getPersonMembership("{?=call get_person_citizenship(?)}", person_id);
    }

    /**
     * Set person's citizenship id.
     *
     * @param person_id person id
     * @param citizenship_id citizenship id
     * @return value returned by the database, or null
     */
    public Integer setCitizenship(int person_id, Integer citizenship_id) throws SQLException {
        String sql = "{?=call set_person_citizenship(?,?)}";
        CallableStatement cs = Session.prepareCall(sql);
        int in = 1;
        int out = 0;
        out++;
        cs.registerOutParameter(out, Types.INTEGER);
        in++;
        cs.setInt(in, person_id);
        // A null citizenship id is sent as SQL NULL, since setInt cannot take null.
        if (citizenship_id != null) {
            in++;
            cs.setInt(in, citizenship_id);
        } else {
            in++;
            cs.setNull(in, Types.INTEGER);
        }

        cs.execute();
        // getObject is checked first so that an SQL NULL comes back as null instead of the 0 that
        // getInt would give.
        Integer result = (cs.getObject(1) == null) ? null : cs.getInt(1);
        cs.close();
        return result;
    }

    /**
     * Get person's congregation.
     *
     * @param person_id person id
     * @return congregation id, or null
     */
    public Integer getCongregation(int person_id) throws SQLException {
        // Same single-integer call pattern as getCitizenshipId, here through get_person_cong.
        return getPersonMembership("{?=call get_person_cong(?)}", person_id);
    }

    /**
     * Set person's congregation.
     *
     * @param person_id person id
     * @param cong_id person's new congregation id
     * @return value returned by the database, or null
     */
    public Integer setCongregation(int person_id, Integer cong_id) throws SQLException {
        String sql = "{?=call set_person_cong(?,?)}";
        CallableStatement cs = Session.prepareCall(sql);
        int in = 1;
        int out = 0;
        out++;
        cs.registerOutParameter(out, Types.INTEGER);
        in++;
        cs.setInt(in, person_id);
        // A null congregation id is sent as SQL NULL.
        if (cong_id == null) {
            in++;
            cs.setNull(in, Types.INTEGER);
        } else {
            in++;
            cs.setInt(in, cong_id);
        }
        cs.execute();
        // The returned value goes back as given, with SQL NULL mapped to Java null.
        Integer result = (cs.getObject(1) == null) ? null : cs.getInt(1);
        cs.close();
        return result;
    }

    /**
     * Replace all rows in person_cong that have oldPersonId to newPersonId
     *
     * @param oldPersonId Person that is removed.
     * @param newPersonId Person to map old person.
     */
    public void alterPersonCongregations(int oldPersonId, int newPersonId) {
        String sql = "{call person_cong_change_person(?, ?)}";
        // An SQLException is printed and swallowed, so the caller gets no sign of failure and
        // nothing is committed here.
        try {
            CallableStatement cs = Session.prepareCall(sql);
            cs.setInt(1, oldPersonId);
            cs.setInt(2, newPersonId);
            cs.execute();
            cs.close();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Set person's marital status.
     *
     * @param person_id person id
     * @param marital_status marital status id, or null
     * @return value returned by the database, or null
     */
    public Integer setMaritalStatus(int person_id, Integer marital_status) throws SQLException {
        String sql = "{?=call set_person_marital_status(?,?)}";
        CallableStatement cs = Session.prepareCall(sql);
        int in = 1;
        int out = 0;
        out++;
        cs.registerOutParameter(out, Types.INTEGER);
        in++;
        cs.setInt(in, person_id);
        // A null marital status is sent as SQL NULL.
        if (marital_status == null) {
            in++;
            cs.setNull(in, Types.INTEGER);
        } else {
            in++;
            cs.setInt(in, marital_status);
        }
        cs.execute();
        // As in the other setters, getObject separates NULL from 0 before getInt is read.
        Integer result = (cs.getObject(1) == null) ? null : cs.getInt(1);
        cs.close();
        return result;
    }

    /*
     * Search persons using an expression.
     *
     * @param e expression
     *
     * @return search result
     */
    @Override
    public List<PersonResult> search(PersonExpression e) throws SQLException {
        // prepare_person_search must run first with the same expression; both statements bind
        // their 29 parameters through setPersonSearchParameters, so any change to the parameter
        // list has to be made in both SQL strings.
        preparePersonSearch(e);
        // DISTINCT collapses identical result rows, and the column list comes from PersonResult so
        // that it matches what PersonResult.fromResultSet reads.
        String sql = " SELECT distinct " + PersonResult.getFields()
                + "   FROM f_search_person_test(?, ?, ?, ?, ?, ?, ?, ?, ? ,? ,?, ?, ?, ?,"
                + "         ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

        List<PersonResult> list;
        // try-with-resources closes the statement when the block exits, including on exception.
        try (PreparedStatement ps = Session.prepareStatement(sql);) {
            setPersonSearchParameters(ps, e);

            ResultSet rs = ps.executeQuery();
            list = PersonResult.fromResultSet(rs);
        }

        return list;
    }

    public List<PersonResult> findRelatives(int person_id, int level) throws SQLException {
        // The person id and the level are passed unchanged to f_search_person_relatives, and
        // DISTINCT removes duplicate rows.
        String sql = " SELECT DISTINCT " + PersonResult.getFields() + " FROM f_search_person_relatives(?, ?)";
        PreparedStatement ps = Session.prepareStatement(sql);
        ps.setObject(1, person_id, Types.INTEGER);
        ps.setObject(2, level, Types.INTEGER);
        ResultSet rs = ps.executeQuery();
        List<PersonResult> list = PersonResult.fromResultSet(rs);
        rs.close();
        ps.close();
        return list;
    }

    /**
     * Shared helper for functions that take one person id and return one integer. A NULL result
     * becomes null rather than 0.
     */
    private Integer getPersonMembership(String sql, int person_id) throws SQLException {
        CallableStatement cs = Session.prepareCall(sql);
        int in = 1;
        int out = 0;
        out++;
        cs.registerOutParameter(out, Types.INTEGER);
        in++;
        cs.setInt(in, person_id);
        cs.execute();
        Integer result = (cs.getObject(1) == null) ? null : cs.getInt(1);
        cs.close();
        return result;
    }

    public DomPerson getFather(int personId) throws SQLException, ObjectNotFound {
        // The father's id is resolved by a function call first. When it is NULL this returns null;
        // otherwise the person is loaded through getFromAll, so only its limited column set is
        // filled.
        String sql = "{?=call get_father_id(?)}";
        CallableStatement cs = Session.prepareCall(sql);
        int in = 1;
        int out = 0;
        out++;
        cs.registerOutParameter(out, Types.INTEGER);
        in++;
        cs.setInt(in, personId);
        cs.execute();
        Integer result = (cs.getObject(1) == null) ? null : cs.getInt(1);
        cs.close();
        if (result == null) {
            return null;
        } else {
            return getFromAll(result);
        }
    }

    public DomPerson getMother(int personId) throws SQLException, ObjectNotFound {
        // Same two-step lookup as getFather through get_mother_id: null when there is no id,
        // otherwise a partially filled person.
        String sql = "{?=call get_mother_id(?)}";
        CallableStatement cs = Session.prepareCall(sql);
        int in = 1;
        int out = 0;
        out++;
        cs.registerOutParameter(out, Types.INTEGER);
        in++;
        cs.setInt(in, personId);
        cs.execute();
        Integer result = (cs.getObject(1) == null) ? null : cs.getInt(1);
        cs.close();
        if (result == null) {
            return null;
        } else {
            return getFromAll(result);
        }
    }

    public DomPerson getSpouse(int personId) throws SQLException, ObjectNotFound {
        // Same two-step lookup through get_partner_id. If the returned id has no row in
        // f_get_person, getFromAll throws ObjectNotFound.
        String sql = "{?=call get_partner_id(?)}";
        CallableStatement cs = Session.prepareCall(sql);
        int in = 1;
        int out = 0;
        out++;
        cs.registerOutParameter(out, Types.INTEGER);
        in++;
        cs.setInt(in, personId);
        cs.execute();
        Integer result = (cs.getObject(1) == null) ? null : cs.getInt(1);
        cs.close();
        if (result == null) {
            return null;
        } else {
            return getFromAll(result);
        }
    }

    public List<DomPerson> getChildren(int personId) throws SQLException, ObjectNotFound {
        // Children are mapped with only id, first name and last name, even though every column is
        // selected.
        String sql = "SELECT * FROM get_children_persons(?)";
        PreparedStatement ps = Session.prepareStatement(sql);
        ps.setObject(1, personId, Types.INTEGER);
        ResultSet rs = ps.executeQuery();
        List<DomPerson> result = fromResultSet(rs, Util.createStringSet("id", "firstname", "lastname"));
        rs.close();
        ps.close();
        return result;
    }

    public List<DomPersonWithRelationType> getOtherRelatives(int personId) throws SQLException {
        List<DomPersonWithRelationType> result = new ArrayList<DomPersonWithRelationType>();
        // Rows are matched on main_person_id and mapped with DomPersonWithRelationType's full-row
        // constructor.
        String sql = "SELECT * FROM v_other_relatives WHERE main_person_id = ?";
        PreparedStatement ps = Session.prepareStatement(sql);
        ps.setInt(1, personId);
        ResultSet rs = ps.executeQuery();
        while (rs.next()) {
            result.add(new DomPersonWithRelationType(rs));
        }
        rs.close();
        ps.close();
        return result;
    }

    public List<String> getDuplicatePersonsCongregations(String firstName, String lastName, Date birthDate, int personId) throws SQLException {
        String sql = "select * FROM find_duplicate_persons_congregations(?, ?, ?, ?)";
        PreparedStatement ps = Session.prepareStatement(sql);
        ps.setString(1, firstName);
        ps.setString(2, lastName);
        ps.setDate(3, birthDate);
        // -1 stands for no person id and is sent as NULL; any other value is sent as given.
        if (personId != -1) {
            ps.setInt(4, personId);
        } else {
            ps.setNull(4, Types.INTEGER);
        }
        ResultSet rs = ps.executeQuery();
        List<String> lst = new ArrayList<String>();
        while (rs.next()) {
            // Collects the first column of each row as a string; no rows gives an empty list.
            lst.add(rs.getString(1));
        }
        rs.close();
        ps.close();
        return lst;
    }

    public boolean personCodeExists(String code) throws SQLException {
        // Only the code is bound. The other two arguments are fixed in the SQL as null and false.
        String sql = "select * from check_not_person_code(?, null, false)";
        PreparedStatement ps = Session.prepareStatement(sql);
        ps.setString(1, code);
        ResultSet rs = ps.executeQuery();
        // Reads the first column of the first row as the boolean result, assuming the function
        // always returns exactly one row.
        rs.next();
        boolean result = rs.getBoolean(1);
        rs.close();
        ps.close();
        return result;
    }

    private void setPersonSearchParameters(PreparedStatement ps, PersonExpression e) throws SQLException {
        // Parameter order must match both prepare_person_search and f_search_person_test. The name
        // values go through Util.metaToDb, while every other value is bound as given.
        ps.setString(1, Util.metaToDb(e.lastName.getValue()));
        ps.setString(2, Util.metaToDb(e.firstName.getValue()));
        ps.setString(3, e.code.getValue());
        ps.setObject(4, e.congregation.getValue(), Types.INTEGER);

        // The Boolean is unboxed. False is sent as NULL and only true is sent as a value, so the
        // database never receives an explicit false for these two flags.
        if (!e.fullMemberLastYear.getValue()) {
            ps.setObject(5, null, Types.BOOLEAN);
        } else {
            ps.setObject(5, e.fullMemberLastYear.getValue(), Types.BOOLEAN);
        }
        if (!e.fullMemberThisYear.getValue()) {
            ps.setObject(6, null, Types.BOOLEAN);
        } else {
            ps.setObject(6, e.fullMemberThisYear.getValue(), Types.BOOLEAN);
        }
        ps.setObject(7, e.ageFrom.getValue(), Types.INTEGER);
        ps.setObject(8, e.ageTo.getValue(), Types.INTEGER);
        ps.setObject(9, e.dayOfBirthFrom.getValue(), Types.INTEGER);
        ps.setObject(10, e.monthOfBirthFrom.getValue(), Types.INTEGER);
        ps.setObject(11, e.dayOfBirthTo.getValue(), Types.INTEGER);
        ps.setObject(12, e.monthOfBirthTo.getValue(), Types.INTEGER);
        ps.setString(13, e.city.getValue());
        ps.setString(14, e.postcode.getValue());
        ps.setString(15, e.comment.getValue());
        ps.setObject(16, e.sex.getValue(), Types.INTEGER);
        ps.setString(17, e.positiveAttributes.getValue());
        ps.setString(18, e.negativeAttributes.getValue());

        ps.setObject(19, e.group.getValue(), Types.INTEGER);
        // Donation bounds are bound as REAL, and null bounds are sent as typed NULLs through
        // setObject.
        ps.setObject(20, e.donationFrom.getValue(), Types.REAL);
        ps.setObject(21, e.donationTo.getValue(), Types.REAL);
        ps.setDate(22, e.donationDateFrom.getValue());
        ps.setDate(23, e.donationDateTo.getValue());
        // No SQL type is given for the donation type, so the driver infers it from the Java value.
        ps.setObject(24, e.donationType.getValue());
        ps.setDate(25, e.deathDateFrom.getValue());
        ps.setDate(26, e.deathDateTo.getValue());
        ps.setObject(27, e.eventType.getValue(), Types.INTEGER);
        ps.setDate(28, e.eventDateFrom.getValue());
        ps.setDate(29, e.eventDateTo.getValue());
    }

    private void preparePersonSearch(PersonExpression e) throws SQLException {
        // The 29 placeholders are split across several string pieces; their total must stay at 29
        // to match setPersonSearchParameters.
        String sql = "SELECT prepare_person_search(?, ?, ?, ?, ?, ?, ?, ?, ? "
                + "       ,? ,?, ?, ?, ? "
                + "       ,?, ?, ?, "
                + "       ?, ?, ?, ?, ?, "
                + "       ?, ?, ?, ?, "
                + "       ?, ?, ? ) ";

        try (PreparedStatement ps = Session.prepareStatement(sql);) {
            setPersonSearchParameters(ps, e);

            // The function is run for its effect; any value it returns is not read.
            ps.execute();
        }

    }

}
