package eelk.koguja.lib.search;

/**
 * Criteria of a donation use search, which is not offered.
 */
public class DonationUseExpression {
}
