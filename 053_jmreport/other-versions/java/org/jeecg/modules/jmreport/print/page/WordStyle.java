/*
 * Turns a report cell's style JSON into formatting on Apache POI Word table cells. The constructor
 * copies each key that is present over a field default, and absent keys keep their defaults.
 * applyCellStyle writes cell-level properties: vertical alignment, shading and the four borders.
 * applyParagraphStyle writes paragraph and run properties: alignment, zero spacing, font, size and
 * text effects. Both methods read the same fields, and every color goes through toHexColor, which
 * builds the six-digit hex string Word expects; applyCellStyle also trims bgcolor in place.
 */
package org.jeecg.modules.jmreport.print.page;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigInteger;
import java.util.Arrays;

import lombok.Data;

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
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTSpacing;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTc;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTcBorders;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTcPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STBorder;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STLineSpacingRule;

/**
 * Word文档样式对象
 */
@Data
public class WordStyle {

    /**
     * Background color as given in the JSON; after trimming, any value listed in JmConst.BG_WHITE
     * adds no shading.
     */
    private String bgcolor = "";
    private String align = "left";
    private String valign = "middle";
    private boolean textwrap = false;
    private boolean strike = false;
    private boolean underline = false;
    private String color = "#0a0a0a";
    private String fontName="Microsoft YaHei"; //默认字体
    /**
     * Size in points; applyParagraphStyle doubles it because Word stores run sizes in half-points.
     */
    private float fontSize=10f;
    private boolean fontBold = false;
    private boolean fontItalic = false;
    /**
     * Border settings keyed by side name ("top", "bottom", "left", "right"); each value is an
     * array of a width keyword and a color, and null means no border element is written.
     */
    private JSONObject border = null;
    private String format;

    public static final double WIDTH_FACTOR=0.52d;

    /**
     * A null JSON leaves every field at its default value.
     */
    public WordStyle(JSONObject json) {
        if (json != null) {
            applyJson(json);
        }
    }

    /**
     * Each field changes only when its key is present, so a partial style JSON overrides just the
     * keys it names.
     */
    private void applyJson(JSONObject json) {
        if (json.containsKey("color")) {
            this.color = json.getString("color");
        }
        if (json.containsKey("border")) {
            this.border = json.getJSONObject("border");
        }
        if (json.containsKey("font")) {
            JSONObject font = json.getJSONObject("font");
            // Size, italic, bold and name are read from the nested font object, not from the top
            // level.
            if (font.containsKey("size")) {
                this.fontSize = font.getFloat("size");
            }
            if (font.containsKey("italic")) {
                this.fontItalic = font.getBoolean("italic");
            }
            if (font.containsKey("bold")) {
                this.fontBold = font.getBoolean("bold");
            }
            if (font.containsKey("name")) {
                // An empty font name falls back to Microsoft YaHei.
                String tempFontName = OkConvertUtils.getString(font.getString("name"), "Microsoft YaHei");
                this.fontName = tempFontName;
            }
        }

        //以下处理样式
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
        if (json.containsKey("format")) {
            this.format = json.getString("format"); //数据格式化
        }
        if (json.containsKey("textwrap")) {
            this.textwrap = json.getBoolean("textwrap");
        }
    }

