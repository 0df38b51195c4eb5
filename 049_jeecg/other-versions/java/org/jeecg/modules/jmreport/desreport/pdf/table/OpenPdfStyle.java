/*
 * Holds one cell's display style, starting from field defaults and overridden by whatever keys the
 * cell's JSON style object carries, and applies it to OpenPDF cells. A caller constructs it with
 * the width limit and the JSON, then calls applyToCell for alignment, padding and borders, and
 * createFont for background, font and text colour. Both read the same parsed fields, and
 * createFont also rewrites bgcolor and fontFamily in place. Every colour goes through parseColor,
 * which relies on ApiUrlUtil.colorToRgb producing an "r,g,b" string.
 */
package org.jeecg.modules.jmreport.desreport.pdf.table;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;
import com.lowagie.text.pdf.PdfPCell;

import java.awt.Color;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import lombok.Data;

import org.jeecg.modules.jmreport.common.constant.JmConst;
import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.jeecg.modules.jmreport.desreport.pdf.enums.PdfFontEnum;
import org.jeecg.modules.jmreport.desreport.util.ApiUrlUtil;

@Data
public class OpenPdfStyle {
    private String bgcolor = "";// 背景颜色
    private String align = "left";// 水平对齐方式，取值["left","center","right"]
    private String valign = "middle";// 垂直对齐方式，取值["top","middle","bottom"]
    private boolean textwrap = false;// 是否自动换行
    private boolean strike = false;// 是否显示删除线
    private boolean underline = false;// 是否显示下划线
    private String color = "#0a0a0a";// 文字颜色
    private int fontSize = 10;// 文字大小
    private boolean fontBold = false;// 是否粗体
    private boolean fontItalic = false;// 是否斜体
    /**
     * Per-side JSON arrays keyed by top, bottom, left and right; only element 1 of each is read,
     * as that side's colour.
     */
    private JSONObject border = null;// 边框样式
    private float ratio;
    private String format;// 数据格式
    private String fontFamily;// 字体样式

    /**
     * Scales a cell width into a font size cap in createFont: a width of 20 gives (int)(20 * 0.52)
     * = 10.
     */
    public static final double FONT_SIZE_RATIO = 0.52;


    /**
     * The family starts as the SONG_TI enum value, and a null style leaves every other field at
     * its default.
     */
    public OpenPdfStyle(float maxLength, JSONObject customStyle) {
        this.ratio = maxLength;
        this.fontFamily = PdfFontEnum.SONG_TI.getValue();
        if (customStyle != null) {
            applyJson(customStyle);
        }
    }

