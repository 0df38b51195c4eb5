/*
 * Holds one Word table cell's content and display settings, and turns the raw cell text into
 * display text. getDataFormatText reads the style format, the display type and the decimal places
 * through the Lombok-generated getters. It then picks the first matching branch in this order:
 * currency prefix, number rounding, percent scaling, rich-text conversion, date formatting. When
 * no branch returns, the text is passed back unchanged.
 */
package org.jeecg.modules.jmreport.export.office.word.style;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;

import lombok.Data;
import lombok.extern.slf4j.Slf4j;

import org.jeecg.modules.jmreport.common.util.NumberFormatUtil;
import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.jeecg.modules.jmreport.desreport.util.JmReportUtil;
import org.jeecg.modules.jmreport.desreport.util.RichTextCss;

/**
 * WORD单元格设置类
 *
 */
@Slf4j
@Data
public class WordTableCell {

    /**
     * 第几列
     */
    private int cellIndex;
    /**
     * 样式
     */
    private WordStyle wordStyle;
    /**
     * 文本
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
     * 高度
     */
    private int height;

    /**
     * 数据类型
     */
    private String display;

    /***
     * 小数位
     */
    private String decimalPlaces;


    /***
     * 验证类型
     */
    private Integer config;
    /**
     * 二维码或条形码绑定的字段
     */
    private String barcodeText;

    /**
     * 换行分割
     */
    private String lineStart;
    /**
     * 图片大小
     */
    private String imgSize;
    /**
     * 是否四舍六入
     */
    private Boolean noHalfUp;
    /**
     * 是否虚拟
     */
    private String virtual;

    /**
     * 加工原始数据
     */
    public String getDataFormatText() {
        String display = this.getDisplay();
        String text = this.getText();
        // A missing style yields an empty format, so only the display value can select a branch.
        String format = null == this.getWordStyle() ? "" : this.getWordStyle().getFormat();
        // Empty text becomes "0" when either format or display is number, so an empty numeric cell
        // prints zero. Any other empty cell returns an empty string at once.
        if (OkConvertUtils.isEmpty(text)) {
            if (OkConvertUtils.isNotEmpty(format) && "number".equals(format)) {
                text = "0";
            } else if (OkConvertUtils.isNotEmpty(display) && "number".equals(display)) {
                text = "0";
            } else {
                return "";
            }
        }
        Integer decimalPlaces = OkConvertUtils.getInt((Object) this.getDecimalPlaces());
        // When both format and display are empty, no branch runs and the raw text is returned at
        // the end.
        if (OkConvertUtils.isNotEmpty(format) || OkConvertUtils.isNotEmpty(display)) {
            //人民币处理
            if ("rmb".equals(format)) {
                return "￥" + JmReportUtil.formatNumberText(text, decimalPlaces);
            } else if ("eur".equals(format)) {
                return "€" + JmReportUtil.formatNumberText(text, decimalPlaces);
            } else if ("usd".equals(format)) {
                return "$" + JmReportUtil.formatNumberText(text, decimalPlaces);
            }
            // Numeric text is rounded to decimalPlaces. noHalfUp is passed through, so the
            // rounding rule comes from that flag. Non-numeric text falls through to the later
            // branches.
            if ("number".equals(format) || "number".equals(display)) {
                // 只有当字符串确实是数字时才进行处理
                if (JmReportUtil.isNumericText(text)) {
                    return JmReportUtil.formatNumberWithRounding(text, decimalPlaces, this.noHalfUp);
                }
            }
            //百分号处理
            if ("percent".equals(format)) {
                // A plain decimal string such as "0.125" becomes "12.5" before formatPercent
                // applies the decimal places; other text is returned unchanged.
                try {
                    BigDecimal bigDecimal = new BigDecimal(text);
                    text = bigDecimal.multiply(new BigDecimal(100)).stripTrailingZeros().toPlainString();
                    return JmReportUtil.formatPercent(text, decimalPlaces);
                } catch (NumberFormatException e) {
                    return text;
                }
            }
            //富文本处理
            if ("richText".equals(format) || "richText".equals(display)) {
                return RichTextCss.convertRichText(text);
            }
            // 日期格式化处理
            if (OkConvertUtils.isNotEmpty(format) &&
                    (format.contains("date") || "time".equals(format) || format.toLowerCase().contains("month") || "year".equals(format))) {
                //处理日期格式
                SimpleDateFormat dateFormat = NumberFormatUtil.getDateFormat(format);
                // A null dateFormat means the format named no recognised date pattern, and the
                // text is returned unchanged.
                if (null != dateFormat && OkConvertUtils.isNotEmpty(text)) {
                    // 处理日期
                    Date date = NumberFormatUtil.parseDate(text);
                    // Text exactly 13 characters long skips the parsed date and takes the
                    // timestamp path, even when parseDate succeeded.
                    if (null != date && text.length() != 13) {
                        try {
                            String dateText = dateFormat.format(date);
                            return dateText;
                        } catch (Exception e) {
                            e.printStackTrace();
                            return text;
                        }
                    } else {
                        // 按时间戳等其他形式格式化
                        String dateText = JmReportUtil.formatTimestampText(text, dateFormat);
                        if (OkConvertUtils.isNotEmpty(dateText)) {
                            return dateText;
                        }
                        // As a last resort, the legacy Date(String) constructor is tried. It
                        // throws IllegalArgumentException on unparsable text, which is logged and
                        // answered with the original text.
                        try {
                            date = new Date(text);
                            dateText = dateFormat.format(date);
                            return dateText;
                        } catch (IllegalArgumentException arge) {
                            log.warn("参数错误: " + arge.getMessage());
                            return text;
                        }
                    }
                }
            }
        }
        // Reached, for example, by number format with non-numeric text, or by a format no branch
        // recognises.
        return text;
    }

    public WordTableCell() {
    }

}
