/*
 * Holds one report cell's visual style, read from a JSON style object, and writes it onto an
 * Apache POI Word table cell. The constructor sets defaults, and parseJson overrides only the keys
 * present in the JSON. applyCellStyle then sets vertical alignment, shading and borders on the
 * cell's properties. applyParagraphStyle sets alignment, font family, size, bold, italic, strike,
 * underline and colour on every run of every paragraph. Colour strings on both paths go through
 * toHexColor, which turns them into the six-digit hex form Word uses; applyCellStyle also trims
 * bgcolor and stores the result back into the field.
 */
package org.jeecg.modules.jmreport.print.config;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigInteger;
import java.util.Arrays;

import org.apache.poi.xwpf.usermodel.ParagraphAlignment;
import org.apache.poi.xwpf.usermodel.UnderlinePatterns;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.jeecg.modules.jmreport.common.constant.JmConst;
import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.jeecg.modules.jmreport.desreport.util.JmReportUtil;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTBorder;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTFonts;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTHpsMeasure;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTOnOff;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTRPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTShd;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTcBorders;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTcPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STBorder;

/**
 * Mutable: besides the JSON constructor, every field has a setter, and equals, hashCode and
 * toString compare or print all thirteen instance fields but not the static line-height constant.
 */
public class WordStyle {
    private String bgcolor;
    private String align;
    private String valign;
    private boolean textwrap;
    private boolean strike;
    private boolean underline;
    private String color;
    private String fontName;
    /**
     * A float, so fractional sizes such as 10.5 are kept until applyParagraphStyle converts them
     * to half-points.
     */
    private float fontSize;
    private boolean fontBold;
    private boolean fontItalic;
    /**
     * JSON map from side name (top, bottom, left, right) to an array whose first element is the
     * line style and second the colour; null means no border elements are written at all.
     */
    private JSONObject border;
    /**
     * Gets no default in the constructor, so it stays null unless the JSON carries a format key.
     */
    private String format;
    public static final double DEFAULT_LINE_HEIGHT = 0.52D;

    /**
     * Every default is set first and parseJson only overwrites, so a null or partial JSON object
     * still leaves each field except format with a value.
     */
    public WordStyle(JSONObject del) {
        this.bgcolor = "";
        this.align = "left";
        this.valign = "middle";
        this.textwrap = false;
        this.strike = false;
        this.underline = false;
        this.color = "#0a0a0a";
        this.fontSize = 10.0F;
        this.fontName = "Microsoft YaHei";
        this.fontBold = false;
        this.fontItalic = false;
        this.border = null;
        if (null != del) {
            this.parseJson(del);
        }

    }

    /**
     * Each key is copied only when present; a missing key keeps the constructor default, so the
     * order of these checks does not matter.
     */
    private void parseJson(JSONObject del) {
        if (del.containsKey("color")) {
            this.color = del.getString("color");
        }

        if (del.containsKey("border")) {
            this.border = del.getJSONObject("border");
        }

        if (del.containsKey("font")) {
            // Font settings are nested under a separate font object, and each of its keys is
            // optional on its own.
            JSONObject fontJson = del.getJSONObject("font");
            if (fontJson.containsKey("size")) {
                this.fontSize = fontJson.getFloat("size");
            }

            if (fontJson.containsKey("italic")) {
                this.fontItalic = fontJson.getBoolean("italic");
            }

            if (fontJson.containsKey("bold")) {
                this.fontBold = fontJson.getBoolean("bold");
            }

            if (fontJson.containsKey("name")) {
                // The default font name is passed as the fallback to OkConvertUtils.getString for
                // the supplied name.
                String _fontName = OkConvertUtils.getString(fontJson.getString("name"), "Microsoft YaHei");
                this.fontName = _fontName;
            }
        }

        if (del.containsKey("bgcolor")) {
            this.bgcolor = del.getString("bgcolor");
        }

        if (del.containsKey("underline")) {
            this.underline = del.getBoolean("underline");
        }

        if (del.containsKey("strike")) {
            this.strike = del.getBoolean("strike");
        }

        if (del.containsKey("align")) {
            this.align = del.getString("align");
        }

        if (del.containsKey("valign")) {
            this.valign = del.getString("valign");
        }

        if (del.containsKey("format")) {
            this.format = del.getString("format");
        }

        if (del.containsKey("textwrap")) {
            this.textwrap = del.getBoolean("textwrap");
        }

    }

