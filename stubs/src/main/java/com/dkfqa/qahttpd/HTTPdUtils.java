// Replaces the absent web server library com.dkfqa.qahttpd; written from the project's callers.
package com.dkfqa.qahttpd;

import java.util.regex.Pattern;

/**
 * Static helpers.
 */
public class HTTPdUtils
{
    /** Whole-string match; "*" stands for any run of characters and "?" for one. */
    public static boolean matchToWildcardString(String value, String wildcardString)
    {
        StringBuilder regex = new StringBuilder();
        for (char c : wildcardString.toCharArray())
            regex.append(c == '*' ? ".*" : c == '?' ? "." : Pattern.quote(String.valueOf(c)));
        return Pattern.matches(regex.toString(), value);
    }
}
