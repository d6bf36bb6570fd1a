/*
 * Data access for deaneries. A lazily created single instance serves the Model operations.
 * listDeaneries and get both read id and name from v_deaneries and map the rows through the public
 * fromResultSet. create, modify and delete each call the matching database function with an
 * integer return registered at parameter 1, so arguments start at index 2. get throws
 * ObjectNotFound for a missing id, and search returns null.
 */
package eelk.koguja.lib.dao;

import eelk.koguja.lib.Session;
import eelk.koguja.lib.model.DomDeanery;
import eelk.koguja.lib.model.ObjectNotFound;
import eelk.koguja.lib.search.DeaneryExpression;
import eelk.koguja.lib.search.DeaneryResult;
import eelk.koguja.lib.util.Util;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class MDeanery extends Model<DomDeanery, DeaneryExpression, DeaneryResult> {

    /**
     * Null until the first call to instance().
     */
    private static MDeanery theInstance;

    private MDeanery() {

    }

    /**
     * @return the shared instance
     */
    public static MDeanery instance() {
        if (theInstance == null) {
            theInstance = new MDeanery();
        }
        return theInstance;
    }

    /**
     * List available ArrayList / Deanery / id / name from the database
     * 
     * @return An array list.
     * @throws SQLException 
     */
    public static List<DomDeanery> listDeaneries() throws SQLException {

        // The query has no ORDER BY, so deaneries come back in whatever order the view yields.
        String sql = "SELECT id, name FROM v_deaneries";

        PreparedStatement ps = Session.prepareStatement(sql);
        ResultSet rs = ps.executeQuery();
        List<DomDeanery> lst = fromResultSet(rs, Util.createStringSet(new String[] { "id", "name" }));
        rs.close();
        ps.close();
        return lst;
    }

    /**
     * Builds a list of deaneries from the rows of the result set.
     * @param rs
     * @param fields
     * @return
     * @throws SQLException
     */
    public static List<DomDeanery> fromResultSet(ResultSet rs, Set<String> fields) throws SQLException {
        // Reads from the current cursor position to the end, giving an empty list when there are
        // no rows; the caller closes the result set.
        List<DomDeanery> result = new ArrayList<DomDeanery>();
        while (rs.next()) {
            result.add(new DomDeanery(rs, fields));
        }
        return result;
    }

    /**
     * @return value returned by create_deanery
     */
    @Override
    public int create(DomDeanery object) throws SQLException {
        // Returns the value of create_deanery, which getInt turns into 0 if the function returned
        // NULL.
        String sql = "{?=call create_deanery(?)}";

        CallableStatement cs = Session.prepareCall(sql);
        int out = 0, in = 1;
        cs.registerOutParameter(++out, Types.INTEGER);
        cs.setString(++in, object.getName());
        cs.execute();
        int id = cs.getInt(1);
        cs.close();
        return id;
    }

    /**
     * Saves the name of an existing deanery.
     */
    @Override
    public void modify(DomDeanery object) throws SQLException {
        // Binds the id at index 2 and the name at index 3 after the registered return at index 1.
        String sql = "{?=call modify_deanery(?,?)}";

        CallableStatement cs = Session.prepareCall(sql);
        int out = 0, in = 1;
        cs.registerOutParameter(++out, Types.INTEGER);
        cs.setObject(++in, object.getId(), Types.INTEGER);
        cs.setString(++in, object.getName());
        cs.execute();
        cs.close();
    }

    @Override
    public DomDeanery get(int objectID) throws SQLException, ObjectNotFound {

        // Reuses fromResultSet and takes the first element, so if several rows had the id only the
        // first would be returned.
        String sql = "SELECT id, name FROM v_deaneries WHERE id = ?";

        PreparedStatement ps = Session.prepareStatement(sql);
        ps.setObject(1, objectID, Types.INTEGER);
        ResultSet rs = ps.executeQuery();
        List<DomDeanery> lst = fromResultSet(rs, Util.createStringSet(new String[] { "id", "name" }));
        rs.close();
        ps.close();
        // An empty list means no deanery has the id; ObjectNotFound is thrown only after the
        // statement is closed.
        if (lst.isEmpty()) {
            throw new ObjectNotFound(objectID);
        }
        return lst.get(0);
    }

    /**
     * Deletes the deanery with the given id.
     */
    @Override
    public void delete(int objectID) throws SQLException, ObjectNotFound {
        String sql = "{?=call delete_deanery(?)}";

        CallableStatement cs = Session.prepareCall(sql);
        int out = 0, in = 1;
        cs.registerOutParameter(++out, Types.INTEGER);
        // The id is bound with setObject and Types.INTEGER at index 2, after the registered return
        // value.
        cs.setObject(++in, objectID, Types.INTEGER);
        cs.execute();
        cs.close();
    }

    /**
     * Supposed to filter the deaneries search object, not implemented
     * Required by inheritance/interface, but does nothing
     * @return  null;
     */
    @Override
    public List<DeaneryResult> search(DeaneryExpression expression) throws SQLException {

        // Returns null instead of a list, so callers must check for null.
        return null;
    }
}