    /**
     * Copies only keys that are present, so absent keys keep their defaults. A present size,
     * italic, bold, underline, strike or textwrap key must hold a non-null value, because it is
     * unboxed into a primitive field.
     */
    private void applyJson(JSONObject cusProp) {
        if (cusProp.containsKey("color")) {
            this.color = cusProp.getString("color");
        }
        if (cusProp.containsKey("border")) {
            this.border = cusProp.getJSONObject("border");
        }
        if (cusProp.containsKey("font")) {
            JSONObject font = cusProp.getJSONObject("font");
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
                this.fontFamily = font.getString("name");
            }
        }
        if (cusProp.containsKey("bgcolor")) {
            this.bgcolor = cusProp.getString("bgcolor");
        }
        if (cusProp.containsKey("underline")) {
            this.underline = cusProp.getBoolean("underline");
        }
        if (cusProp.containsKey("strike")) {
            this.strike = cusProp.getBoolean("strike");
        }
        if (cusProp.containsKey("align")) {
            this.align = cusProp.getString("align");
        }
        if (cusProp.containsKey("valign")) {
            this.valign = cusProp.getString("valign");
        }
        if (cusProp.containsKey("format")) {
            this.format = cusProp.getString("format");
        }
        if (cusProp.containsKey("textwrap")) {
            this.textwrap = cusProp.getBoolean("textwrap");
        }
    }

    /**
     * Returns {horizontal, vertical} extra size from borders: each drawn side adds 0.5, so top and
     * bottom plus left give {0.5, 1.0}, and no border gives {0, 0}. Padding of 5 goes only on the
     * edge the text is aligned to; centre and middle get none. An align or valign value outside
     * the listed ones leaves that alignment unset.
     */
    public float[] applyToCell(PdfPCell cell) {
        float[] result = new float[]{0f, 0F};
        // 设置对齐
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
        if ("left".equals(align)) {
            cell.setPaddingLeft(5);
            cell.setHorizontalAlignment(PdfPCell.ALIGN_LEFT);
        } else if ("center".equals(align)) {
            cell.setHorizontalAlignment(PdfPCell.ALIGN_CENTER);
        } else if ("right".equals(align)) {
            cell.setPaddingRight(5);
            cell.setHorizontalAlignment(PdfPCell.ALIGN_RIGHT);
        }
        // A side is drawn only when its key exists; its width is always 0.1 whatever the JSON
        // holds, and its colour is null when the array is empty.
        if (this.border != null) {
            float width = 0;
            float height = 0;
            if (border.containsKey("bottom")) {
                cell.setBorderColorBottom(parseColorArray(border.getJSONArray("bottom")));
                cell.setBorderWidthBottom(0.1f);
                height += 0.5;
            }
            if (border.containsKey("top")) {
                cell.setBorderColorTop(parseColorArray(border.getJSONArray("top")));
                cell.setBorderWidthTop(0.1f);
                height += 0.5;
            }

            if (border.containsKey("left")) {
                cell.setBorderColorLeft(parseColorArray(border.getJSONArray("left")));
                cell.setBorderWidthLeft(0.1f);
                width += 0.5;
            }
            if (border.containsKey("right")) {
                cell.setBorderColorRight(parseColorArray(border.getJSONArray("right")));
                cell.setBorderWidthRight(0.1f);
                width += 0.5;
            }
            result[0] = width;
            result[1] = height;
        }
        return result;
    }

    /**
     * An array that OkConvertUtils.isNotEmpty rejects gives null; otherwise the string at index 1
     * is parsed as the colour.
     */
    private Color parseColorArray(JSONArray jsonArray) {
        if (OkConvertUtils.isNotEmpty(jsonArray)) {
            return parseColor(jsonArray.getString(1));
        }
        return null;
    }

    /**
     * Takes the cell width and the map of registered font names. It trims bgcolor, paints the
     * background unless the value is in JmConst.BG_WHITE, and replaces a fontFamily missing from
     * fontMap with 宋体 for the rest of this object's life.
     */
    public Font createFont(PdfPCell cell, int width, Map<String, Font> fontMap) {
        this.bgcolor = bgcolor == null ? "" : bgcolor.trim();
        List<String> strList = Arrays.asList(JmConst.BG_WHITE);
        if (!strList.contains(bgcolor)) {
            cell.setBackgroundColor(parseColor(bgcolor));
        }
        //获取单元格字体长度，如果不等于0则调整为根据原来长度比例缩小
        int length = (int) (width * FONT_SIZE_RATIO);
        //确定字体样式
        if (!fontMap.containsKey(this.fontFamily)) {
            this.fontFamily = "宋体";
        }
        // Identity-H encoding with embedding on lets FontFactory build the font for CJK text from
        // the family name.
        Font font = FontFactory.getFont(this.fontFamily, "Identity-H", true);
        // The width-based cap wins only when positive and smaller than fontSize: width 15 gives 7,
        // so size 10 becomes 7; width 0 gives 0 and fontSize stays.
        if (length < this.fontSize && length > 0) {
            font.setSize(length);
        } else {
            font.setSize(this.fontSize);
        }
        // Builds the style bit mask from the OpenPDF Font values BOLD 1, ITALIC 2, UNDERLINE 4 and
        // STRIKETHRU 8, so bold plus underline gives 5.
        int style = 0;
        if (this.fontItalic) {
            style += 2;
        }
        if (this.fontBold) {
            style += 1;
        }
        if (this.underline) {
            style += 4;
        }
        if (this.strike) {
            style += 8;
        }
        font.setStyle(style);

        font.setColor(parseColor(this.color));
        return font;
    }

    public boolean hasBorder() {
        return border != null;
    }

    /**
     * Empty input or an empty conversion gives null. A converted string with fewer than three
     * comma-separated parts, or with a non-numeric part, throws instead.
     */
    public Color parseColor(String color) {
        if (OkConvertUtils.isNotEmpty(color)) {
            // 转换为 "r,g,b" 形式
            color = ApiUrlUtil.colorToRgb(color);
            if (OkConvertUtils.isNotEmpty(color)) {
                String[] split = color.split(",");
                return new Color(Integer.parseInt(split[0]), Integer.parseInt(split[1]), Integer.parseInt(split[2]));
            }
        }
        return null;
    }

}