    /**
     * Writes cell-level properties only; text formatting is done separately by
     * applyParagraphStyle. A valign other than top, middle or bottom leaves the cell's current
     * vertical alignment untouched.
     */
    public void applyCellStyle(XWPFTableCell cell) {
        if ("top".equals(this.valign)) {
            cell.setVerticalAlignment(XWPFTableCell.XWPFVertAlign.TOP);
        } else if ("middle".equals(this.valign)) {
            cell.setVerticalAlignment(XWPFTableCell.XWPFVertAlign.CENTER);
        } else if ("bottom".equals(this.valign)) {
            cell.setVerticalAlignment(XWPFTableCell.XWPFVertAlign.BOTTOM);
        }

        // A fresh cell may have no properties element yet, so one is created before shading or
        // borders are attached to it.
        CTTcPr tcPr = cell.getCTTc().getTcPr();
        if (tcPr == null) {
            tcPr = cell.getCTTc().addNewTcPr();
        }

        // Normalises the field itself, so after this call getBgcolor returns the trimmed value and
        // a null becomes an empty string.
        this.bgcolor = this.bgcolor == null ? "" : this.bgcolor.trim();
        // Backgrounds listed in JmConst.BG_WHITE get no shading element at all; any other value is
        // converted with toHexColor and written as the fill.
        if (!Arrays.asList(JmConst.BG_WHITE).contains(this.bgcolor)) {
            CTShd ctShd = tcPr.addNewShd();
            ctShd.setFill(this.toHexColor(this.bgcolor));
        }

        if (this.border != null) {
            // addNewTcBorders adds a fresh borders element on each call rather than reusing an
            // existing one; only sides present in the map get a border, in the order bottom, top,
            // left, right.
            CTTcBorders borders = tcPr.addNewTcBorders();
            CTBorder border;
            if (this.border.containsKey("bottom")) {
                border = borders.addNewBottom();
                this.applyBorder(border, this.border.getJSONArray("bottom"));
            }

            if (this.border.containsKey("top")) {
                border = borders.addNewTop();
                this.applyBorder(border, this.border.getJSONArray("top"));
            }

            if (this.border.containsKey("left")) {
                border = borders.addNewLeft();
                this.applyBorder(border, this.border.getJSONArray("left"));
            }

            if (this.border.containsKey("right")) {
                border = borders.addNewRight();
                this.applyBorder(border, this.border.getJSONArray("right"));
            }
        }

    }

    /**
     * Maps a [style, colour] array onto an OOXML border, whose size is in eighths of a point: thin
     * is 2 (a quarter point), medium, dashed and dotted are 6 (three quarters), and thick is 12
     * (one and a half points). Any unrecognised style, including a null first element, falls back
     * to a medium single line. When OkConvertUtils.isNotEmpty rejects the array, the border
     * element is left as created.
     */
    private void applyBorder(CTBorder ctBorder, JSONArray border) {
        if (OkConvertUtils.isNotEmpty(border)) {
            String borderStyle = border.getString(0);
            if ("thin".equals(borderStyle)) {
                ctBorder.setVal(STBorder.SINGLE);
                ctBorder.setSz(BigInteger.valueOf(2L));
            } else if ("medium".equals(borderStyle)) {
                ctBorder.setVal(STBorder.SINGLE);
                ctBorder.setSz(BigInteger.valueOf(6L));
            } else if ("thick".equals(borderStyle)) {
                ctBorder.setVal(STBorder.THICK);
                ctBorder.setSz(BigInteger.valueOf(12L));
            } else if ("dashed".equals(borderStyle)) {
                ctBorder.setVal(STBorder.DASHED);
                ctBorder.setSz(BigInteger.valueOf(6L));
            } else if ("dotted".equals(borderStyle)) {
                ctBorder.setVal(STBorder.DOTTED);
                ctBorder.setSz(BigInteger.valueOf(6L));
            } else {
                ctBorder.setVal(STBorder.SINGLE);
                ctBorder.setSz(BigInteger.valueOf(6L));
            }

            // The second element is the colour; an empty value, or one toHexColor cannot turn into
            // hex, leaves the border colour unset.
            String colorString = border.getString(1);
            if (OkConvertUtils.isNotEmpty(colorString)) {
                String color = this.toHexColor(colorString);
                if (OkConvertUtils.isNotEmpty(color)) {
                    ctBorder.setColor(color);
                }
            }

            // Zero border spacing, so no extra gap is requested between the line and the cell
            // content.
            ctBorder.setSpace(BigInteger.valueOf(0L));
        }

    }

