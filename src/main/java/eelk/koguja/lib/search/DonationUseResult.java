package eelk.koguja.lib.search;

/**
 * A donation use search result, which is not offered.
 */
public class DonationUseResult {
}
