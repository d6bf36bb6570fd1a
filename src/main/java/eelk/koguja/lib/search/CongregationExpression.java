package eelk.koguja.lib.search;

/**
 * Criteria of a congregation search, which is not offered.
 */
public class CongregationExpression {
}
