/*
 * Reads and writes roles in the database through the Session connection. Listing and single lookup
 * query the v_roles view and map each row into a DomRole via fromResultSet. Create, modify and
 * delete call stored functions whose first JDBC parameter is the registered integer return value.
 * One shared instance is handed out lazily by instance(), while the listing method is static and
 * needs no instance.
 */
package eelk.koguja.lib.dao;

import eelk.koguja.lib.Session;
import eelk.koguja.lib.model.DomRole;
import eelk.koguja.lib.model.ObjectNotFound;
import eelk.koguja.lib.search.RoleExpression;
import eelk.koguja.lib.search.RoleResult;
import eelk.koguja.lib.util.Util;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class MRole extends Model<DomRole,RoleExpression,RoleResult>{

    private static MRole theInstance;


    private MRole(){}
    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static MRole instance(){
        if (theInstance == null){
            theInstance = new MRole();
        }
        return theInstance;
    }
    public static List<DomRole> listRoles() throws SQLException {
        String sql = "SELECT id, name FROM v_roles";
        PreparedStatement ps = Session.prepareStatement(sql);
        ResultSet rs = ps.executeQuery();
        // Only id and name are selected, so the field set given to DomRole names exactly those two
        // columns.
        List<DomRole> lst = fromResultSet(rs,Util.createStringSet(
                "id",
                "name")
        );
        rs.close();
        ps.close();
        return lst;
    }

    /**
     * Consumes the result set from its current position to the end, building one DomRole per
     * remaining row from the given column names; an empty result yields an empty list, and the
     * caller still closes rs.
     */
    public static List<DomRole> fromResultSet(ResultSet rs, Set<String> fields) throws SQLException {

        List<DomRole> result = new ArrayList<DomRole>();
        while(rs.next()){
            result.add(new DomRole(rs, fields));
        }
        return result;
    }

    @Override
    public int create(DomRole object) throws SQLException {
        String sql = "{?=call create_role(?)}";
        CallableStatement cs = Session.prepareCall(sql);
        // Parameter 1 is the function result, so input indexes start after it: ++out registers
        // index 1 and ++in makes the name parameter index 2.
        int in = 1;
        int out = 0;
        cs.registerOutParameter(++out, Types.INTEGER);
        cs.setString(++in,object.getName());
        cs.execute();
        // Index 1 holds the value returned by create_role, which is handed back as the new role's
        // id.
        int id = cs.getInt(1);
        cs.close();
        return id;
    }

    @Override
    public DomRole get(int objectID) throws SQLException, ObjectNotFound {
        String sql = "SELECT id, name FROM v_roles WHERE id = ?";
        PreparedStatement ps = Session.prepareStatement(sql);
        ps.setObject(1, objectID, Types.INTEGER);
        ResultSet rs = ps.executeQuery();
        List<DomRole> lst = fromResultSet(rs,Util.createStringSet(
                "id",
                "name")
        );
        rs.close();
        ps.close();
        // No matching row means the id is unknown to v_roles; when rows exist only the first is
        // returned.
        if (lst.isEmpty()){
            throw new ObjectNotFound(objectID);
        }
        return lst.get(0);
    }

    @Override
    public void modify(DomRole object) throws SQLException {
        String sql = "{?=call modify_role(?,?)}";
        CallableStatement cs = Session.prepareCall(sql);
        int in = 1;
        int out = 0;
        cs.registerOutParameter(++out, Types.INTEGER);
        // With the return value at index 1, the id goes to index 2 and the name to index 3.
        cs.setObject(++in, object.getId(), java.sql.Types.INTEGER);
        cs.setString(++in,object.getName());
        cs.execute();
        cs.close();
    }

    @Override
    public void delete(int objectID) throws SQLException, ObjectNotFound {
        String sql = "{?=call delete_role(?)}";
        CallableStatement cs = Session.prepareCall(sql);
        int in = 1;
        int out = 0;
        cs.registerOutParameter(++out, Types.INTEGER);
        cs.setObject(++in, objectID, java.sql.Types.INTEGER);
        cs.execute();
        cs.close();
    }

    @Override
    public List<RoleResult> search(RoleExpression expression) throws SQLException {
        return null;
    }
}
