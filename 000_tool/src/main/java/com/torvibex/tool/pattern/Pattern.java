package com.torvibex.tool.pattern;

/**
 * Wildcard patterns: '*' matches any sequence of characters (also none), '?' any one character; any other
 * character matches itself.
 */
public final class Pattern {

    private Pattern() {
    }

    /** Returns true if the whole text matches the pattern. */
    public static boolean matches(String text, String pattern) {
        int t = 0, p = 0, starP = -1, starT = 0;
        while (t < text.length()) {
            if (p < pattern.length() && (pattern.charAt(p) == '?' || pattern.charAt(p) == text.charAt(t))) {
                t++;
                p++;
            } else if (p < pattern.length() && pattern.charAt(p) == '*') {
                starP = p++;
                starT = t;
            } else if (starP >= 0) {
                p = starP + 1;
                t = ++starT;
            } else {
                return false;
            }
        }
        while (p < pattern.length() && pattern.charAt(p) == '*') p++;
        return p == pattern.length();
    }
}
