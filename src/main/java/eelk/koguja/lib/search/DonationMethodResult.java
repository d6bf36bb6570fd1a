package eelk.koguja.lib.search;

/**
 * A donation method search result, which is not offered.
 */
public class DonationMethodResult {
}
