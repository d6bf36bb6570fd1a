package eelk.koguja.lib.search;

/**
 * Criteria of a role search, which is not offered.
 */
public class RoleExpression {
}
