/*
 * Adds names and birth dates for both spouses to the shared event criteria of a wedding search.
 */
package eelk.koguja.lib.search;

import java.sql.Date;

/**
 * Criteria of a wedding search.
 */
public class WeddingExpression extends EventExpression {
	/**
	 * Bride and groom are filtered separately, so a criterion set on one never matches the other.
	 */
	public final Criterion<String> brideLastName = new Criterion<>();
	public final Criterion<String> brideFirstName = new Criterion<>();
	public final Criterion<Date> brideBirthDate = new Criterion<>();
	public final Criterion<String> groomLastName = new Criterion<>();
	public final Criterion<String> groomFirstName = new Criterion<>();
	public final Criterion<Date> groomBirthDate = new Criterion<>();
}
