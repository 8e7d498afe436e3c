// Replaces the absent library com.galnemex.tools.lib; written from the project's callers.
package com.galnemex.tools.lib;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * URL helpers.
 */
public class ParseURL
{
    /** Percent-encodes one value of an application/x-www-form-urlencoded body (UTF-8). */
    public static String plainTextToEscapedText(String plainText)
    {
        return URLEncoder.encode(plainText, StandardCharsets.UTF_8);
    }
}
