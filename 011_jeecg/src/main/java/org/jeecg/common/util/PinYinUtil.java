package org.jeecg.common.util;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * Pinyin of Chinese text (for sorting and searching names); other characters pass unchanged.
 */
public final class PinYinUtil {

    private static final HanyuPinyinOutputFormat FORMAT = new HanyuPinyinOutputFormat();

    static {
        FORMAT.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        FORMAT.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
    }

    private PinYinUtil() {
    }

    /** Full pinyin: "张三" gives "zhangsan". */
    public static String getPinyin(String text) {
        return convert(text, false);
    }

    /** Initials of each character: "张三" gives "zs". */
    public static String getPinyinSzm(String text) {
        return convert(text, true);
    }

    /** Upper-case initial of the first character: "张三" gives "Z"; "#" when it is no letter. */
    public static String getFirstLetter(String text) {
        String szm = getPinyinSzm(text);
        if (szm == null || szm.isEmpty() || !Character.isLetter(szm.charAt(0))) {
            return "#";
        }
        return szm.substring(0, 1).toUpperCase();
    }

    private static String convert(String text, boolean initials) {
        if (text == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (char c : text.toCharArray()) {
            String[] py = null;
            try {
                py = PinyinHelper.toHanyuPinyinStringArray(c, FORMAT);
            } catch (BadHanyuPinyinOutputFormatCombination e) {
                // the format above is a valid combination
            }
            if (py != null && py.length > 0) {
                sb.append(initials ? py[0].substring(0, 1) : py[0]);
            } else {
                sb.append(initials ? String.valueOf(c).toLowerCase() : c);
            }
        }
        return sb.toString();
    }
}
