/*
 * Holds the search criteria that baptism, confirmation, funeral and wedding searches share. Each
 * field is a final Criterion, and only its value changes; a null value leaves that criterion out.
 */
package eelk.koguja.lib.search;

import java.sql.Date;
import java.sql.Time;

/**
 * The criteria the searches of church events share. Names take * and ? as wildcards.
 */
public abstract class EventExpression {
	public final Criterion<String> documentNumberFrom = new Criterion<>();
	public final Criterion<String> documentNumberTo = new Criterion<>();
	public final Criterion<Integer> congregation = new Criterion<>();
	public final Criterion<Integer> state = new Criterion<>();
	public final Criterion<Integer> stateExcept = new Criterion<>();
	/**
	 * Each end of a date or time range is its own criterion, so either end can be null on its own.
	 */
	public final Criterion<Date> eventDateStart = new Criterion<>();
	public final Criterion<Date> eventDateEnd = new Criterion<>();
	public final Criterion<Date> appDateStart = new Criterion<>();
	public final Criterion<Date> appDateEnd = new Criterion<>();
	public final Criterion<Time> eventTimeStart = new Criterion<>();
	public final Criterion<Time> eventTimeEnd = new Criterion<>();
	public final Criterion<Integer> place = new Criterion<>();
	public final Criterion<String> participantFirstName = new Criterion<>();
	public final Criterion<String> participantLastName = new Criterion<>();
}