    /**
     * Styles only the paragraphs and runs already in the cell, so it must run after the text is in
     * place; runs added later get none of these settings. An align other than left, center or
     * right leaves each paragraph's alignment as it was.
     */
    public void applyParagraphStyle(XWPFTableCell cell) {
        for (XWPFParagraph paragraph : cell.getParagraphs()) {
            if ("left".equals(this.align)) {
                paragraph.setAlignment(ParagraphAlignment.LEFT);
            } else if ("center".equals(this.align)) {
                paragraph.setAlignment(ParagraphAlignment.CENTER);
            } else if ("right".equals(this.align)) {
                paragraph.setAlignment(ParagraphAlignment.RIGHT);
            }

            // Paragraph and run property elements are fetched when present and created only when
            // missing, so repeated calls update the same elements instead of stacking duplicates.
            CTPPr ppr = paragraph.getCTP().isSetPPr() ? paragraph.getCTP().getPPr() : paragraph.getCTP().addNewPPr();
            // Turning off autoSpaceDE and autoSpaceDN stops Word from inserting automatic spacing
            // between East Asian text and Latin letters or digits.
            CTOnOff autoSpaceDE = ppr.isSetAutoSpaceDE() ? ppr.getAutoSpaceDE() : ppr.addNewAutoSpaceDE();
            autoSpaceDE.setVal(false);
            CTOnOff autoSpaceDN = ppr.isSetAutoSpaceDN() ? ppr.getAutoSpaceDN() : ppr.addNewAutoSpaceDN();
            autoSpaceDN.setVal(false);
            // An empty paragraph gets one empty run so the font and size below are still written
            // into it.
            if (paragraph.getRuns().isEmpty()) {
                paragraph.createRun();
            }

            for (XWPFRun run : paragraph.getRuns()) {
                String fontFamily = OkConvertUtils.getString(this.fontName, "Microsoft YaHei");
                // Word stores font sizes in half-points
                float wordSize = this.fontSize * 2.0F;
                CTRPr rpr = run.getCTR().isSetRPr() ? run.getCTR().getRPr() : run.getCTR().addNewRPr();
                // Only the first rFonts element is reused or created; giving ascii, eastAsia and
                // hAnsi the same family makes Latin and East Asian characters use one font.
                CTFonts fonts = rpr.getRFontsList().isEmpty() ? rpr.addNewRFonts() : (CTFonts)rpr.getRFontsList().get(0);
                fonts.setAscii(fontFamily);
                fonts.setEastAsia(fontFamily);
                fonts.setHAnsi(fontFamily);
                CTHpsMeasure sz = rpr.getSzList().isEmpty() ? rpr.addNewSz() : (CTHpsMeasure)rpr.getSzList().get(0);
                // The long cast truncates: fontSize 10.5 gives exactly 21 half-points, while 10.25
                // gives 20.5, written as 20 (10 pt).
                sz.setVal(BigInteger.valueOf((long)wordSize));
                // szCs is the complex-script size and gets the same value, so every script shares
                // one size.
                CTHpsMeasure szCs = rpr.getSzCsList().isEmpty() ? rpr.addNewSzCs() : (CTHpsMeasure)rpr.getSzCsList().get(0);
                szCs.setVal(BigInteger.valueOf((long)wordSize));
                // These are written even when false, so they override any bold, italic, strike or
                // underline the run already had.
                run.setBold(this.fontBold);
                run.setItalic(this.fontItalic);
                run.setStrikeThrough(this.strike);
                run.setUnderline(this.underline ? UnderlinePatterns.SINGLE : UnderlinePatterns.NONE);
                // An empty colour is skipped, leaving whatever colour the run already carries.
                if (OkConvertUtils.isNotEmpty(this.color)) {
                    run.setColor(this.toHexColor(this.color));
                }
            }
        }
    }

