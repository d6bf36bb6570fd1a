/*
 * Collects every filter of a person search as a set of Criterion fields. A field whose value is
 * null is meant to filter nothing. The fields are final, so a form can keep one expression and
 * only set or clear values. Ranges such as ages, birth day and month, donation amounts and dates,
 * death dates and event dates are split into separate from and to criteria, so each end may be
 * given alone.
 */
package eelk.koguja.lib.search;

import java.sql.Date;

/**
 * Criteria of a person search. The full member flags are false, not null, when unset. Attributes
 * are lists of attribute ids separated by commas.
 */
public class PersonExpression {
	public final Criterion<String> lastName = new Criterion<>();
	public final Criterion<String> firstName = new Criterion<>();
	public final Criterion<String> code = new Criterion<>();
	public final Criterion<Integer> congregation = new Criterion<>();
	/**
	 * These two start as Boolean.FALSE, not null, so a test for a null value treats them as set.
	 * Only their true or false value carries meaning.
	 */
	public final Criterion<Boolean> fullMemberLastYear = new Criterion<>(false);
	public final Criterion<Boolean> fullMemberThisYear = new Criterion<>(false);
	public final Criterion<Integer> ageFrom = new Criterion<>();
	public final Criterion<Integer> ageTo = new Criterion<>();
	/**
	 * Day and month are separate integers, so a birthday range such as 15.3 to 20.4 needs all four
	 * criteria.
	 */
	public final Criterion<Integer> dayOfBirthFrom = new Criterion<>();
	public final Criterion<Integer> monthOfBirthFrom = new Criterion<>();
	public final Criterion<Integer> dayOfBirthTo = new Criterion<>();
	public final Criterion<Integer> monthOfBirthTo = new Criterion<>();
	public final Criterion<String> city = new Criterion<>();
	public final Criterion<String> postcode = new Criterion<>();
	public final Criterion<String> comment = new Criterion<>();
	public final Criterion<Integer> sex = new Criterion<>();
	/**
	 * The value is a text such as "3,7,12". Nothing here parses or checks it, and an empty text
	 * still counts as set.
	 */
	public final Criterion<String> positiveAttributes = new Criterion<>();
	public final Criterion<String> negativeAttributes = new Criterion<>();
	public final Criterion<Integer> group = new Criterion<>();
	public final Criterion<Double> donationFrom = new Criterion<>();
	public final Criterion<Double> donationTo = new Criterion<>();
	public final Criterion<Date> donationDateFrom = new Criterion<>();
	public final Criterion<Date> donationDateTo = new Criterion<>();
	public final Criterion<Integer> donationType = new Criterion<>();
	public final Criterion<Date> deathDateFrom = new Criterion<>();
	public final Criterion<Date> deathDateTo = new Criterion<>();
	public final Criterion<Integer> eventType = new Criterion<>();
	public final Criterion<Date> eventDateFrom = new Criterion<>();
	public final Criterion<Date> eventDateTo = new Criterion<>();
}
