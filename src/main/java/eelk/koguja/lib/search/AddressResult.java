package eelk.koguja.lib.search;

/**
 * A address search result, which is not offered.
 */
public class AddressResult {
}
