/*
 * Holds one report cell's visual style, read from a JSON style object, and applies it to OpenPDF
 * table cells. The constructor fills in defaults, and loadJson overwrites only the keys that are
 * present. applyToCell sets alignment, padding and per-side border colors on a PdfPCell and
 * returns the space the borders take. createFont sets the cell background and builds the text
 * Font, capping its size by the merged cell height. Every color goes through parseColor, and
 * createFont rewrites bgcolor and fontFamily in place, so equals and hashCode can change after it
 * runs.
 */
package org.jeecg.modules.jmreport.desreport.pdf.cell;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;
import com.lowagie.text.pdf.PdfPCell;

import java.awt.Color;
import java.util.Arrays;
import java.util.Map;

import org.jeecg.modules.jmreport.common.constant.JmConst;
import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.jeecg.modules.jmreport.desreport.pdf.enums.PdfFontEnum;
import org.jeecg.modules.jmreport.desreport.util.JmReportUtil;

/**
 * pdf 单元格样式
 */
public class PdfCellStyle {

    /**
     * 背景色
     */
    private String bgcolor = "";

    /**
     * 水平对齐
     */
    private String align = "left";

    /**
     * 垂直对齐
     */
    private String valign = "middle";

    /**
     * 自动换行
     */
    private boolean textwrap = false;

    /**
     * 是否删除线
     */
    private boolean strike = false;

    /**
     * 是否下划线
     */
    private boolean underline = false;

    /**
     * 字体颜色
     */
    private String color = "#0a0a0a";

    /**
     * 字体大小
     */
    private int fontSize = 10;

    /**
     * 是否粗体
     */
    private boolean fontBold = false;

    /**
     * 是否斜体
     */
    private boolean fontItalic = false;

    /**
     * 边框
     */
    private JSONObject border = null;

    /**
     * 比例
     */
    private float ratio;

    /**
     * 格式化
     */
    private String format;
    /**
     * 字体
     */
    private String fontFamily;

    public PdfCellStyle(float ratio, JSONObject json) {
        this.ratio = ratio;
        // Assigned before loadJson runs so that a font.name entry can replace it; with a null json
        // this and every other declared default stay.
        fontFamily = PdfFontEnum.SONG_TI.getValue();
        if (json != null) {
            this.loadJson(json);
        }

    }

    /**
     * 加载json
     */
    private void loadJson(JSONObject json) {
        // Each key is copied only when present, so absent keys keep their defaults; for example
        // {"align":"center"} changes align alone and leaves valign as middle and fontSize as 10.
        if (json.containsKey("color")) {
            this.color = json.getString("color");
        }
        if (json.containsKey("border")) {
            // Kept as the raw object; applyToCell later reads its top, bottom, left and right
            // arrays, taking the color string from index 1 of each.
            this.border = json.getJSONObject("border");
        }
        if (json.containsKey("font")) {
            // Size, italic, bold and name sit nested under font, while every other key sits at the
            // top level of the style object.
            JSONObject font = json.getJSONObject("font");
            if (font.containsKey("size")) {
                this.fontSize = font.getInteger("size");
            }
            if (font.containsKey("italic")) {
                this.fontItalic = font.getBoolean("italic");
            }
            if (font.containsKey("bold")) {
                this.fontBold = font.getBoolean("bold");
            }
            if (font.containsKey("name")) {
                // The name is not checked here; createFont replaces it with the fallback family
                // when the font map it receives has no such key.
                this.fontFamily = font.getString("name");
            }
        }
        if (json.containsKey("bgcolor")) {
            this.bgcolor = json.getString("bgcolor");
        }

        if (json.containsKey("underline")) {
            this.underline = json.getBoolean("underline");
        }
        if (json.containsKey("strike")) {
            this.strike = json.getBoolean("strike");
        }
        if (json.containsKey("align")) {
            this.align = json.getString("align");
        }
        if (json.containsKey("valign")) {
            this.valign = json.getString("valign");
        }

        // Only stored and exposed through getFormat; applyToCell and createFont do not read it.
        if (json.containsKey("format")) {
            this.format = json.getString("format");
        }

        if (json.containsKey("textwrap")) {
            this.textwrap = json.getBoolean("textwrap");
        }
    }

