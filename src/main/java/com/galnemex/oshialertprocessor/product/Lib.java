package com.galnemex.oshialertprocessor.product;

import java.security.SecureRandom;

/**
 * Random helpers.
 */
public class Lib
{
    private static final String RANDOM_STRING_CHARACTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * A random string of letters and digits, e.g. for an auth token or a queue id.
     */
    public static String generateRandomString(int length)
    {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++)
        {
            sb.append(RANDOM_STRING_CHARACTERS.charAt(RANDOM.nextInt(RANDOM_STRING_CHARACTERS.length())));
        }
        return sb.toString();
    }

    /**
     * A random number from min to max, both included.
     */
    public static int getRandomNumberInRange(int min, int max)
    {
        return min + RANDOM.nextInt(max - min + 1);
    }
}
