/*
 * Data access for congregations. Static list methods query v_congregations or v_my_congregations
 * and turn the rows into DomCongregation objects through the shared fromResultSet helper. The
 * instance methods, reached through the lazily created instance(), call the create_congregation,
 * modify_congregation and delete_congregation database functions. Every query selects a constant 0
 * as automailer_enabled, so each loaded congregation gets that value. The instance also keeps an
 * id-keyed cache that populateCashedCongs fills from listCongregations(); getCashed reads that
 * cache and needs populateCashedCongs to have run first.
 */
package eelk.koguja.lib.dao;

import eelk.koguja.lib.Session;
import eelk.koguja.lib.model.DomCongregation;
import eelk.koguja.lib.model.ObjectNotFound;
import eelk.koguja.lib.search.CongregationExpression;
import eelk.koguja.lib.search.CongregationResult;
import eelk.koguja.lib.util.IDbUtil;
import eelk.koguja.lib.util.Util;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class MCongregation extends Model<DomCongregation, CongregationExpression, CongregationResult> {

    /**
     * Null until the first call to instance(), which creates it and keeps it.
     */
    private static MCongregation theInstance;
    /*
     * Set of cached congregations
     * 
     */
    private HashMap<Integer, DomCongregation> cashedCongregations;

    private MCongregation() {

    }

    public static MCongregation instance() {
        if (theInstance == null) {
            theInstance = new MCongregation();
        }
        return theInstance;
    }

    /**
     * Lists the congregations visible through v_my_congregations, together with their write_access
     * and admin_access flags, with automailer_enabled fixed at 0.
     */
    public static List<DomCongregation> listMyCongregations() throws SQLException {
        String sql = "SELECT id, name, location, email, write_access, admin_access, deanery_id, address_id, 0 as automailer_enabled"
                + " FROM v_my_congregations";

        PreparedStatement ps = Session.prepareStatement(sql);
        ResultSet rs = ps.executeQuery();
        List<DomCongregation> lst = fromResultSet(rs, Util.createStringSet(new String[] { "id", "name", "location", "email",
                    "write_access", "admin_access", "deanery_id", "address_id", "automailer_enabled" }));
        rs.close();
        ps.close();
        return lst;
    }

    public static List<DomCongregation> listCongregations() throws SQLException {
        return listCongregations(null);
    }

    /*
     * Lists the congregations, only those of the given deanery when one is given
     * @return ArrayList(DomCongregation)
     */
    public static List<DomCongregation> listCongregations(Integer deaneryId) throws SQLException {
        return listCongregations(deaneryId, null);
    }

    /*
     * Lists the congregations, putting the one with id orderByCongId first when given
     */
    public static List<DomCongregation> listCongregations(Integer deaneryId, Integer orderByCongId) throws SQLException {
        // Builds the SQL step by step: an optional deanery filter, then an ordering that depends
        // on whether orderByCongId is given.
        String sql = "SELECT id, name, location, email, deanery_id, address_id, 0 as automailer_enabled FROM v_congregations";
        if (deaneryId != null) {
            sql += " WHERE deanery_id = ?";
        }
        if (orderByCongId != null) {
            // In PostgreSQL false sorts before true, so the row whose id equals orderByCongId
            // (where id <> ? is false) comes first and the rest follow by name. For example, with
            // orderByCongId 7, congregation 7 leads the list.
            sql += " ORDER BY id <> ?, name asc";
        } else {
            sql += " ORDER BY name asc";
        }
        PreparedStatement ps = Session.prepareStatement(sql);
        if (deaneryId != null) {
            ps.setObject(1, deaneryId, java.sql.Types.INTEGER);
        }
        if (orderByCongId != null) {
            // The placeholder index depends on whether the deanery filter added one: the index is
            // 1 without it and 2 with it.
            ps.setObject(deaneryId == null ? 1 : 2, orderByCongId, java.sql.Types.INTEGER);
        }
        // Executes, expects result to iterate.
        ResultSet rs = ps.executeQuery();
        List<DomCongregation> lst = fromResultSet(rs, Util.createStringSet(new String[] { "id", "name", "location", "email", "deanery_id",
                "address_id", "automailer_enabled" }));
        rs.close();
        ps.close();
        return lst;
    }

    /*
     * Helps to access a congregations attributes, i.e. email
     * @param Permission permission 
     * @return ArrayList 
     * 
     */
    public static List<DomCongregation> listMyCongregations(IDbUtil.Permission permission) throws SQLException {
        String sql = "SELECT id, name, location, email, deanery_id, 0 as automailer_enabled FROM v_my_congregations ";
        // Write keeps only rows with write_access and Admin only rows with admin_access; any other
        // value, including null, adds no filter and lists every visible congregation.
        if (permission == IDbUtil.Permission.Write) {
            sql += " WHERE write_access = TRUE ";
        } else if (permission == IDbUtil.Permission.Admin) {
            sql += " WHERE admin_access = TRUE ";
        }
        PreparedStatement ps = Session.prepareStatement(sql);

        ResultSet rs = ps.executeQuery();
        // address_id is neither selected nor named here, unlike in the other list queries.
        List<DomCongregation> lst = fromResultSet(rs, Util.createStringSet(new String[] { "id", "name", "location", "email", "deanery_id",
                "automailer_enabled" }));
        rs.close();
        ps.close();
        return lst;
    }

    /*
     *  Helper utility creating an array (ArrayList) 
     */
    private static List<DomCongregation> fromResultSet(ResultSet rs, Set<String> fields) throws SQLException {
        // Reads from the current cursor position to the end; the list is empty when there are no
        // rows, and the caller closes the result set.
        List<DomCongregation> result = new ArrayList<DomCongregation>();
        while (rs.next()) {
            result.add(new DomCongregation(rs, fields));
        }
        return result;
    }

    /**
     * Returns the id from create_congregation, or 0 if the function returned NULL; deanery and
     * address ids use setObject, so a null value is sent as SQL NULL.
     */
    @Override
    public int create(DomCongregation object) throws SQLException {
        String sql = "{?=call create_congregation(?, ?, ?, ?, ?)}";
        CallableStatement cs = Session.prepareCall(sql);
        int out = 0, in = 1;
        cs.registerOutParameter(++out, Types.INTEGER);
        cs.setString(++in, object.getName());
        cs.setObject(++in, object.getDeaneryId(), Types.INTEGER);
        cs.setString(++in, object.getLocation());
        cs.setString(++in, object.getEMail());
        cs.setObject(++in, object.getAddressId(), Types.INTEGER);
        cs.execute();
        int id = cs.getInt(1);
        cs.close();
        return id;
    }

    @Override
    public void modify(DomCongregation object) throws SQLException {
        // The arguments are id, name, location, e-mail and address id; the deanery is not among
        // them, so a changed deanery id is not sent by this call.
        String sql = "{?=call modify_congregation(?, ?, ?, ?, ?)}";

        CallableStatement cs = Session.prepareCall(sql);
        int out = 0, in = 1;
        cs.registerOutParameter(++out, Types.INTEGER);
        cs.setObject(++in, object.getId(), Types.INTEGER);
        cs.setString(++in, object.getName());
        cs.setString(++in, object.getLocation());
        cs.setString(++in, object.getEMail());
        cs.setObject(++in, object.getAddressId(), Types.INTEGER);
        cs.execute(); // no result set to unpack
        cs.close();
    }

    /*
     * @return
     */
    @Override
    public List<CongregationResult> search(CongregationExpression expression) throws SQLException {
        // Returns null rather than a list, so any caller has to check for null.
        return null;
    }

    /*
     * Reads the attributes from PostgreSQL database
     * @param objectId
     * @return domCongregation
     */
    @Override
    public DomCongregation get(int objectID) throws SQLException, ObjectNotFound {
        // Returns null when no row has the id, unlike the get methods of MConfirmation and
        // MDeanery, which throw ObjectNotFound.
        String sql = "SELECT *, 0 as automailer_enabled FROM v_congregations WHERE id = ?";
        PreparedStatement ps = Session.prepareStatement(sql);
        ps.setInt(1, objectID);

        ResultSet rs = ps.executeQuery();
        if (rs.next()) {
            // Uses the single-argument DomCongregation constructor, whereas the list methods pass
            // an explicit field set.
            DomCongregation domCongregation = new DomCongregation(rs);
            rs.close();
            ps.close();
            return domCongregation;
        }
        rs.close();
        ps.close();
        return null;
    }

    /*
     * Returns a congregation from the cache filled by populateCashedCongs, i.e. to read
     *   getEMail
     *   getName
     */
    public DomCongregation getCashed(int objectId) {

        // Returns null for an id that is not cached. The map is null until populateCashedCongs has
        // run, so calling getCashed earlier throws NullPointerException.
        return this.cashedCongregations.get(objectId);

    }

    /*
     * Read from PostgreSQL db and store attributes
     */
    public void populateCashedCongs() throws SQLException {
        // The map is created once and then reused. Later calls overwrite entries by id but never
        // remove ids that are no longer listed.
        if (this.cashedCongregations == null) {
            this.cashedCongregations = new HashMap<Integer, DomCongregation>();
        }

        // listCongregations() applies no deanery filter, so every congregation in v_congregations
        // is cached.
        for (DomCongregation cong : MCongregation.listCongregations()) {
            this.cashedCongregations.put(cong.getId(), cong);
        }

    }

    @Override
    public void delete(int objectID) throws SQLException, ObjectNotFound {
        String sql = "{?=call delete_congregation(?)}";

        int out = 0, in = 1;

        CallableStatement cs = Session.prepareCall(sql);
        cs.registerOutParameter(++out, Types.INTEGER);
        // The id is bound at index 2 because index 1 holds the registered integer return value.
        cs.setObject(++in, objectID, Types.INTEGER);
        cs.execute(); // no result set to unpack
        cs.close();

    }
}