    /**
     * 应用到单元格
     */
    public float[] applyToCell(PdfPCell cell) {
        // Index 0 collects space from the left and right borders and index 1 from the top and
        // bottom; it stays {0, 0} when there is no border object.
        float[] borderSpace = {0, 0};
        // A valign other than top, middle or bottom leaves the cell's vertical alignment and
        // padding untouched; top and bottom also add 5 units of padding on that edge.
        if ("top".equals(valign)) {
            cell.setPaddingTop(5);
            cell.setVerticalAlignment(PdfPCell.ALIGN_TOP);
        } else if ("middle".equals(valign)) {
            cell.setVerticalAlignment(PdfPCell.ALIGN_MIDDLE);
        } else if ("bottom".equals(valign)) {
            cell.setPaddingBottom(5);
            cell.setLeading(-1, -1);
            cell.setVerticalAlignment(PdfPCell.ALIGN_BOTTOM);
        }

        // The same rule holds for align: left and right add 5 units of padding on the aligned
        // side, center adds none, and any other string changes nothing.
        if ("left".equals(align)) {
            cell.setPaddingLeft(5);
            cell.setHorizontalAlignment(PdfPCell.ALIGN_LEFT);
        } else if ("center".equals(align)) {
            cell.setHorizontalAlignment(PdfPCell.ALIGN_CENTER);
        } else if ("right".equals(align)) {
            cell.setPaddingRight(5);
            cell.setHorizontalAlignment(PdfPCell.ALIGN_RIGHT);
        }
        //step.2 border
        if (border != null) {
            // Each side present adds 0.5 to its total, independent of the 0.1 width drawn, so top
            // and bottom only return {0, 1.0} and all four sides return {1.0, 1.0}.
            float horizontalBorders = 0;
            float verticalBorders = 0;
            // Only the key must exist, so a side whose array is empty still gets the 0.1 width,
            // with the null color that parseBorderColor returns.
            if (border.containsKey("bottom")) {
                Color borderColor = parseBorderColor(border.getJSONArray("bottom"));
                cell.setBorderColorBottom(borderColor);
                cell.setBorderWidthBottom(0.1f);
                verticalBorders += 0.5;
            }
            if (border.containsKey("top")) {
                Color borderColor = parseBorderColor(border.getJSONArray("top"));
                cell.setBorderColorTop(borderColor);
                cell.setBorderWidthTop(0.1f);
                verticalBorders += 0.5;
            }
            if (border.containsKey("left")) {
                Color borderColor = parseBorderColor(border.getJSONArray("left"));
                cell.setBorderColorLeft(borderColor);
                cell.setBorderWidthLeft(0.1f);
                horizontalBorders += 0.5;
            }
            if (border.containsKey("right")) {
                Color borderColor = parseBorderColor(border.getJSONArray("right"));
                cell.setBorderColorRight(borderColor);
                cell.setBorderWidthRight(0.1f);
                horizontalBorders += 0.5;
            }
            borderSpace[0] = horizontalBorders;
            borderSpace[1] = verticalBorders;
        }
        return borderSpace;
    }

    /**
     * 解析border
     */
    private Color parseBorderColor(JSONArray array) {
        // A null or empty array yields null; otherwise element 1 is read as the color string, and
        // element 0 is not used here.
        if (OkConvertUtils.isNotEmpty(array)) {
            String colorString = array.getString(1);
            return this.parseColor(colorString);
        }
        return null;
    }

