package eelk.koguja.lib.search;

/**
 * Criteria of a donation type search, which is not offered.
 */
public class DonationTypeExpression {
}
