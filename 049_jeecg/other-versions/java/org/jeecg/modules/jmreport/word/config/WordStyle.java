/*
 * Holds the styling for one Word table cell, read from a JSON style object, and writes it into
 * Apache POI cell, paragraph and run properties. The constructor lays only the keys that are
 * present over the field defaults. applyCellStyle sets vertical alignment, shading and borders,
 * passing each border side to applyBorder. applyParagraphStyle sets alignment, spacing, font,
 * size, emphasis and color on every run of every paragraph in the cell. Every color goes through
 * toHexColor, and applyCellStyle trims bgcolor and stores it back before using it.
 */
package org.jeecg.modules.jmreport.word.config;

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
import org.jeecg.modules.jmreport.desreport.util.ApiUrlUtil;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTBorder;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTFonts;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTHpsMeasure;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTOnOff;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTRPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTcBorders;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTcPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STBorder;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STOnOff;

/**
 * @apiNote 数据设置表格样式
 */
@Data
public class WordStyle {
    public static final double DEFAULT_SCALE = 0.52;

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
     * 自动换行 对应控制换行
     */
    private boolean textwrap = false;

    /**
     * 删除线
     */
    private boolean strike = false;

    /**
     * 下划线
     */
    private boolean underline = false;

    /**
     * 字体颜色
     */
    private String color = "#0a0a0a";

    /**
     * 字体名称
     */
    private String fontName = "Microsoft YaHei";

    /**
     * 字体大小
     */
    private float fontSize = 10;

    /**
     * 字体加粗
     */
    private boolean fontBold = false;

    /**
     * 字体斜体
     */
    private boolean fontItalic = false;

    /**
     * 边框
     * bottom / top / left / right array
     * [0] 边框样式
     * [1] 边框颜色
     */
    private JSONObject border = null;

    /**
     * 数据格式
     */
    private String format;

    /**
     * A null argument leaves every field at its declared default.
     */
    public WordStyle(JSONObject wordStyle) {
        if (null != wordStyle) {
            this.loadFromJson(wordStyle);
        }
    }

    /**
     * Each key is copied only when present, so an absent key keeps its default. For example,
     * {"font":{"bold":true}} changes fontBold and leaves the size at 10 and the color at #0a0a0a.
     */
    private void loadFromJson(JSONObject wordStyle) {

        if (wordStyle.containsKey("color")) {
            this.color = wordStyle.getString("color");
        }

        if (wordStyle.containsKey("border")) {
            this.border = wordStyle.getJSONObject("border");
        }

        if (wordStyle.containsKey("font")) {
            JSONObject font = wordStyle.getJSONObject("font");

            // 字体设置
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
                String fontFamily = OkConvertUtils.getString(font.getString("name"), "Microsoft YaHei");
                // The name is stored as given, so the document names the chosen font even when the
                // JVM does not have it installed.
                this.fontName = fontFamily;
            }
        }

        if (wordStyle.containsKey("bgcolor")) {
            this.bgcolor = wordStyle.getString("bgcolor");
        }

        if (wordStyle.containsKey("underline")) {
            this.underline = wordStyle.getBoolean("underline");
        }

        if (wordStyle.containsKey("strike")) {
            this.strike = wordStyle.getBoolean("strike");
        }

        if (wordStyle.containsKey("align")) {
            this.align = wordStyle.getString("align");
        }

        if (wordStyle.containsKey("valign")) {
            this.valign = wordStyle.getString("valign");
        }

        if (wordStyle.containsKey("format")) {
            this.format = wordStyle.getString("format");
        }

