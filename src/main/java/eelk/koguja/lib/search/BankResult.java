package eelk.koguja.lib.search;

/**
 * A bank search result, which is not offered.
 */
public class BankResult {
}
