package org.jeecg.modules.jmreport.desreport.render.utils;

/**
 * Spreadsheet column letters and their 1-based numbers (A = 1, Z = 26, AA = 27).
 */
public class ExcelColumn {

    /** The letters of column number index (1-based). */
    public static String indexToColumnName(Integer index) {
        StringBuilder sb = new StringBuilder();
        int n = index;
        while (n > 0) {
            int rest = (n - 1) % 26;
            sb.insert(0, (char) ('A' + rest));
            n = (n - 1) / 26;
        }
        return sb.toString();
    }

    /** The 1-based number of the column named by the first length letters of name. */
    public static int columnNameToIndex(String name, int length) {
        int index = 0;
        for (int i = 0; i < length; i++) {
            index = index * 26 + (Character.toUpperCase(name.charAt(i)) - 'A' + 1);
        }
        return index;
    }
}
