/*
 * Carries one report cell's content and settings for Word export: its text or image bytes, index,
 * width, a WordStyle, and format options such as decimal places and rounding mode.
 * getDataFormatText is the one piece of real logic. It reads the format keyword from the attached
 * WordStyle and the cell's own display value, then turns the raw text into the string to print by
 * trying currency, number, percent, rich text and date handling in that order. Percent and date
 * values that fail to convert are returned unchanged. The other members are accessors plus
 * field-by-field equals, hashCode and toString.
 */
package org.jeecg.modules.jmreport.print.config;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import org.jeecg.modules.jmreport.common.util.ReportUtil3;
import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.jeecg.modules.jmreport.desreport.util.JmReportUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.util.UriUtils;

public class WordTableCell {
    private static final Logger LOG = LoggerFactory.getLogger(WordTableCell.class);
    private int cellIndex;
    private WordStyle wordStyle;
    private String text;
    /**
     * Image bytes; unlike the other fields it is package-private, so classes in this package can
     * reach it directly.
     */
    byte[] image;
    private int width;
    private String display;
    /**
     * Kept as a string and converted with OkConvertUtils.getInt only when the text is formatted.
     */
    private String decimalPlaces;
    private Integer config;
    private String lineStart;
    private String imgSize;
    /**
     * Passed on to JmReportUtil.formatNumberWithRounding for number cells; may be null.
     */
    private Boolean noHalfUp;
    private String virtual;

    /**
     * Order matters: currency formats win over a number display, and number formatting comes
     * before percent. A cell with format percent, display number and numeric text therefore gets
     * plain number formatting. When neither format nor display is set, the raw text is returned as
     * is.
     */
    public String getDataFormatText() {
        String display = this.getDisplay();
        String text = this.getText();
        // A cell with no WordStyle is treated as having no format.
        String format = null == this.getWordStyle() ? "" : this.getWordStyle().getFormat();
        // Empty text becomes "0" when either format or display is number, so it still goes through
        // number formatting below; every other empty cell returns "" at once.
        if (OkConvertUtils.isEmpty(text)) {
            if (OkConvertUtils.isNotEmpty(format) && "number".equals(format)) {
                text = "0";
            } else {
                if (!OkConvertUtils.isNotEmpty(display) || !"number".equals(display)) {
                    return "";
                }

                text = "0";
            }
        }

        // Parsed once and shared by the currency, number and percent branches.
        Integer decimalPlacesValue = OkConvertUtils.getInt((Object) this.getDecimalPlaces());
        if (OkConvertUtils.isNotEmpty(format) || OkConvertUtils.isNotEmpty(display)) {
            String s;
            // Currency formats apply whatever the text is, with no numeric check, and put the
            // symbol in front of the formatted number.
            if ("rmb".equals(format)) {
                return "￥" + JmReportUtil.formatNumberText(text, decimalPlacesValue);
            }

            if ("eur".equals(format)) {
                return "€" + JmReportUtil.formatNumberText(text, decimalPlacesValue);
            }

            if ("usd".equals(format)) {
                return "$" + JmReportUtil.formatNumberText(text, decimalPlacesValue);
            }

            // With a number format or display, non-numeric text is not formatted here and falls
            // through to the checks below.
            if (("number".equals(format) || "number".equals(display)) && JmReportUtil.isNumericText(text)) {
                return JmReportUtil.formatNumberWithRounding(text, decimalPlacesValue, this.noHalfUp);
            }

            // Percent multiplies by 100 before formatting: "0.125" gives 12.500, stripped to 12.5.
            // "0.5" gives 50.0, which stripTrailingZeros turns into 5E+1, so toPlainString is
            // needed to get "50" back. Text BigDecimal cannot parse is returned unchanged.
            if ("percent".equals(format)) {
                try {
                    BigDecimal bigDecimal = new BigDecimal(text);
                    s = bigDecimal.multiply(new BigDecimal(100)).stripTrailingZeros().toPlainString();
                    return JmReportUtil.formatPercent(s, decimalPlacesValue);
                } catch (NumberFormatException e) {
                    return text;
                }
            }

            // Rich text is percent-decoded here as UTF-8, turning sequences such as %20 back into
            // characters.
            if ("richText".equals(format) || "richText".equals(display)) {
                return UriUtils.decode(text, "UTF-8");
            }

            // Date-like formats are any format containing date (case-sensitive) or month (in any
            // case), or exactly time or year. If ReportUtil3 cannot give a SimpleDateFormat for
            // the format, or the text is empty, the raw text is returned.
            if (OkConvertUtils.isNotEmpty(format) && (format.contains("date") || "time".equals(format) || format.toLowerCase().contains("month") || "year".equals(format))) {
                SimpleDateFormat format1 = ReportUtil3.getDateFormat(format);
                if (null != format1 && OkConvertUtils.isNotEmpty(text)) {
                    // A parsed date is formatted at once unless the text is 13 characters long;
                    // otherwise formatTimestampText is tried, then the Date(String) constructor.
                    Date date = ReportUtil3.parseDate(text);
                    // a 13-character text is treated as a millisecond timestamp below
                    if (null != date && text.length() != 13) {
                        try {
                            s = format1.format(date);
                            return s;
                        } catch (Exception e) {
                            // A formatting failure prints the stack trace and falls back to the
                            // raw text.
                            e.printStackTrace();
                            return text;
                        }
                    }

                    s = JmReportUtil.formatTimestampText(text, format1);
                    if (OkConvertUtils.isNotEmpty(s)) {
                        return s;
                    }

                    // The last attempt uses the deprecated Date(String) parser, which throws
                    // IllegalArgumentException on text it cannot read; that case is logged as a
                    // warning and the raw text is returned.
                    try {
                        date = new Date(text);
                        s = format1.format(date);
                        return s;
                    } catch (IllegalArgumentException e) {
                        LOG.warn("参数错误: " + e.getMessage());
                        return text;
                    }
                }
            }
        }

        return text;
    }