        if (wordStyle.containsKey("textwrap")) {
            this.textwrap = wordStyle.getBoolean("textwrap");
        }
    }

    /**
     * A valign other than top, middle or bottom leaves the cell's current vertical alignment
     * unchanged.
     */
    public void applyCellStyle(XWPFTableCell cell) {
        if ("top".equals(this.valign)) {
            cell.setVerticalAlignment(XWPFTableCell.XWPFVertAlign.TOP);
        } else if ("middle".equals(this.valign)) {
            cell.setVerticalAlignment(XWPFTableCell.XWPFVertAlign.CENTER);
        } else if ("bottom".equals(this.valign)) {
            cell.setVerticalAlignment(XWPFTableCell.XWPFVertAlign.BOTTOM);
        }

        // Reuses the cell's existing properties element, or creates one, so the shading and
        // borders added below share a single tcPr.
        CTTcPr tcPr = cell.getCTTc().isSetTcPr() ? cell.getCTTc().getTcPr() : cell.getCTTc().addNewTcPr();

        // A null bgcolor becomes "" and surrounding spaces are removed before the lookup, so " x "
        // and "x" match the same entry in JmConst.BG_WHITE. The trimmed value is written back to
        // the field.
        this.bgcolor = null == this.bgcolor ? "" : this.bgcolor.trim();
        if (!Arrays.asList(JmConst.BG_WHITE).contains(this.bgcolor)) {
            tcPr.addNewShd().setFill(this.toHexColor(this.bgcolor));
        }

        // Each side is written only when its key is present, and its value is read as an array of
        // style then color.
        if (null != this.border) {
            CTTcBorders borders = tcPr.addNewTcBorders();

            if (this.border.containsKey("bottom")) {
                this.applyBorder(borders.addNewBottom(), this.border.getJSONArray("bottom"));
            }

            if (this.border.containsKey("top")) {
                this.applyBorder(borders.addNewTop(), this.border.getJSONArray("top"));
            }

            if (this.border.containsKey("left")) {
                this.applyBorder(borders.addNewLeft(), this.border.getJSONArray("left"));
            }

            if (this.border.containsKey("right")) {
                this.applyBorder(borders.addNewRight(), this.border.getJSONArray("right"));
            }

        }
    }

    /**
     * set line style
     * @param border
     * @param borderInfo 边框样式与颜色
     */
    private void applyBorder(CTBorder border, JSONArray borderInfo) {
        // A null or empty array adds the side element but sets no line style, color or spacing on
        // it.
        if (OkConvertUtils.isNotEmpty(borderInfo)) {
            String style = borderInfo.getString(0);
            // Border sz is in eighths of a point in WordprocessingML, so thin 2 is 1/4 pt, medium
            // 6 is 3/4 pt and thick 12 is 1.5 pt.
            if ("thin".equals(style)) {
                border.setVal(STBorder.SINGLE);
                border.setSz(BigInteger.valueOf(2));
            } else if ("medium".equals(style)) {
                border.setVal(STBorder.SINGLE);
                border.setSz(BigInteger.valueOf(6));
            } else if ("thick".equals(style)) {
                border.setVal(STBorder.THICK);
                border.setSz(BigInteger.valueOf(12));
            } else if ("dashed".equals(style)) {
                border.setVal(STBorder.DASHED);
                border.setSz(BigInteger.valueOf(6));
            } else if ("dotted".equals(style)) {
                border.setVal(STBorder.DOTTED);
                border.setSz(BigInteger.valueOf(6));
            } else {
                // 默认是medium
                border.setVal(STBorder.SINGLE);
                border.setSz(BigInteger.valueOf(6));
            }
            String color = borderInfo.getString(1);
            if (OkConvertUtils.isNotEmpty(color)) {
                String temp = this.toHexColor(color);
                // toHexColor can return null when the color does not convert to RGB, and in that
                // case the border keeps no explicit color.
                if (OkConvertUtils.isNotEmpty(temp)) {
                    border.setColor(temp);
                }
            }
            // A space of 0 points draws the border directly against the cell content.
            border.setSpace(BigInteger.valueOf(0));
        }

    }

    /**
     * 设置单元格内段落的对齐方式与字体样式
     * @param cell need apply
     */
    public void applyParagraphStyle(XWPFTableCell cell) {

        // An align other than left, center or right leaves each paragraph's alignment unchanged.
        for (XWPFParagraph paragraph : cell.getParagraphs()) {
            if ("left".equals(this.align)) {
                paragraph.setAlignment(ParagraphAlignment.LEFT);
            } else if ("center".equals(this.align)) {
                paragraph.setAlignment(ParagraphAlignment.CENTER);
            } else if ("right".equals(this.align)) {
                paragraph.setAlignment(ParagraphAlignment.RIGHT);
            }

            // 关闭中文与英文、数字之间的自动间距
            CTPPr ppr = paragraph.getCTP().isSetPPr() ? paragraph.getCTP().getPPr() : paragraph.getCTP().addNewPPr();
            // autoSpaceDE controls the extra space between East Asian and Latin text, and
            // autoSpaceDN the space between East Asian text and digits. Both are switched off on
            // every paragraph.
            CTOnOff autoSpaceDE = ppr.isSetAutoSpaceDE() ? ppr.getAutoSpaceDE() : ppr.addNewAutoSpaceDE();
            autoSpaceDE.setVal(STOnOff.FALSE);

            CTOnOff autoSpaceDN = ppr.isSetAutoSpaceDN() ? ppr.getAutoSpaceDN() : ppr.addNewAutoSpaceDN();
            autoSpaceDN.setVal(STOnOff.FALSE);

            // An empty cell paragraph has no runs, so one is created so that the font and size
            // below still reach any text typed into it later.
            if (paragraph.getRuns().isEmpty()) {
                paragraph.createRun();
            }

            for (XWPFRun run : paragraph.getRuns()) {
                String font = OkConvertUtils.getString(this.fontName, "Microsoft YaHei");
                // 字号以半磅为单位
                float adjustedSize = this.fontSize * 2.0F;

                CTRPr rPr = run.getCTR().isSetRPr() ? run.getCTR().getRPr() : run.getCTR().addNewRPr();
                // The ascii, eastAsia and hAnsi slots all get the same font, so Latin and CJK
                // characters render alike.
                CTFonts rFonts = rPr.isSetRFonts() ? rPr.getRFonts() : rPr.addNewRFonts();
                rFonts.setAscii(font);
                rFonts.setEastAsia(font);
                rFonts.setHAnsi(font);
                CTHpsMeasure sz = rPr.isSetSz() ? rPr.getSz() : rPr.addNewSz();
                // The cast truncates half-point values. For example, fontSize 10 gives 20, 10.5
                // gives 21, and 10.25 gives 20.5, which becomes 20.
                sz.setVal(BigInteger.valueOf((long) adjustedSize));
                // szCs is set to the same value so that complex-script text matches the size of
                // the other text.
                CTHpsMeasure szCs = rPr.isSetSzCs() ? rPr.getSzCs() : rPr.addNewSzCs();
                szCs.setVal(BigInteger.valueOf((long) adjustedSize));

                run.setBold(this.fontBold);
                run.setItalic(this.fontItalic);
                run.setStrikeThrough(this.strike);
                run.setUnderline(this.underline ? UnderlinePatterns.SINGLE : UnderlinePatterns.NONE);
                // An empty color leaves the run's existing color in place.
                if (OkConvertUtils.isNotEmpty(this.color)) {
                    run.setColor(this.toHexColor(this.color));
                }
            }
        }
    }

    /**
     * True for any border object that was supplied, even one without sides.
     */
    public boolean hasBorder() {
        return this.border != null;
    }

    /**
     * 颜色转为十六进制 RGB 字符串
     * @param rgb
     * @return
     */
    private String toHexColor(String rgb) {
        // Returns null for empty input or for an empty result from colorToRgb. Otherwise it
        // expects "r,g,b" decimals and returns six lowercase hex digits, for example "255,0,16" to
        // "ff0010". A component that is not an integer throws NumberFormatException.
        if (OkConvertUtils.isNotEmpty(rgb)) {
            rgb = ApiUrlUtil.colorToRgb(rgb);
            if (OkConvertUtils.isNotEmpty(rgb)) {
                String[] rgbs = rgb.split(",");
                String hexColor = String.format("%02x%02x%02x"
                        , Integer.parseInt(rgbs[0])
                        , Integer.parseInt(rgbs[1])
                        , Integer.parseInt(rgbs[2]));
                return hexColor;
            }
        }
        return null;
    }
}
