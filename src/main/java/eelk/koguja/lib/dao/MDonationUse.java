/*
 * Maps donation intended uses between the v_donation_intended_uses view and DomDonationUse
 * objects, and writes changes through the stored functions create_donation_intended_use,
 * modify_donation_intended_use and delete_donation_intended_use. Both readers run a query with one
 * bound id and pass the rows through fromResultSet with the same three-column field set. Every
 * statement is obtained from Session, so each call runs on whatever connection Session currently
 * provides. The instance is a lazily created singleton.
 */
package eelk.koguja.lib.dao;

import eelk.koguja.lib.Session;
import eelk.koguja.lib.model.DomDonationUse;
import eelk.koguja.lib.model.ObjectNotFound;
import eelk.koguja.lib.search.DonationUseExpression;
import eelk.koguja.lib.search.DonationUseResult;
import eelk.koguja.lib.util.Util;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class MDonationUse extends Model<DomDonationUse, DonationUseExpression, DonationUseResult> {

    private static MDonationUse theInstance = null;

    private MDonationUse() {
    }

    /**
     * Returns the single shared instance, creating it on the first call.
     */
    public static MDonationUse instance() {
        if (theInstance == null)
            theInstance = new MDonationUse();
        return theInstance;
    }

    public static List<DomDonationUse> listDonationUses(int congregationId) throws SQLException {
        String sql = "SELECT id, name, congregation_id FROM v_donation_intended_uses WHERE congregation_id = ?";
        PreparedStatement ps = Session.prepareStatement(sql);
        ps.setObject(1, congregationId, Types.INTEGER);
        ResultSet rs = ps.executeQuery();

        // The field set tells DomDonationUse which columns to read, so it must name the same
        // columns as the SELECT list.
        List<DomDonationUse> lst = fromResultSet(rs, Util.createStringSet("id", "name", "congregation_id"));

        rs.close();
        ps.close();

        return lst;
    }

    /**
     * Reads from the cursor's current position to the end, one object per row; an empty result
     * gives an empty list. The caller keeps ownership of rs and must close it.
     */
    public static List<DomDonationUse> fromResultSet(ResultSet rs, Set<String> fields) throws SQLException {
        List<DomDonationUse> result = new ArrayList<DomDonationUse>();
        while (rs.next()) {
            result.add(new DomDonationUse(rs, fields));
        }
        return result;
    }

    @Override
    public int create(DomDonationUse object) throws SQLException {
        String sql = "{?=call create_donation_intended_use(?,?)}";
        CallableStatement cs = Session.prepareCall(sql);
        // Position 1 is the function's return value, so in starts at 1 and is incremented before
        // each setter: the name lands at 2 and the congregation id at 3.
        int in = 1;
        int out = 0;

        out++;
        cs.registerOutParameter(out, Types.INTEGER);
        in++;
        cs.setString(in, object.getName());
        in++;
        // setObject with Types.INTEGER sends SQL NULL if the getter returns null.
        cs.setObject(in, object.getCongregationId(), Types.INTEGER);

        cs.execute();
        // The function's integer result is returned as the new id; getInt gives 0 if the function
        // returned NULL.
        int id = cs.getInt(1);
        cs.close();
        return id;
    }

    @Override
    public DomDonationUse get(int objectID) throws SQLException, ObjectNotFound {
        String sql = "SELECT id, name, congregation_id FROM v_donation_intended_uses WHERE id = ?";
        PreparedStatement ps = Session.prepareStatement(sql);
        ps.setObject(1, objectID, Types.INTEGER);
        ResultSet rs = ps.executeQuery();

        List<DomDonationUse> lst = fromResultSet(rs, Util.createStringSet("id", "name", "congregation_id"));

        rs.close();
        ps.close();

        // No matching row raises ObjectNotFound; if several rows match, the first one is returned.
        if (lst.isEmpty())
            throw new ObjectNotFound(objectID);
        return lst.get(0);
    }

    @Override
    public void modify(DomDonationUse object) throws SQLException {
        String sql = "{?=call modify_donation_intended_use(?,?)}";
        CallableStatement cs = Session.prepareCall(sql);
        int in = 1;
        int out = 0;

        out++;
        cs.registerOutParameter(out, Types.INTEGER);
        in++;
        cs.setObject(in, object.getId(), Types.INTEGER);
        in++;
        cs.setString(in, object.getName());

        // The return value is registered because the call syntax has a result placeholder, but it
        // is not read.
        cs.execute();
        cs.close();
    }

    @Override
    public void delete(int objectID) throws SQLException, ObjectNotFound {
        String sql = "{?=call delete_donation_intended_use(?)}";
        CallableStatement cs = Session.prepareCall(sql);
        int in = 1;
        int out = 0;

        out++;
        cs.registerOutParameter(out, Types.INTEGER);
        in++;
        cs.setObject(in, objectID, Types.INTEGER);

        cs.execute();
        cs.close();
    }

    @Override
    public List<DonationUseResult> search(DonationUseExpression expression) throws SQLException {
        return null;
    }
}
