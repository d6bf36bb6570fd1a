package eelk.koguja.lib.search;

/**
 * Criteria of a bank search, which is not offered.
 */
public class BankExpression {
}
