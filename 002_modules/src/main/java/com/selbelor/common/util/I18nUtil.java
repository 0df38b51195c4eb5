package com.selbelor.common.util;

/** Texts for the user: the default text of a key, its ${0}, ${1}... filled from the arguments. */
public class I18nUtil {

    public static String translate(String key, String defaultText) {
        return translate(key, defaultText, new String[0]);
    }

    public static String translate(String key, String defaultText, String[] args) {
        String text = defaultText == null ? key : defaultText;
        for (int i = 0; i < args.length; i++) {
            text = text.replace("${" + i + "}", String.valueOf(args[i]));
        }
        return text;
    }
}
