/*
 * Holds one Word table cell's content and settings, and turns its raw text into display text
 * according to the WordStyle format and the display setting. getDataFormatText reads text,
 * display, decimalPlaces and the style's format, and applies the first rule that matches. When no
 * rule matches, it returns the text unchanged.
 */
package org.jeecg.modules.jmreport.word.table;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;

import lombok.Data;
import org.jeecg.modules.jmreport.common.util.DateFormatUtil;
import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.jeecg.modules.jmreport.desreport.util.ReportUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.util.UriUtils;

/**
 * @Description: 表格单元格信息
 */
@Data
public class WordTableCell {
    private static final Logger logger = LoggerFactory.getLogger(WordTableCell.class);

    /**
     * cell 索引
     */
    private int cellIndex;

    /**
     * 表格单元格字体信息
     */
    private WordStyle wordStyle;

    /**
     * 填充文字
     */
    private String text;

    /**
     * 图片
     */
    byte[] image;

    /**
     * 宽度
     */
    private int width;

    /**
     * 值转换
     */
    private String display;

    /**
     * 小数位数
     */
    private String decimalPlaces;

    private Integer config;

    private String lineStart;

    private String imgSize;

    private String virtual;

    /**
     * 获取格式化文本
     * @return
     */
    public String getDataFormatText() {
        String display = getDisplay();
        String value = getText();
        String format = null == getWordStyle() ? "" : getWordStyle().getFormat();

        // Empty text becomes "0" when either format or display is "number", so such cells show a
        // formatted zero. Any other empty cell returns "".
        if (OkConvertUtils.isEmpty(value)) {
            if (OkConvertUtils.isNotEmpty(format) && "number".equals(format)) {
                value = "0";
            } else if (OkConvertUtils.isNotEmpty(display) && "number".equals(display)) {
                value = "0";
            } else {
                return "";
            }
        }

        // decimalPlaces is stored as a string and converted once here for every formatter below.
        Integer decimalPlaces = OkConvertUtils.getInt((Object) this.getDecimalPlaces());

        if (OkConvertUtils.isNotEmpty(format) || OkConvertUtils.isNotEmpty(display)) {
            if ("rmb".equals(format)) {
                // The currency formats put a sign in front of formatMoney's output: the fullwidth
                // yen sign for rmb, the euro sign for eur and the dollar sign for usd.
                return "\uffe5" +  ReportUtil.formatMoney(value, decimalPlaces);
            }

            if ("eur".equals(format)) {
                return "\u20ac" +  ReportUtil.formatMoney(value, decimalPlaces);
            }

            if ("usd".equals(format)) {
                return "$" +  ReportUtil.formatMoney(value, decimalPlaces);
            }

            // Text that is not numeric skips this rule even with a number format and falls through
            // to the remaining checks.
            if (("number".equals(format) || "number".equals(display)) && ReportUtil.isNumber(value)) {
                return ReportUtil.formatNumber(value, decimalPlaces);
            }

            if ("percent".equals(format)) {
                try {
                    // The value is multiplied by 100 before formatting; for example, "0.125"
                    // becomes "12.5". Text that is not a decimal number is returned as it is.
                    return ReportUtil.formatPercent(new BigDecimal(value).multiply(new BigDecimal(100)).stripTrailingZeros().toPlainString(), decimalPlaces);
                } catch (NumberFormatException e) {
                    return value;
                }
            }

            if ("richText".equals(format) || "richText".equals(display)) {
                // Rich text is URL-decoded as UTF-8.
                return UriUtils.decode(value, "UTF-8");
            }
            // Date-like formats are those that contain "date", contain "month" in any case, or
            // equal "time" or "year".
            if (OkConvertUtils.isNotEmpty(format) && (format.contains("date") || "time".equals(format)
                    || format.toLowerCase().contains("month") || "year".equals(format))) {
                SimpleDateFormat formatHandler = DateFormatUtil.getDateFormat(format);
                if(null!=formatHandler&&OkConvertUtils.isNotEmpty(value)) {
                    // 能解析为日期且不是13位的值直接格式化
                    Date date = DateFormatUtil.parseDate(value);
                    // A value that parses as a date and is not 13 characters long is reformatted
                    // directly; if formatting throws, the value is left unchanged.
                    if (null != date && value.length() != 13) {
                        try {
                            value = formatHandler.format(date);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        // 判断是否是标准时间日期格式
                        String strDate = ReportUtil.formatDate(value, formatHandler);
                        // Otherwise a nonempty result from ReportUtil.formatDate is returned. Only
                        // when that is empty is the text passed to the Date(String) constructor;
                        // an IllegalArgumentException is logged and the original text is kept.
                        if(OkConvertUtils.isNotEmpty(strDate)){
                            return strDate;
                        }
                        // 按Date字符串解析
                        try {
                            value = formatHandler.format(new Date(value));
                        } catch (IllegalArgumentException e) {
                            logger.warn("参数错误: " + e.getMessage());
                        }
                    }
                }
            }

        }
        // Reached when no rule returned earlier, so the result is either the original text or the
        // reformatted date text.
        return value;
    }
}
