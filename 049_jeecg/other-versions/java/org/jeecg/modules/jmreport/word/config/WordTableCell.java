/*
 * Carries one Word table cell's content (text or image bytes), its width, its display settings and
 * its WordStyle. getDataFormatText turns the raw text into display text. The format comes from the
 * style and the display type from the cell. Empty text becomes "0" for number cells and "" for all
 * others. After that, the first matching rule among currency, number, percent, rich text and date
 * produces the result, and unmatched text is returned unchanged.
 */
package org.jeecg.modules.jmreport.word.config;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;

import lombok.Data;
import lombok.extern.slf4j.Slf4j;

import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.jeecg.modules.jmreport.common.util.ReportDateUtil;
import org.jeecg.modules.jmreport.desreport.util.ApiUrlUtil;
import org.springframework.web.util.UriUtils;

/**
 * @apiNote virtual：是否虚拟
 */
@Slf4j
@Data
public class WordTableCell {
    private int cellIndex;

    private WordStyle wordStyle;

    private String text;

    byte[] image;

    /**
     * 单元格占用宽度
     */
    private int width;

    /**
     * 数据显示类型
     */
    private String display;

    /**
     * 小数点位
     */
    private String decimalPlaces;

    private Integer config;

    private String lineStart;

    /**
     * 图片尺寸
     */
    private String imgSize;

    /**
     * 是否不使用四舍五入
     */
    private Boolean noHalfUp;

    /**
     * 虚拟字段
     */
    private String virtual;

    /**
     * 根据格式设置获取单元格的显示文本
     * @return cellText
     */
    public String getDataFormatText() {
        // 1、数据类型
        String display = this.getDisplay();

        String cellText = this.getText();
        // 获取wordStyle 中格式类型
        String format = null == this.getWordStyle() ? "" : this.getWordStyle().getFormat();
        // Both format and display are checked, so a number cell with no text still goes through
        // number formatting below.
        if (OkConvertUtils.isEmpty(cellText)) {
            if (OkConvertUtils.isNotEmpty(format) && "number".equals(format)) {
                cellText = "0";
            } else if (OkConvertUtils.isNotEmpty(display) && "number".equals(display)){
                cellText = "0";
            } else {
                return "";
            }
        }

        Integer decimalNum = OkConvertUtils.getInt((Object) this.getDecimalPlaces());
        // When neither format nor display is set, the text falls through to the end and is
        // returned unchanged.
        if (OkConvertUtils.isNotEmpty(format) || OkConvertUtils.isNotEmpty(display)) {
            // Only format selects a currency symbol, so a display value of "rmb" has no effect.
            if ("rmb".equals(format)) {
                return "￥" + ApiUrlUtil.formatCurrency(cellText, decimalNum);
            } else if ("eur".equals(format)) {
                return "€" + ApiUrlUtil.formatCurrency(cellText, decimalNum);
            } else if ("usd".equals(format)) {
                return "$" + ApiUrlUtil.formatCurrency(cellText, decimalNum);
            } else if (("number".equals(format) || "number".equals(display)) && ApiUrlUtil.isNumber(cellText)) {
                // 数字类型需经此方法处理，小数点位和四舍五入设置才生效
                return ApiUrlUtil.formatNumber(cellText, decimalNum, this.noHalfUp);
            } else if ("percent".equals(format)) {
                // The value is scaled by 100 before formatting, for example "0.125" becomes
                // "12.5"; non-numeric text is returned unchanged.
                try {
                    cellText = new BigDecimal(cellText).multiply(new BigDecimal(100)).stripTrailingZeros().toPlainString();
                    return ApiUrlUtil.formatPercent(cellText, decimalNum);
                } catch (NumberFormatException e) {
                    return cellText;
                }
            } else if ("richText".equals(format) || "richText".equals(display)) {
                //富文本编辑器内容解码
                return UriUtils.decode(cellText, "UTF-8");
            } else if (OkConvertUtils.isNotEmpty(format)
                    && (format.contains("date") || "time".equals(format) || format.toLowerCase().contains("month") || "year".equals(format))) {
                //日期格式处理
                SimpleDateFormat dateFormat = ReportDateUtil.getDateFormat(format);
                // With no matching date pattern, the raw text is returned at the end.
                if (null != dateFormat && OkConvertUtils.isNotEmpty(cellText)) {
                    Date date = ReportDateUtil.parseDate(cellText);
                    // 13 位数的防止转变成时间
                    if (null != date && 13 != cellText.length()) {
                        try {
                            // If formatting throws, the trace is printed and the raw text is
                            // returned.
                            return dateFormat.format(date);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        // Reached when parsing failed or the text is 13 characters long. The
                        // helper is tried first, and then the Date(String) constructor.
                        String timeStr = ApiUrlUtil.formatDate(cellText, dateFormat);
                        if (OkConvertUtils.isNotEmpty(timeStr)) {
                            return timeStr;
                        } else {
                            try {
                                return dateFormat.format(new Date(cellText));
                            } catch (IllegalArgumentException e) {
                                // A string Date cannot parse is logged, and the raw text is
                                // returned.
                                log.warn("参数错误: " + e.getMessage());
                            }
                        }
                    }
                }
            }
        }
        return cellText;
    }
}