    /**
     * 设置字体和背景色
     */
    public Font createFont(PdfPCell cell, int mergeHeight, Map<String, Font> fontMap) {
        // Normalises the field itself, turning null into empty and trimming spaces, so later
        // equals and hashCode results follow the trimmed value.
        bgcolor = bgcolor == null ? "" : bgcolor.trim();
        // Colors listed in JmConst.BG_WHITE are skipped and no background is set; any other value
        // is converted by parseColor.
        if (!Arrays.asList(JmConst.BG_WHITE).contains(bgcolor)) {
            cell.setBackgroundColor(this.parseColor(bgcolor));
        }

        // The cap is 0.52 of the merged height, truncated to int: a mergeHeight of 20 gives 10
        // (from 10.4), and a mergeHeight of 1 gives 0.
        int maxFontSize = (int) (mergeHeight * FONT_HEIGHT_RATIO);
        // fontMap is consulted only for membership; an unknown family is overwritten on this
        // instance with the literal fallback name before FontFactory is asked, so the change
        // persists.
        if (!fontMap.containsKey(fontFamily)) {
            fontFamily = "宋体";
        }
        Font font = FontFactory.getFont(fontFamily, "Identity-H", true);
        // The cap applies only when it is positive and below the configured size: fontSize 12 with
        // mergeHeight 20 gives 10, while mergeHeight 0 gives a cap of 0 and keeps 12.
        if (maxFontSize < fontSize && maxFontSize > 0) {
            font.setSize(maxFontSize);
        } else {
            font.setSize(fontSize);
        }

        // Font style flags are distinct bits, so adding them equals OR-ing them; bold plus italic
        // gives 1 + 2 = 3.
        int fontStyle = 0;
        if (this.fontItalic) {
            fontStyle += Font.ITALIC;
        }

        if (this.fontBold) {
            fontStyle += Font.BOLD;
        }

        if (this.underline) {
            fontStyle += Font.UNDERLINE;
        }

        if (this.strike) {
            fontStyle += Font.STRIKETHRU;
        }

        font.setStyle(fontStyle);

        font.setColor(this.parseColor(color));
        return font;
    }

    /**
     * 有border
     */
    public boolean hasBorder() {
        // True whenever a border object was loaded or set, even one with no sides, for which
        // applyToCell adds nothing.
        return border != null;
    }

