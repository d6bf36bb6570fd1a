package eelk.koguja.lib.search;

/**
 * A deanery search result, which is not offered.
 */
public class DeaneryResult {
}
