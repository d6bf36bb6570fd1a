package eelk.koguja.lib.model;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Comparator;
import java.util.Set;

/**
 * An attribute as a search criterion: whether it is used, and whether the person must have it.
 */
public class DomAttributeSearch extends DomAttribute implements Cloneable, Comparable<DomAttributeSearch> {

	/**
	 * Rank ascending with a null rank last, then name with null last. Ranks 2, null and 1 sort as
	 * 1, 2, null.
	 */
	private static final Comparator<DomAttribute> ORDER = Comparator
			.comparing(DomAttribute::getRank, Comparator.nullsLast(Comparator.<Integer>naturalOrder()))
			.thenComparing(DomAttribute::getName, Comparator.nullsLast(Comparator.<String>naturalOrder()));

	private boolean usedInSearch;
	private boolean isYes;

	public DomAttributeSearch(ResultSet rs, Set<String> fields) throws SQLException {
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
	public DomAttributeSearch clone() {
		try {
			// The copy is shallow, but the shared name and rank are immutable, so the flags are
			// all that differ.
			return (DomAttributeSearch) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Ordered by rank, then name, as the attributes are listed; a missing rank goes last.
	 */
	@Override
	public int compareTo(DomAttributeSearch o) {
		return ORDER.compare(this, o);
	}
}
