package org.jeecg.common.util;

/**
 * Tree codes of three characters a level: a letter and two digits, e.g. A01, then A01A01 below it.
 * The codes of one level run A01 ... A99, B01 ... Z99.
 */
public final class YouBianCodeUtil {

    private static final int LEVEL = 3;

    private YouBianCodeUtil() {
    }

    /** The code after the given one on its level: A01 gives A02, A99 gives B01, null gives A01. */
    public static String getNextYouBianCode(String code) {
        if (code == null || code.length() < LEVEL) {
            return "A01";
        }
        String prefix = code.substring(0, code.length() - LEVEL);
        char letter = code.charAt(code.length() - LEVEL);
        int number = Integer.parseInt(code.substring(code.length() - 2));
        if (number < 99) {
            return prefix + letter + String.format("%02d", number + 1);
        }
        if (letter == 'Z') {
            throw new IllegalStateException("no code after " + code);
        }
        return prefix + (char) (letter + 1) + "01";
    }

    /** The code of a new child of parentCode after its last child localCode (null: the first child). */
    public static String getSubYouBianCode(String parentCode, String localCode) {
        String parent = parentCode == null ? "" : parentCode;
        if (localCode == null || localCode.length() < LEVEL) {
            return parent + "A01";
        }
        return parent + getNextYouBianCode(localCode.substring(localCode.length() - LEVEL));
    }
}
