package eelk.koguja.lib.search;

/**
 * A attribute search result, which is not offered.
 */
public class AttributeResult {
}
