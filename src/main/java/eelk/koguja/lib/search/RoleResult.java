package eelk.koguja.lib.search;

/**
 * A role search result, which is not offered.
 */
public class RoleResult {
}