    public WordTableCell() {
    }

    public int getCellIndex() {
        return this.cellIndex;
    }

    public WordStyle getWordStyle() {
        return this.wordStyle;
    }

    public String getText() {
        return this.text;
    }

    public byte[] getImage() {
        return this.image;
    }

    public int getWidth() {
        return this.width;
    }

    public String getDisplay() {
        return this.display;
    }

    public String getDecimalPlaces() {
        return this.decimalPlaces;
    }

    public Integer getConfig() {
        return this.config;
    }

    public String getLineStart() {
        return this.lineStart;
    }

    public String getImgSize() {
        return this.imgSize;
    }

    public Boolean getNoHalfUp() {
        return this.noHalfUp;
    }

    public String getVirtual() {
        return this.virtual;
    }

    public void setCellIndex(final int cellIndex) {
        this.cellIndex = cellIndex;
    }

    public void setWordStyle(final WordStyle wordStyle) {
        this.wordStyle = wordStyle;
    }

    public void setText(final String text) {
        this.text = text;
    }

    public void setImage(final byte[] image) {
        this.image = image;
    }

    public void setWidth(final int width) {
        this.width = width;
    }

    public void setDisplay(final String display) {
        this.display = display;
    }

    public void setDecimalPlaces(final String decimalPlaces) {
        this.decimalPlaces = decimalPlaces;
    }

    public void setConfig(final Integer config) {
        this.config = config;
    }

    public void setLineStart(final String lineStart) {
        this.lineStart = lineStart;
    }

    public void setImgSize(final String imgSize) {
        this.imgSize = imgSize;
    }

    public void setNoHalfUp(final Boolean noHalfUp) {
        this.noHalfUp = noHalfUp;
    }

    public void setVirtual(final String virtual) {
        this.virtual = virtual;
    }