    /**
     * True whenever a border map was supplied by the JSON or setBorder, even if that map has no
     * sides in it.
     */
    public boolean hasBorder() {
        return this.border != null;
    }

    /**
     * Parsing is delegated to JmReportUtil.toRgbColor, which must return an "r,g,b" string; each
     * part is printed as two lowercase hex digits with no leading hash, so "255,0,0" becomes
     * "ff0000". Returns null for empty input or an empty conversion result, and throws if fewer
     * than three parts come back or a part is not an integer.
     */
    private String toHexColor(String colorStr) {
        if (OkConvertUtils.isNotEmpty(colorStr)) {
            String rgb = JmReportUtil.toRgbColor(colorStr);
            if (OkConvertUtils.isNotEmpty(rgb)) {
                String[] parts = rgb.split(",");
                int r = Integer.parseInt(parts[0]);
                int g = Integer.parseInt(parts[1]);
                int b = Integer.parseInt(parts[2]);
                return String.format("%02x%02x%02x", r, g, b);
            }
        }

        return null;
    }

    public String getBgcolor() {
        return this.bgcolor;
    }

    public String getAlign() {
        return this.align;
    }

    public String getValign() {
        return this.valign;
    }

    public boolean getTextwrap() {
        return this.textwrap;
    }

    public boolean getStrike() {
        return this.strike;
    }

    public boolean getUnderline() {
        return this.underline;
    }

    public String getColor() {
        return this.color;
    }

    public String getFontName() {
        return this.fontName;
    }

    public float getFontSize() {
        return this.fontSize;
    }

    public boolean getFontBold() {
        return this.fontBold;
    }

    public boolean getFontItalic() {
        return this.fontItalic;
    }

    public JSONObject getBorder() {
        return this.border;
    }

    public String getFormat() {
        return this.format;
    }

    public void setBgcolor(final String bgcolor) {
        this.bgcolor = bgcolor;
    }

    public void setAlign(final String align) {
        this.align = align;
    }

    public void setValign(final String valign) {
        this.valign = valign;
    }

    public void setTextwrap(final boolean textwrap) {
        this.textwrap = textwrap;
    }

    public void setStrike(final boolean strike) {
        this.strike = strike;
    }

    public void setUnderline(final boolean underline) {
        this.underline = underline;
    }

    public void setColor(final String color) {
        this.color = color;
    }

    public void setFontName(final String fontName) {
        this.fontName = fontName;
    }

    public void setFontSize(final float fontSize) {
        this.fontSize = fontSize;
    }

    public void setFontBold(final boolean fontBold) {
        this.fontBold = fontBold;
    }

    public void setFontItalic(final boolean fontItalic) {
        this.fontItalic = fontItalic;
    }

    public void setBorder(final JSONObject border) {
        this.border = border;
    }

    public void setFormat(final String format) {
        this.format = format;
    }

