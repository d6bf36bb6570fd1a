package eelk.koguja.lib.search;

/**
 * A user search result, which is not offered.
 */
public class UserResult {
}
