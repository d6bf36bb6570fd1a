package eelk.koguja.lib.search;

import java.sql.Date;

/**
 * The criteria of a church event of one person: baptism, confirmation or funeral.
 */
public abstract class PersonEventExpression extends EventExpression {
	public final Criterion<String> lastName = new Criterion<>();
	public final Criterion<String> firstName = new Criterion<>();
	public final Criterion<Date> birthDate = new Criterion<>();
	/**
	 * Whole years; a null end leaves that side of the range open.
	 */
	public final Criterion<Integer> ageFrom = new Criterion<>();
	public final Criterion<Integer> ageTo = new Criterion<>();
	public final Criterion<Integer> sex = new Criterion<>();
}
