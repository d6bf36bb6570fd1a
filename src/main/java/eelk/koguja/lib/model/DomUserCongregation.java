/*
 * The DomAccess constructor reads its columns from the row first, and then user_id is added,
 * staying null when unread or NULL. The no-argument form leaves everything to the setters.
 */
package eelk.koguja.lib.model;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Set;

/**
 * A user's rights in a congregation.
 */
public class DomUserCongregation extends DomAccess {

	private Integer userId;

	public DomUserCongregation() {
	}

	public DomUserCongregation(ResultSet rs, Set<String> fields) throws SQLException {
		super(rs, fields);
		userId = getInteger(rs, fields, "user_id");
	}

	public Integer getUserId() {
		return userId;
	}

	public void setUserId(Integer userId) {
		this.userId = userId;
	}
}
