package eelk.koguja.lib.search;

/**
 * Criteria of a donation method search, which is not offered.
 */
public class DonationMethodExpression {
}
