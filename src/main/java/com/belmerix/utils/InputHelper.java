/*
 * Null or whitespace-only text counts as empty. isLanguageIsEgypt is true when the default
 * locale's language is "ar".
 */
package com.belmerix.utils;

import java.util.Locale;

public class InputHelper {

    public static boolean isEmpty(String text) {
        return text == null || text.trim().isEmpty();
    }

    public static boolean isNotEmpty(String text) {
        return !isEmpty(text);
    }

    public static boolean isLanguageIsEgypt() {
        return "ar".equals(Locale.getDefault().getLanguage());
    }
}
