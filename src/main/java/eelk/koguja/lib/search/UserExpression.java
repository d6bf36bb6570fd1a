package eelk.koguja.lib.search;

/**
 * Criteria of a user search, which is not offered.
 */
public class UserExpression {
}
