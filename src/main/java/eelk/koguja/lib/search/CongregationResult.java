package eelk.koguja.lib.search;

/**
 * A congregation search result, which is not offered.
 */
public class CongregationResult {
}