    /**
     * Compares all twelve instance fields: image by content with Arrays.equals, and wordStyle
     * through WordStyle.equals, so two cells holding separately built but identical styles are
     * equal.
     */
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        } else if (!(o instanceof WordTableCell)) {
            return false;
        } else {
            WordTableCell other = (WordTableCell) o;
            // canEqual lets a subclass decline equality, keeping the check symmetric.
            if (!other.canEqual(this)) {
                return false;
            } else if (this.getCellIndex() != other.getCellIndex()) {
                return false;
            } else if (this.getWidth() != other.getWidth()) {
                return false;
            } else {
                Object this$config = this.getConfig();
                Object other$config = other.getConfig();
                if (this$config == null) {
                    if (other$config != null) {
                        return false;
                    }
                } else if (!this$config.equals(other$config)) {
                    return false;
                }

                Object this$noHalfUp = this.getNoHalfUp();
                Object other$noHalfUp = other.getNoHalfUp();
                if (this$noHalfUp == null) {
                    if (other$noHalfUp != null) {
                        return false;
                    }
                } else if (!this$noHalfUp.equals(other$noHalfUp)) {
                    return false;
                }

                label149:
                {
                    Object this$wordStyle = this.getWordStyle();
                    Object other$wordStyle = other.getWordStyle();
                    if (this$wordStyle == null) {
                        if (other$wordStyle == null) {
                            break label149;
                        }
                    } else if (this$wordStyle.equals(other$wordStyle)) {
                        break label149;
                    }

                    return false;
                }

                Object this$text = this.getText();
                Object other$text = other.getText();
                if (this$text == null) {
                    if (other$text != null) {
                        return false;
                    }
                } else if (!this$text.equals(other$text)) {
                    return false;
                }

                if (!Arrays.equals(this.getImage(), other.getImage())) {
                    return false;
                } else {
                    label128:
                    {
                        Object this$display = this.getDisplay();
                        Object other$display = other.getDisplay();
                        if (this$display == null) {
                            if (other$display == null) {
                                break label128;
                            }
                        } else if (this$display.equals(other$display)) {
                            break label128;
                        }

                        return false;
                    }

                    Object this$decimalPlaces = this.getDecimalPlaces();
                    Object other$decimalPlaces = other.getDecimalPlaces();
                    if (this$decimalPlaces == null) {
                        if (other$decimalPlaces != null) {
                            return false;
                        }
                    } else if (!this$decimalPlaces.equals(other$decimalPlaces)) {
                        return false;
                    }

                    label114:
                    {
                        Object this$lineStart = this.getLineStart();
                        Object other$lineStart = other.getLineStart();
                        if (this$lineStart == null) {
                            if (other$lineStart == null) {
                                break label114;
                            }
                        } else if (this$lineStart.equals(other$lineStart)) {
                            break label114;
                        }

                        return false;
                    }

                    label107:
                    {
                        Object this$imgSize = this.getImgSize();
                        Object other$imgSize = other.getImgSize();
                        if (this$imgSize == null) {
                            if (other$imgSize == null) {
                                break label107;
                            }
                        } else if (this$imgSize.equals(other$imgSize)) {
                            break label107;
                        }

                        return false;
                    }

                    Object this$virtual = this.getVirtual();
                    Object other$virtual = other.getVirtual();
                    if (this$virtual == null) {
                        if (other$virtual != null) {
                            return false;
                        }
                    } else if (!this$virtual.equals(other$virtual)) {
                        return false;
                    }

                    return true;
                }
            }
        }
    }

    protected boolean canEqual(final Object other) {
        return other instanceof WordTableCell;
    }

    /**
     * Uses the same fields as equals. The image adds Arrays.hashCode of its contents (0 when
     * null), and any other null field adds 43, so equal cells hash alike.
     */
    public int hashCode() {
        int PRIME = 59;
        int result = 1;
        result = result * 59 + this.getCellIndex();
        result = result * 59 + this.getWidth();
        Object $config = this.getConfig();
        result = result * 59 + ($config == null ? 43 : $config.hashCode());
        Object $noHalfUp = this.getNoHalfUp();
        result = result * 59 + ($noHalfUp == null ? 43 : $noHalfUp.hashCode());
        Object $wordStyle = this.getWordStyle();
        result = result * 59 + ($wordStyle == null ? 43 : $wordStyle.hashCode());
        Object $text = this.getText();
        result = result * 59 + ($text == null ? 43 : $text.hashCode());
        result = result * 59 + Arrays.hashCode(this.getImage());
        Object $display = this.getDisplay();
        result = result * 59 + ($display == null ? 43 : $display.hashCode());
        Object $decimalPlaces = this.getDecimalPlaces();
        result = result * 59 + ($decimalPlaces == null ? 43 : $decimalPlaces.hashCode());
        Object $lineStart = this.getLineStart();
        result = result * 59 + ($lineStart == null ? 43 : $lineStart.hashCode());
        Object $imgSize = this.getImgSize();
        result = result * 59 + ($imgSize == null ? 43 : $imgSize.hashCode());
        Object $virtual = this.getVirtual();
        result = result * 59 + ($virtual == null ? 43 : $virtual.hashCode());
        return result;
    }

    /**
     * Arrays.toString prints every byte of the image, so the string grows with the image size.
     */
    public String toString() {
        return "WordTableCell(cellIndex=" + this.getCellIndex() + ", wordStyle=" + this.getWordStyle() + ", text=" + this.getText() + ", image=" + Arrays.toString(this.getImage()) + ", width=" + this.getWidth() + ", display=" + this.getDisplay() + ", decimalPlaces=" + this.getDecimalPlaces() + ", config=" + this.getConfig() + ", lineStart=" + this.getLineStart() + ", imgSize=" + this.getImgSize() + ", noHalfUp=" + this.getNoHalfUp() + ", virtual=" + this.getVirtual() + ")";
    }
}