    /**
     * Vertical alignment values other than top, middle and bottom leave the cell's current
     * alignment unchanged.
     */
    public void applyCellStyle(XWPFTableCell cell) {
        // 设置单元格垂直对齐（实现 valign）
        if ("top".equals(valign)) {
            cell.setVerticalAlignment(XWPFTableCell.XWPFVertAlign.TOP);
        } else if ("middle".equals(valign)) {
            cell.setVerticalAlignment(XWPFTableCell.XWPFVertAlign.CENTER);
        } else if ("bottom".equals(valign)) {
            cell.setVerticalAlignment(XWPFTableCell.XWPFVertAlign.BOTTOM);
        }

        // 获取或创建单元格属性对象
        CTTc ctTc = cell.getCTTc();
        // The tcPr element may be missing on a fresh cell, so it is created before shading or
        // borders are added to it.
        CTTcPr tcPr = ctTc.getTcPr();
        if (tcPr == null) {
            tcPr = ctTc.addNewTcPr();
        }

        // 设置单元格背景色（实现 bgcolor）
        bgcolor = bgcolor == null ? "" : bgcolor.trim();
        // The comparison uses the trimmed value, so a value with surrounding spaces matches the
        // same list entry as the bare value.
        if (!Arrays.asList(JmConst.BG_WHITE).contains(bgcolor)) {
            CTShd ctShd = tcPr.addNewShd();
            ctShd.setFill(toHexColor(bgcolor));
        }

        // 设置边框（实现 border）
        if (this.border != null) {
            // Only the sides named in the border JSON get a child element; an empty border object
            // still adds an empty tcBorders element.
            CTTcBorders borders = tcPr.addNewTcBorders();

            if (this.border.containsKey("bottom")) {
                CTBorder ctBorder = borders.addNewBottom();
                applyBorder(ctBorder, this.border.getJSONArray("bottom"));
            }
            if (this.border.containsKey("top")) {
                CTBorder ctBorder = borders.addNewTop();
                applyBorder(ctBorder, this.border.getJSONArray("top"));
            }
            if (this.border.containsKey("left")) {
                CTBorder ctBorder = borders.addNewLeft();
                applyBorder(ctBorder, this.border.getJSONArray("left"));
            }
            if (this.border.containsKey("right")) {
                CTBorder ctBorder = borders.addNewRight();
                applyBorder(ctBorder, this.border.getJSONArray("right"));
            }
        }
    }

    /**
     * The first array entry picks the line style and width. Border sz is in eighths of a point, so
     * thin 2 is 0.25pt, medium, dashed and dotted 6 are 0.75pt, and thick 12 is 1.5pt. Any other
     * keyword becomes a single 0.75pt line, and an empty array leaves the border element without
     * attributes.
     */
    private void applyBorder(CTBorder ctBorder, JSONArray array) {
        if(OkConvertUtils.isNotEmpty(array)) {
            String width = array.getString(0);
            if ("thin".equals(width)) {
                ctBorder.setVal(STBorder.SINGLE);
                ctBorder.setSz(BigInteger.valueOf(2));
            }else if ("medium".equals(width)) {
                ctBorder.setVal(STBorder.SINGLE);
                ctBorder.setSz(BigInteger.valueOf(6));
            }else if ("thick".equals(width)) {
                ctBorder.setVal(STBorder.THICK);
                ctBorder.setSz(BigInteger.valueOf(12));
            }else if ("dashed".equals(width)) {
                ctBorder.setVal(STBorder.DASHED);
                ctBorder.setSz(BigInteger.valueOf(6));
            }else if ("dotted".equals(width)) {
                ctBorder.setVal(STBorder.DOTTED);
                ctBorder.setSz(BigInteger.valueOf(6));
            }else{
                ctBorder.setVal(STBorder.SINGLE);
                ctBorder.setSz(BigInteger.valueOf(6));
            }

            // The second entry is the color; if it is empty or cannot be converted, no color is
            // set on the border.
            String colorString = array.getString(1);
            if(OkConvertUtils.isNotEmpty(colorString)) {
                String hex = toHexColor(colorString);
                if(OkConvertUtils.isNotEmpty(hex)) {
                    ctBorder.setColor(hex);
                }
            }
            // Zero space places the border directly against the cell text, with no padding.
            ctBorder.setSpace(BigInteger.valueOf(0));
        }
    }