    /**
     * 颜色字符串转换为Color
     */
    public Color parseColor(String color) {
        // Returns null for empty input or when JmReportUtil.toRgbColor yields an empty string;
        // otherwise the first three comma-separated parts become red, green and blue.
        if (OkConvertUtils.isNotEmpty(color)) {
            String rgbColor = JmReportUtil.toRgbColor(color);
            if (OkConvertUtils.isNotEmpty(rgbColor)) {
                String[] split = rgbColor.split(",");
                // A part that is not a plain integer makes parseInt throw NumberFormatException,
                // and a value outside 0 to 255 makes the Color constructor throw
                // IllegalArgumentException.
                Color bgColour = new Color(Integer.parseInt(split[0]),
                        Integer.parseInt(split[1]),
                        Integer.parseInt(split[2]));
                return bgColour;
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

    public boolean isTextwrap() {
        return this.textwrap;
    }

    public boolean isStrike() {
        return this.strike;
    }

    public boolean isUnderline() {
        return this.underline;
    }

    public String getColor() {
        return this.color;
    }

    public int getFontSize() {
        return this.fontSize;
    }

    public boolean isFontBold() {
        return this.fontBold;
    }

    public boolean isFontItalic() {
        return this.fontItalic;
    }

    public JSONObject getBorder() {
        return this.border;
    }

    public float getRatio() {
        return this.ratio;
    }

    public String getFormat() {
        return this.format;
    }

    public String getFontFamily() {
        return this.fontFamily;
    }

    /**
     * Setters assign without validation; an align or valign outside the handled strings is
     * accepted and later ignored by applyToCell.
     */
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

    public void setFontSize(final int fontSize) {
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

    public void setRatio(final float ratio) {
        this.ratio = ratio;
    }

    public void setFormat(final String format) {
        this.format = format;
    }

    public void setFontFamily(final String fontFamily) {
        this.fontFamily = fontFamily;
    }

    @Override
    public boolean equals(final Object o) {
        // Primitives are compared first, then nullable fields null-safely; canEqual lets a
        // subclass that overrides it refuse equality so the relation stays symmetric.
        if (o == this) return true;
        if (!(o instanceof PdfCellStyle)) return false;
        final PdfCellStyle other = (PdfCellStyle) o;
        if (!other.canEqual(this)) return false;
        if (this.isTextwrap() != other.isTextwrap()) return false;
        if (this.isStrike() != other.isStrike()) return false;
        if (this.isUnderline() != other.isUnderline()) return false;
        if (this.getFontSize() != other.getFontSize()) return false;
        if (this.isFontBold() != other.isFontBold()) return false;
        if (this.isFontItalic() != other.isFontItalic()) return false;
        // Float.compare treats NaN as equal to itself and separates 0.0 from -0.0, matching
        // floatToIntBits in hashCode.
        if (Float.compare(this.getRatio(), other.getRatio()) != 0) return false;
        final Object this$bgcolor = this.getBgcolor();
        final Object other$bgcolor = other.getBgcolor();
        if (this$bgcolor == null ? other$bgcolor != null : !this$bgcolor.equals(other$bgcolor)) return false;
        final Object this$align = this.getAlign();
        final Object other$align = other.getAlign();
        if (this$align == null ? other$align != null : !this$align.equals(other$align)) return false;
        final Object this$valign = this.getValign();
        final Object other$valign = other.getValign();
        if (this$valign == null ? other$valign != null : !this$valign.equals(other$valign)) return false;
        final Object this$color = this.getColor();
        final Object other$color = other.getColor();
        if (this$color == null ? other$color != null : !this$color.equals(other$color)) return false;
        final Object this$border = this.getBorder();
        final Object other$border = other.getBorder();
        if (this$border == null ? other$border != null : !this$border.equals(other$border)) return false;
        final Object this$format = this.getFormat();
        final Object other$format = other.getFormat();
        if (this$format == null ? other$format != null : !this$format.equals(other$format)) return false;
        final Object this$fontFamily = this.getFontFamily();
        final Object other$fontFamily = other.getFontFamily();
        if (this$fontFamily == null ? other$fontFamily != null : !this$fontFamily.equals(other$fontFamily))
            return false;
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof PdfCellStyle;
    }

    @Override
    public int hashCode() {
        // Mixes the fields that equals checks, using 79 and 97 for true and false and 43 for null;
        // since the setters and createFont mutate fields, a style must not change while it is a
        // hash key.
        final int PRIME = 59;
        int result = 1;
        result = result * PRIME + (this.isTextwrap() ? 79 : 97);
        result = result * PRIME + (this.isStrike() ? 79 : 97);
        result = result * PRIME + (this.isUnderline() ? 79 : 97);
        result = result * PRIME + this.getFontSize();
        result = result * PRIME + (this.isFontBold() ? 79 : 97);
        result = result * PRIME + (this.isFontItalic() ? 79 : 97);
        result = result * PRIME + Float.floatToIntBits(this.getRatio());
        final Object $bgcolor = this.getBgcolor();
        result = result * PRIME + ($bgcolor == null ? 43 : $bgcolor.hashCode());
        final Object $align = this.getAlign();
        result = result * PRIME + ($align == null ? 43 : $align.hashCode());
        final Object $valign = this.getValign();
        result = result * PRIME + ($valign == null ? 43 : $valign.hashCode());
        final Object $color = this.getColor();
        result = result * PRIME + ($color == null ? 43 : $color.hashCode());
        final Object $border = this.getBorder();
        result = result * PRIME + ($border == null ? 43 : $border.hashCode());
        final Object $format = this.getFormat();
        result = result * PRIME + ($format == null ? 43 : $format.hashCode());
        final Object $fontFamily = this.getFontFamily();
        result = result * PRIME + ($fontFamily == null ? 43 : $fontFamily.hashCode());
        return result;
    }

    @Override
    public String toString() {
        return "OpenPdfStyle(bgcolor=" + this.getBgcolor() + ", align=" + this.getAlign() + ", valign=" + this.getValign() + ", textwrap=" + this.isTextwrap() + ", strike=" + this.isStrike() + ", underline=" + this.isUnderline() + ", color=" + this.getColor() + ", fontSize=" + this.getFontSize() + ", fontBold=" + this.isFontBold() + ", fontItalic=" + this.isFontItalic() + ", border=" + this.getBorder() + ", ratio=" + this.getRatio() + ", format=" + this.getFormat() + ", fontFamily=" + this.getFontFamily() + ")";
    }

    /**
     * 字体比例 字体：单元格高度
     */
    public static final double FONT_HEIGHT_RATIO = 0.52;
}
