/*
 * Detects whether a string contains any character from the common CJK ideograph range.
 */
package obrolio.common.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LanguageUtil {

    private static Pattern p = Pattern.compile("[\\u4e00-\\u9fa5]+"); // unicode range of common Chinese characters

    /**
     * find succeeds on the first match anywhere in the string, so "abc" gives false and "a我的"
     * gives true.
     */
    public static boolean isChiness(String s) {
        Matcher result = p.matcher(s);

        return result.find();
    }

    public static void main(String[] args) {
        System.out.println(isChiness("abc"));
        System.out.println(isChiness("a我的"));
    }
}
