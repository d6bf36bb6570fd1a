package eelk.koguja.lib.search;

/**
 * A donation type search result, which is not offered.
 */
public class DonationTypeResult {
}