    /**
     * Compares every instance field; fontSize uses Float.compare, so NaN equals NaN and 0.0
     * differs from -0.0, and border is compared through JSONObject.equals. canEqual lets a
     * subclass refuse equality with a plain WordStyle, keeping the relation symmetric.
     */
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        } else if (!(o instanceof WordStyle)) {
            return false;
        } else {
            WordStyle other = (WordStyle)o;
            if (!other.canEqual(this)) {
                return false;
            } else if (this.getTextwrap() != other.getTextwrap()) {
                return false;
            } else if (this.getStrike() != other.getStrike()) {
                return false;
            } else if (this.getUnderline() != other.getUnderline()) {
                return false;
            } else if (Float.compare(this.getFontSize(), other.getFontSize()) != 0) {
                return false;
            } else if (this.getFontBold() != other.getFontBold()) {
                return false;
            } else if (this.getFontItalic() != other.getFontItalic()) {
                return false;
            } else {
                label156: {
                    Object this$bgcolor = this.getBgcolor();
                    Object other$bgcolor = other.getBgcolor();
                    if (this$bgcolor == null) {
                        if (other$bgcolor == null) {
                            break label156;
                        }
                    } else if (this$bgcolor.equals(other$bgcolor)) {
                        break label156;
                    }

                    return false;
                }

                label149: {
                    Object this$align = this.getAlign();
                    Object other$align = other.getAlign();
                    if (this$align == null) {
                        if (other$align == null) {
                            break label149;
                        }
                    } else if (this$align.equals(other$align)) {
                        break label149;
                    }

                    return false;
                }

                Object this$valign = this.getValign();
                Object other$valign = other.getValign();
                if (this$valign == null) {
                    if (other$valign != null) {
                        return false;
                    }
                } else if (!this$valign.equals(other$valign)) {
                    return false;
                }

                Object this$color = this.getColor();
                Object other$color = other.getColor();
                if (this$color == null) {
                    if (other$color != null) {
                        return false;
                    }
                } else if (!this$color.equals(other$color)) {
                    return false;
                }

                label128: {
                    Object this$fontName = this.getFontName();
                    Object other$fontName = other.getFontName();
                    if (this$fontName == null) {
                        if (other$fontName == null) {
                            break label128;
                        }
                    } else if (this$fontName.equals(other$fontName)) {
                        break label128;
                    }

                    return false;
                }

                Object this$border = this.getBorder();
                Object other$border = other.getBorder();
                if (this$border == null) {
                    if (other$border != null) {
                        return false;
                    }
                } else if (!this$border.equals(other$border)) {
                    return false;
                }

                Object this$format = this.getFormat();
                Object other$format = other.getFormat();
                if (this$format == null) {
                    if (other$format != null) {
                        return false;
                    }
                } else if (!this$format.equals(other$format)) {
                    return false;
                }

                return true;
            }
        }
    }

    protected boolean canEqual(final Object other) {
        return other instanceof WordStyle;
    }

    /**
     * Mixes the same fields as equals with multiplier 59; booleans add 79 or 97, nulls add 43, and
     * fontSize uses floatToIntBits to match Float.compare, so equal styles always hash alike.
     */
    public int hashCode() {
        int PRIME = 59;
        int result = 1;
        result = result * 59 + (this.getTextwrap() ? 79 : 97);
        result = result * 59 + (this.getStrike() ? 79 : 97);
        result = result * 59 + (this.getUnderline() ? 79 : 97);
        result = result * 59 + Float.floatToIntBits(this.getFontSize());
        result = result * 59 + (this.getFontBold() ? 79 : 97);
        result = result * 59 + (this.getFontItalic() ? 79 : 97);
        Object $bgcolor = this.getBgcolor();
        result = result * 59 + ($bgcolor == null ? 43 : $bgcolor.hashCode());
        Object $align = this.getAlign();
        result = result * 59 + ($align == null ? 43 : $align.hashCode());
        Object $valign = this.getValign();
        result = result * 59 + ($valign == null ? 43 : $valign.hashCode());
        Object $color = this.getColor();
        result = result * 59 + ($color == null ? 43 : $color.hashCode());
        Object $fontName = this.getFontName();
        result = result * 59 + ($fontName == null ? 43 : $fontName.hashCode());
        Object $border = this.getBorder();
        result = result * 59 + ($border == null ? 43 : $border.hashCode());
        Object $format = this.getFormat();
        result = result * 59 + ($format == null ? 43 : $format.hashCode());
        return result;
    }

    /**
     * Prints every field, including the whole border JSON.
     */
    public String toString() {
        return "WordStyle(bgcolor=" + this.getBgcolor() + ", align=" + this.getAlign() + ", valign=" + this.getValign() + ", textwrap=" + this.getTextwrap() + ", strike=" + this.getStrike() + ", underline=" + this.getUnderline() + ", color=" + this.getColor() + ", fontName=" + this.getFontName() + ", fontSize=" + this.getFontSize() + ", fontBold=" + this.getFontBold() + ", fontItalic=" + this.getFontItalic() + ", border=" + this.getBorder() + ", format=" + this.getFormat() + ")";
    }
}
