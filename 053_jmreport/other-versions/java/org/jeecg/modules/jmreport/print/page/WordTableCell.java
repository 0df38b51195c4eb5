/*
 * Holds one table cell's text, image, width and style settings, and turns the stored text into
 * display text. getDataFormatText reads the format from the attached WordStyle and the display
 * field and tries its checks in a fixed order: currency, number, percent, rich text, then date.
 * The first match returns at once, and text that matches no branch is returned as stored.
 */
package org.jeecg.modules.jmreport.print.page;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;

import lombok.Data;
import lombok.extern.slf4j.Slf4j;

import org.jeecg.modules.jmreport.common.util.DateUtil;
import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.jeecg.modules.jmreport.desreport.util.JmReportUtil;
import org.springframework.web.util.UriUtils;

/**
 * WORD表格单元格
 *
 */
@Data
@Slf4j
public class WordTableCell {

    private int cellIndex;

    private WordStyle wordStyle;

    private String text;

    byte[] image;

    /** 单元格的宽 */
    private int width;

    //=========================样式相关.
    /**
     * 单元格显示样式
     */
    private String display;
    /**
     * 小数位数
     */
    private String decimalPlaces;

    private Integer config;
    /** 开始行号 */
    private String lineStart;
    /** 图片大小*/
    private String imgSize;
    /** 是否不使用四舍五入 */
    private Boolean noHalfUp;
    // 是否为虚拟单元格
    private String virtual;

    /**
     * 获取单元格值（可能有格式化操作）
     */
    public String getDataFormatText() {
        String display = this.getDisplay();
        String text = this.getText();
        // A null WordStyle counts as an empty format, so only the display field can then trigger
        // number or rich-text handling.
        String format = null == this.getWordStyle() ? "" : this.getWordStyle().getFormat();
        // Empty text becomes "0" when format or display is "number", so the cell shows a formatted
        // zero instead of a blank. Any other empty cell returns "" before any formatting is tried.
        if(OkConvertUtils.isEmpty(text)){
            if(OkConvertUtils.isNotEmpty(format) && "number".equals(format)){
                text = "0";
            }else if(OkConvertUtils.isNotEmpty(display) && "number".equals(display)){
                text = "0";
            }else{
                return "";
            }
        }
        Integer decimalPlaces = OkConvertUtils.getInt((Object) this.getDecimalPlaces());
        // 按格式或显示类型对值进行格式化
        if (OkConvertUtils.isNotEmpty(format) || OkConvertUtils.isNotEmpty(display)) {
            // The currency checks come before the number check, so format "rmb" with display
            // "number" still gets the currency symbol.
            if ("rmb".equals(format)) {
                return "\uffe5" + JmReportUtil.formatAmount(text, decimalPlaces);
            } else if ("eur".equals(format)) {
                return "€" + JmReportUtil.formatAmount(text, decimalPlaces);
            } else if ("usd".equals(format)) {
                return "$" + JmReportUtil.formatAmount(text, decimalPlaces);
            } else if (("number".equals(format) || "number".equals(display)) && JmReportUtil.isNumber(text)) {
                return JmReportUtil.formatNumber(text, decimalPlaces, noHalfUp);
            } else if ("percent".equals(format)) {
                // The value is scaled to hundredths before formatting, so "0.125" becomes "12.5";
                // text that is not numeric is returned unchanged.
                try {
                    BigDecimal bigDecimal = new BigDecimal(text);
                    text = bigDecimal.multiply(new BigDecimal(100)).stripTrailingZeros().toPlainString();
                    return JmReportUtil.formatPercent(text, decimalPlaces);
                } catch (NumberFormatException e) {
                    return text;
                }
            } else if ("richText".equals(format) || "richText".equals(display)) {
                // 富文本内容为URL编码，需解码
                return UriUtils.decode(text, "UTF-8");
            } else if (OkConvertUtils.isNotEmpty(format) && (format.contains("date") || "time".equals(format) || format.toLowerCase().contains("month") || "year".equals(format))) {
                SimpleDateFormat simpleDateFormat = DateUtil.getDateFormat(format);
                // When DateUtil gives no formatter for the format, the text is returned unchanged.
                if(null != simpleDateFormat && OkConvertUtils.isNotEmpty(text)){
                    Date date = DateUtil.parseDate(text);
                    // Text that DateUtil cannot parse, and any text of exactly 13 characters,
                    // skips the direct format. It goes through formatDateText instead.
                    if(null != date && text.length() != 13){
                        try{
                            return simpleDateFormat.format(date);
                        }catch (Exception e){
                            e.printStackTrace();
                            return text;
                        }
                    }else{
                        String date14Long = JmReportUtil.formatDateText(text, simpleDateFormat);
                        // When formatDateText yields nothing, the deprecated Date(String)
                        // constructor is tried. If that throws IllegalArgumentException, a warning
                        // is logged and the original text is kept.
                        if(OkConvertUtils.isNotEmpty(date14Long)){
                            text = date14Long;
                        }else{
                            try{
                                date = new Date(text);
                                text = simpleDateFormat.format(date);
                            }catch (IllegalArgumentException e){
                                log.warn("参数错误: " + e.getMessage());
                                return text;
                            }
                        }
                    }
                }
            }
        }
        return text;
    }
}
