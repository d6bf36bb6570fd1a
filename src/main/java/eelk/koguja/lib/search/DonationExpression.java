package eelk.koguja.lib.search;

import java.sql.Date;

/**
 * Criteria of a donation search; with searchHistory true the stored versions are searched, also by
 * the date they were stored.
 */
public class DonationExpression {
	public final Criterion<Integer> donationFrom = new Criterion<>();
	public final Criterion<String> lastName = new Criterion<>();
	public final Criterion<String> firstName = new Criterion<>();
	public final Criterion<Integer> group = new Criterion<>();
	/**
	 * java.sql.Date carries a day and no time of day.
	 */
	public final Criterion<Date> dateFrom = new Criterion<>();
	public final Criterion<Date> dateTo = new Criterion<>();
	public final Criterion<Integer> congregation = new Criterion<>();
	public final Criterion<Double> amountFrom = new Criterion<>();
	public final Criterion<Double> amountTo = new Criterion<>();
	/**
	 * A Boolean criterion: unset is null, not false, unlike the full member flags of
	 * PersonExpression.
	 */
	public final Criterion<Boolean> searchHistory = new Criterion<>();
	public final Criterion<Date> historyFrom = new Criterion<>();
	public final Criterion<Date> historyTo = new Criterion<>();
}
