package eelk.koguja.lib.model;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.HashSet;
import java.util.Set;

/**
 * Reads a data object's fields from a result row. Each reader gives null for a column that is not
 * among the fields to read, and for a NULL value.
 */
abstract class DomObject {

	/**
	 * @return the names of all columns of the row
	 */
	static Set<String> columns(ResultSet rs) throws SQLException {
		// Uses column labels, so a column selected AS x is matched as x. Duplicate labels collapse
		// into one entry.
		ResultSetMetaData md = rs.getMetaData();
		// A new set on each call, so callers may remove names from it, as DomPersonAddress does.
		Set<String> result = new HashSet<String>();
		for (int i = 1; i <= md.getColumnCount(); i++) {
			result.add(md.getColumnLabel(i));
		}
		return result;
	}

	static Integer getInteger(ResultSet rs, Set<String> fields, String column) throws SQLException {
		// getObject with a type gives null for SQL NULL, where getInt would give 0.
		return fields.contains(column) ? rs.getObject(column, Integer.class) : null;
	}

	static Boolean getBoolean(ResultSet rs, Set<String> fields, String column) throws SQLException {
		return fields.contains(column) ? rs.getObject(column, Boolean.class) : null;
	}

	static String getString(ResultSet rs, Set<String> fields, String column) throws SQLException {
		// Names are matched exactly and case-sensitively against the set. A column missing from
		// fields is never asked of the row.
		return fields.contains(column) ? rs.getString(column) : null;
	}

	static Date getDate(ResultSet rs, Set<String> fields, String column) throws SQLException {
		return fields.contains(column) ? rs.getDate(column) : null;
	}

	static Time getTime(ResultSet rs, Set<String> fields, String column) throws SQLException {
		return fields.contains(column) ? rs.getTime(column) : null;
	}

	static Timestamp getTimestamp(ResultSet rs, Set<String> fields, String column) throws SQLException {
		return fields.contains(column) ? rs.getTimestamp(column) : null;
	}

	static BigDecimal getBigDecimal(ResultSet rs, Set<String> fields, String column) throws SQLException {
		return fields.contains(column) ? rs.getBigDecimal(column) : null;
	}

	/**
	 * A missing or NULL id reads 0.
	 */
	static int getId(ResultSet rs, Set<String> fields, String column) throws SQLException {
		Integer id = getInteger(rs, fields, column);
		return id == null ? 0 : id;
	}
}
