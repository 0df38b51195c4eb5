/*
 * Holds one- and two-character symbol strings as public static final fields, so string code can
 * refer to them by name.
 */
package org.jeecg.modules.drag.constant;

public class SymbolConstants {


    public static final String dot = ".";

    /**
     * Java escaping makes this a single backslash character of length 1.
     */
    public static final String backslash = "\\";

    public static final String colon = ":";

    public static final String comma = ",";

    public static final String openBrace = "{";

    public static final String closeBrace = "}";

    public static final String hash = "#";

    public static final String slash = "/";

    public static final String doubleSlash = "//";

    public static final String exclamation = "!";


    public static final String underscore = "_";

    public static final String apostrophe = "'";

    public static final String asterisk = "*";

    public static final String percent = "%";

    public static final String dollar = "$";

    public static final String ampersand = "&";

    public static final String parentDirectory = "../";

    /**
     * Windows-style form of parentDirectory: two dots then one backslash, three characters in all.
     */
    public static final String parentDirectoryWin = "..\\";

    /**
     * Two characters, # followed by {.
     */
    public static final String hashBrace  = "#{";

    public static final String doubleBrace = "{{";


    public static final String openBracket  = "[";

    public static final String closeBracket = "]";

    public static final String semicolon = ";";

}
