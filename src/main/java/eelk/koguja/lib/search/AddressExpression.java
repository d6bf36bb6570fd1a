package eelk.koguja.lib.search;

/**
 * Criteria of a address search, which is not offered.
 */
public class AddressExpression {
}
