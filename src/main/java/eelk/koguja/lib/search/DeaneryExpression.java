package eelk.koguja.lib.search;

/**
 * Criteria of a deanery search, which is not offered.
 */
public class DeaneryExpression {
}
