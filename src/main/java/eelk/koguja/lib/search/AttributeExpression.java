package eelk.koguja.lib.search;

/**
 * Criteria of a attribute search, which is not offered.
 */
public class AttributeExpression {
}
