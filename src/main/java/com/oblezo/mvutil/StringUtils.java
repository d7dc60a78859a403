package com.oblezo.mvutil;

/**
 * String helpers for "user@domain" URIs.
 */
public class StringUtils {

    /**
     * "user@domain"; only the user when there is no domain, and "" when there is no user.
     */
    public static String makeUri(String user, String domain) {
        if (user == null || user.length() == 0) {
            return "";
        }
        return (domain == null || domain.length() == 0) ? user : user + "@" + domain;
    }

    /**
     * The part before '@' (the whole text when it holds none); null for null.
     */
    public static String getFirstFromUri(String uri) {
        if (uri == null) {
            return null;
        }
        // Splits at the first '@', so "a@b@c" gives "a".
        int at = uri.indexOf('@');
        return at < 0 ? uri : uri.substring(0, at);
    }

    /**
     * The part after '@' ("" when it holds none); null for null.
     */
    public static String getSecondFromUri(String uri) {
        if (uri == null) {
            return null;
        }
        // Splits at the first '@', so "a@b@c" gives "b@c".
        int at = uri.indexOf('@');
        return at < 0 ? "" : uri.substring(at + 1);
    }
}
