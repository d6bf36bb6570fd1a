/*
 * Manages application users and their per-congregation access in the database over the shared
 * Session connection. Queries on the views v_my_users, v_user_cong_admin_access and
 * v_cong_users_persons turn rows into DomUser, DomUserCongregation or, through MPerson, DomPerson
 * objects, each limited to the listed column names. Writes go through stored routines; where the
 * SQL has a return value, index 1 is reserved for it, and setUserCong commits the connection after
 * sending its grants. A single lazily built instance serves the instance methods, while the list
 * and grant helpers are static.
 */
package eelk.koguja.lib.dao;

import eelk.koguja.lib.Session;
import eelk.koguja.lib.model.DomPerson;
import eelk.koguja.lib.model.DomUser;
import eelk.koguja.lib.model.DomUserCongregation;
import eelk.koguja.lib.model.ObjectNotFound;
import eelk.koguja.lib.search.UserExpression;
import eelk.koguja.lib.search.UserResult;
import eelk.koguja.lib.util.Util;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class MUser extends Model<DomUser,UserExpression,UserResult> {


    private static MUser theInstance;

    protected MUser() {
    }

    public static MUser instance() {
        if (theInstance == null) {
            theInstance = new MUser();
        }
        return theInstance;
    }
    /**
     * Only rows with admin_access TRUE in v_my_users are listed; get applies the same filter, so a
     * user outside it is reported as not found there too.
     */
    public static List<DomUser> listMyUsers() throws SQLException {
        String sql =
                "SELECT id, username, person_id, access_level, congregation_id " +
                        "  FROM v_my_users " +
                        " WHERE admin_access = TRUE";
        PreparedStatement ps = Session.prepareStatement(sql);
        ResultSet rs = ps.executeQuery();
        List<DomUser> lst = fromResultSet(rs,Util.createStringSet(
                "id",
                "username",
                "person_id",
                "access_level",
                "congregation_id")
        );
        rs.close();
        ps.close();
        return lst;
    }
    public static List<DomUserCongregation> listUserCongregations(int userId) throws SQLException {
        List<DomUserCongregation> lst = new ArrayList<DomUserCongregation>();
        Set<String> cols = Util.createStringSet(
                "congregation_id",
                "congregation_name",
                "user_id",
                "read_access",
                "write_access",
                "admin_access"
        );
        // The column list is built from the same set later handed to DomUserCongregation, keeping
        // the SELECT and the fields read from each row in step.
        String sql =
                " SELECT "+ Util.setToStr(cols) +
                " FROM v_user_cong_admin_access " +
                " WHERE user_id = ?";
        PreparedStatement ps = Session.prepareStatement(sql);
        ps.setObject(1, userId, Types.INTEGER);
        ResultSet rs = ps.executeQuery();
        while (rs.next()) {
            lst.add(new DomUserCongregation(rs, cols));
        }
        rs.close();
        ps.close();
        return lst;
    }
    /**
     * Both name filters are case-insensitive substring matches, since each value from Util.d is
     * wrapped as %value%. When cong_id is null the congregation condition is left out of the SQL
     * and the two name patterns shift to parameters 1 and 2.
     */
    public static List<DomPerson> congregationUsers(Integer cong_id, String firstName, String lastName) throws SQLException {
        String sql =
                "SELECT id, firstname, lastname, birthdate FROM v_cong_users_persons WHERE ";
        if (cong_id != null) {
            sql += "congregation_id = ? AND ";
        }
        sql += "LOWER(firstname) LIKE LOWER(?) AND LOWER(lastname) LIKE LOWER(?)";
        PreparedStatement ps = Session.prepareStatement(sql);
        // This branch mirrors the SQL branch above: with a congregation its id takes index 1 and
        // the name patterns take 2 and 3.
        if (cong_id != null) {
            ps.setInt(1, cong_id);
            ps.setString(2, "%" + Util.d(firstName) + "%");
            ps.setString(3, "%" + Util.d(lastName) + "%");
        } else {
            ps.setString(1, "%" + Util.d(firstName) + "%");
            ps.setString(2, "%" + Util.d(lastName) + "%");
        }
        ResultSet rs = ps.executeQuery();
        List<DomPerson> lst = MPerson.fromResultSet(
                rs,
                Util.createStringSet(
                        "id",
                        "firstname",
                        "lastname",
                        "birthdate")
        );
        rs.close();
        ps.close();
        return lst;
    }
    /**
     * Sends one set_user_cong call per list entry on a single reused statement, then commits the
     * connection so the entries are stored together. A null or empty list does nothing, and the
     * method returns 0 in every case.
     */
    public static int setUserCong(List<DomUserCongregation> list) throws SQLException{
        if (list == null || list.isEmpty()){
            return 0;
        } else {
            String sql = "{call set_user_cong(?,?,?)}";
            Integer permission = null;
            CallableStatement cs = Session.prepareCall(sql);
            int in = 0;
            for (DomUserCongregation object : list) {
                in = 0;
                cs.setObject(++in, object.getUserId(), Types.INTEGER);
                cs.setObject(++in, object.getCongregationId(), Types.INTEGER);
                // the highest granted access wins: read = 0, write = 1, admin = 2
                permission = null;
                if (object.isReadAccess()) {
                    permission = 0;
                }
                if (object.isWriteAccess()) {
                    permission = 1;
                }
                if (object.isAdminAccess()) {
                    permission = 2;
                }
                // If no access flag is set, permission stays null and is bound as SQL NULL. For
                // example, read and write both true end at 1, because the write check runs after
                // the read check.
                cs.setObject(++in, permission, Types.INTEGER);
                cs.execute();
            }
            cs.close();
            // The commit is reached only after every entry has executed; an SQLException from any
            // call leaves the method before this point.
            Session.connection().commit();
            return 0;
        }
    }

    /**
     * Reads every remaining row into a DomUser using the given column names; the caller closes rs.
     */
    public static List<DomUser> fromResultSet(ResultSet rs, Set<String> fields) throws SQLException{
        List<DomUser> result = new ArrayList<DomUser>();
        while (rs.next()){
            result.add(new DomUser(rs,fields));
        }
        return result;
    }

    @Override
    public int create(DomUser object) throws SQLException {
        String sql = "{?=call create_user(?,?,?,?,?)}";
        CallableStatement cs = Session.prepareCall(sql);
        // Index 1 is the returned id, so congregation, person, username, the access flag and the
        // password take indexes 2 to 6.
        int in = 1;
        int out = 0;
        cs.registerOutParameter(++out, Types.INTEGER);
        cs.setObject(++in,object.getCongregationId(), java.sql.Types.INTEGER);
        cs.setObject(++in,object.getPersonId(), java.sql.Types.INTEGER);
        cs.setString(++in, object.getUsername());
        // access level 1 is passed to the database as a boolean flag
        if (object.getAccessLevel() == 1 ){
            cs.setObject(++in,true,java.sql.Types.BOOLEAN);
        } else {
            // Every level other than 1, for example 0 or 2, is sent as false.
            cs.setObject(++in,false, java.sql.Types.BOOLEAN);
        }
        cs.setString(++in, object.getPassword());
        cs.execute();
        // The value create_user returns at index 1 is handed back as the new user's id.
        int id = cs.getInt(1);
        cs.close();
        return id;
    }

    @Override
    public DomUser get(int objectID) throws SQLException, ObjectNotFound {
        String sql =
                "SELECT id, username, person_id, access_level, congregation_id " +
                        "  FROM v_my_users " +
                        " WHERE admin_access = TRUE AND id = ?";
        PreparedStatement ps = Session.prepareStatement(sql);
        ps.setObject(1, objectID, Types.INTEGER);
        ResultSet rs = ps.executeQuery();
        List<DomUser> lst = fromResultSet(rs,Util.createStringSet(
                "id",
                "username",
                "person_id",
                "access_level",
                "congregation_id")
        );
        rs.close();
        ps.close();
        // An id outside the admin-visible users of v_my_users yields no row and is reported as
        // ObjectNotFound.
        if (lst.isEmpty()){
            throw new ObjectNotFound(objectID);
        }
        return lst.get(0);
    }

    @Override
    public void modify(DomUser object) throws SQLException {
        String sql = "{?=call modify_user(?,?,?,?,?)}";
        CallableStatement cs = Session.prepareCall(sql);
        // The argument order differs from create_user: id at 2, the password passed through Util.c
        // at 3, then congregation, person and the access flag at 4 to 6.
        int in = 1;
        int out = 0;
        cs.registerOutParameter(++out, Types.INTEGER);
        cs.setObject(++in,object.getId(),Types.INTEGER);
        cs.setString(++in, Util.c(object.getPassword()));
        cs.setObject(++in,object.getCongregationId(), java.sql.Types.INTEGER);
        cs.setObject(++in,object.getPersonId(), java.sql.Types.INTEGER);
        // access level 1 is passed to the database as a boolean flag
        if (object.getAccessLevel() == 1 ){
            cs.setObject(++in,true,java.sql.Types.BOOLEAN);
        } else {
            cs.setObject(++in,false, java.sql.Types.BOOLEAN);
        }
        cs.execute();
        cs.close();
    }

    @Override
    public void delete(int objectID) throws SQLException, ObjectNotFound {
        // delete_user is called without a result parameter, so the id is bound at index 1.
        String sql = "{call delete_user(?)}";
        CallableStatement cs = Session.prepareCall(sql);
        cs.setObject(1,objectID,Types.INTEGER);
        cs.execute();
        cs.close();
    }

    @Override
    public List<UserResult> search(UserExpression expression) throws SQLException {
        return null; //TODO not implemented
    }
}
