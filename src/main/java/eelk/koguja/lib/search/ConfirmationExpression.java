package eelk.koguja.lib.search;

/**
 * Criteria of a confirmation search.
 */
public class ConfirmationExpression extends PersonEventExpression {
}
