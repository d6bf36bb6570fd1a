package eelk.koguja.lib.model;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Set;

/**
 * A bank as a search criterion: whether it is used, and whether it must match.
 */
public class DomBankSearch extends DomBank implements Cloneable, Comparable<DomBankSearch> {

	private boolean usedInSearch;
	private boolean isYes;

	public DomBankSearch(ResultSet rs, Set<String> fields) throws SQLException {
		super(rs, fields);
		// Missing or NULL flags read as false.
		usedInSearch = Boolean.TRUE.equals(getBoolean(rs, fields, "used_in_search"));
		isYes = Boolean.TRUE.equals(getBoolean(rs, fields, "is_yes"));
	}

	public boolean isUsedInSearch() {
		return usedInSearch;
	}

	public void setUsedInSearch(boolean usedInSearch) {
		this.usedInSearch = usedInSearch;
	}

	public boolean isYes() {
		return isYes;
	}

	public void setYes(boolean isYes) {
		this.isYes = isYes;
	}

	/**
	 * A copy, so the flags can change without touching the original.
	 */
	@Override
	public DomBankSearch clone() {
		try {
			return (DomBankSearch) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Ordered by id, as the banks are listed.
	 */
	@Override
	public int compareTo(DomBankSearch o) {
		// Integer.compare rather than subtraction, which would overflow for ids far apart.
		return Integer.compare(getId(), o.getId());
	}
}