    /**
     * Only paragraphs already in the cell are styled, and each one gets the same alignment,
     * spacing and run formatting.
     */
    public void applyParagraphStyle(XWPFTableCell cell) {
        for (XWPFParagraph paragraph : cell.getParagraphs()) {
            // 设置段落对齐（实现 align）
            if ("left".equals(align)) {
                paragraph.setAlignment(ParagraphAlignment.LEFT);
            } else if ("center".equals(align)) {
                paragraph.setAlignment(ParagraphAlignment.CENTER);
            } else if ("right".equals(align)) {
                paragraph.setAlignment(ParagraphAlignment.RIGHT);
            }

            // 获取段落属性对象
            CTPPr pPr = paragraph.getCTP().isSetPPr() ? paragraph.getCTP().getPPr() : paragraph.getCTP().addNewPPr();

            // 1. 设置段落间距（段前段后为零）
            CTSpacing spacing = pPr.isSetSpacing() ? pPr.getSpacing() : pPr.addNewSpacing();
            spacing.setBefore(BigInteger.ZERO);  // 段前间距（20 twips = 1pt）
            spacing.setAfter(BigInteger.ZERO);   // 段后间距
            // With the AUTO rule the line value counts 240ths of a line, so 240 gives single
            // spacing and 360 would give 1.5 lines.
            spacing.setLine(BigInteger.valueOf(240)); // 行高为单倍行距
            spacing.setLineRule(STLineSpacingRule.AUTO);

            // 2. 禁用中西文之间自动调整间距
            CTOnOff autoSpaceDE = pPr.isSetAutoSpaceDE() ? pPr.getAutoSpaceDE() : pPr.addNewAutoSpaceDE();
            autoSpaceDE.setVal(false);

            // autoSpaceDN turns off the automatic gap between East Asian characters and digits,
            // alongside the DE setting above.
            CTOnOff autoSpaceDN = pPr.isSetAutoSpaceDN() ? pPr.getAutoSpaceDN() : pPr.addNewAutoSpaceDN();
            autoSpaceDN.setVal(false);

            // 确保段落至少有一个 Run
            if (paragraph.getRuns().isEmpty()) {
                // An empty cell still receives a run that carries the configured font and size.
                paragraph.createRun();
            }

            // 设置所有 Run 的字体样式（每个 Run 独立应用）
            for (XWPFRun run : paragraph.getRuns()) {
                // 字体、颜色、样式等字符级属性
                String fontFamily = OkConvertUtils.getString(this.fontName, "Microsoft YaHei");
                // For example, a fontSize of 10.5 gives 21 half-points.
                float fontSizeHalf = this.fontSize * 2;

                // 直接操作 CTRPr 确保中英文字体一致
                CTRPr rPr = run.getCTR().isSetRPr() ? run.getCTR().getRPr() : run.getCTR().addNewRPr();

                // 处理 rFonts（中英文字体）
                CTFonts fonts = rPr.getRFontsList().isEmpty() ? rPr.addNewRFonts() : rPr.getRFontsList().get(0);
                // Only the first rFonts element is reused, and the same family is set for all
                // three scripts so mixed text uses one font.
                fonts.setAscii(fontFamily);    // 英文字体
                fonts.setEastAsia(fontFamily); // 中文字体
                fonts.setHAnsi(fontFamily);    // 其他字符字体

                // 处理 sz（字号）
                CTHpsMeasure sz = rPr.getSzList().isEmpty() ? rPr.addNewSz() : rPr.getSzList().get(0);
                // The cast truncates, so a fontSize of 10.25 gives 20.5, which becomes 20
                // half-points (10pt).
                sz.setVal(BigInteger.valueOf((long) fontSizeHalf)); // 字号单位为 1/2 磅

                // 处理 szCs（复杂文字样式下的字号，如阿拉伯文），设置和 sz 一致避免差异
                CTHpsMeasure szCs = rPr.getSzCsList().isEmpty() ? rPr.addNewSzCs() : rPr.getSzCsList().get(0);
                // szCs gets the same value as sz, so complex-script text is shown at the same
                // size.
                szCs.setVal(BigInteger.valueOf((long) fontSizeHalf));

                // 其他样式
                run.setBold(this.fontBold);
                run.setItalic(this.fontItalic);
                run.setStrikeThrough(this.strike);
                run.setUnderline(this.underline ? UnderlinePatterns.SINGLE : UnderlinePatterns.NONE);
                // An empty color leaves the run's existing color in place.
                if (OkConvertUtils.isNotEmpty(this.color)) {
                    run.setColor(toHexColor(this.color));
                }
            }
        }
    }

    /**
     * Returns true for any border object, even one that names no sides.
     */
    public boolean hasBorder() {
        return this.border != null;
    }

    private String toHexColor(String color) {
        if(OkConvertUtils.isNotEmpty(color)) {
            // The RGB string is expected as comma-separated decimal components; each one is
            // formatted as two lowercase hex digits, so "255,0,128" becomes "ff0080".
            String rgbColor = JmReportUtil.toRgbString(color);
            if (OkConvertUtils.isNotEmpty(rgbColor)) {
                String[] split = rgbColor.split(",");
                return String.format("%02x%02x%02x", Integer.parseInt(split[0]),
                        Integer.parseInt(split[1]), Integer.parseInt(split[2]));
            }
        }
        // Empty input, or a color that yields no RGB string, returns null.
        return null;
    }
}
