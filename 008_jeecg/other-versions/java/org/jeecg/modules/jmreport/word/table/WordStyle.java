/*
 * Holds one table cell's visual style, read from a JSON style object, and writes it onto Apache
 * POI Word table cells. The constructor copies only the keys present in the JSON over the defaults
 * declared on the fields, so a null or empty object keeps every default. applyCellStyle writes
 * cell-level properties (vertical alignment, shading, borders) into the cell's tcPr.
 * applyParagraphStyle writes alignment, spacing and font settings into the paragraphs and runs
 * already in the cell, so runs added after it is called are not styled. Both paths pass colors
 * through parseColor, which turns an RGB triple into the hex string that Word expects.
 */
package org.jeecg.modules.jmreport.word.table;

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
import org.jeecg.modules.jmreport.desreport.util.ReportUtil;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTBorder;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTFonts;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTHpsMeasure;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTOnOff;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTP;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTRPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTShd;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTcBorders;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTcPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STBorder;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STOnOff;

/**
 * @Description: 表格单元格样式信息
 */
@Data
public class WordStyle {
    /**
     * 背景色
     */
    private String bgcolor = "";

    /**
     * 对其方式
     */
    private String align = "left";

    /**
     * 垂直对其方式
     */
    private String valign = "middle";

    /**
     * 是否自动换行
     */
    private boolean textwrap=false;

    /**
     * 是否有横线
     */
    private boolean strike=false;

    /**
     * 是否有下划线
     */
    private boolean underline=false;

    /**
     * 字体颜色
     */
    private String color = "#0a0a0a";

    /**
     * 字体
     */
    private String fontName = "Microsoft YaHei";

    /**
     * 字体大小
     */
    private float fontSize = 10;

    /**
     * 是否字体加粗
     */
    private boolean fontBold = false;

    /**
     * 字体是否是斜体
     */
    private boolean fontItalic = false;

    /**
     * 边框
     */
    private JSONObject border = null;

    /**
     * format
     */
    private String format;

    /**
     * 像素转换为磅的系数
     */
    public static final double SCALE_FACTOR = 0.52;

    /**
     * 初始化样式信息
     * @param cellStyle
     */
    public WordStyle(JSONObject cellStyle) {
        // A null style object skips parsing and keeps the field defaults, for example align
        // "left", valign "middle" and font size 10.
        if (cellStyle!=null) {
            applyJson(cellStyle);
        }
    }

    /**
     * Each key overrides its field only when it is present. A present key with a null value is
     * still assigned, so bgcolor or color can become null; applyCellStyle and applyParagraphStyle
     * check for that.
     */
    private void applyJson(JSONObject cellJson) {
        if (cellJson.containsKey("color")) {
            this.color = cellJson.getString("color");
        }

        if (cellJson.containsKey("border")) {
            this.border = cellJson.getJSONObject("border");
        }

        // Font settings are nested under "font", and keys missing inside it keep their defaults.
        // For example, {"font":{"bold":true}} changes only fontBold.
        if (cellJson.containsKey("font")) {
            JSONObject fontStyle = cellJson.getJSONObject("font");
            if (fontStyle.containsKey("size")) {
                fontSize = fontStyle.getFloat("size");
            }
            if (fontStyle.containsKey("italic")) {
                fontItalic = fontStyle.getBoolean("italic");
            }
            if (fontStyle.containsKey("bold")) {
                fontBold = fontStyle.getBoolean("bold");
            }
            if (fontStyle.containsKey("name")) {
                // 传入的字体名称为空则使用Microsoft YaHei字体
                String fontName = OkConvertUtils.getString(fontStyle.getString("name"), "Microsoft YaHei");
                this.fontName = fontName;
            }
        }

        if (cellJson.containsKey("bgcolor")) {
            this.bgcolor = cellJson.getString("bgcolor");
        }

        if (cellJson.containsKey("underline")) {
            this.underline = cellJson.getBoolean("underline");
        }

        if (cellJson.containsKey("strike")) {
            this.strike = cellJson.getBoolean("strike");
        }

        if (cellJson.containsKey("align")) {
            this.align = cellJson.getString("align");
        }

        if (cellJson.containsKey("valign")) {
            this.valign = cellJson.getString("valign");
        }

        if (cellJson.containsKey("format")) {
            this.format = cellJson.getString("format");
        }

        if (cellJson.containsKey("textwrap")) {
            this.textwrap = cellJson.getBoolean("textwrap");
        }

    }

    /**
     * 应用单元格样式
     * @param cell
     */
    public void applyCellStyle(XWPFTableCell cell) {
        // 只支持上中下
        if("top".equals(valign)){
            // Any valign other than top, middle or bottom leaves the cell's vertical alignment as
            // it was.
            cell.setVerticalAlignment(XWPFTableCell.XWPFVertAlign.TOP);
        }else if("middle".equals(valign)){
            cell.setVerticalAlignment(XWPFTableCell.XWPFVertAlign.CENTER);
        } else if("bottom".equals(valign)){
            cell.setVerticalAlignment(XWPFTableCell.XWPFVertAlign.BOTTOM);
        }
        // The existing tcPr is reused when present, so the shading and borders below go into the
        // cell's one properties element instead of a second one.
        CTTcPr cellPr = null;
        if (cell.getCTTc().isSetTcPr()) {
            cellPr = cell.getCTTc().getTcPr();
        } else {
            cellPr = cell.getCTTc().addNewTcPr();
        }
        // Mapping null to empty and trimming lets the white-list check below match a value that
        // has surrounding spaces.
        bgcolor = bgcolor == null ? "" : bgcolor.trim();
        //背景色不存在或者是白色不用设置
        if(!Arrays.asList(JmConst.BG_WHITE).contains(bgcolor)){
            // Shading is added only for colors not listed in JmConst.BG_WHITE. Its fill is
            // parseColor's hex form; for example, a parseColorToRgb result of "255,0,0" becomes
            // "ff0000".
            CTShd ctShd = cellPr.addNewShd();
            String formatColor = this.parseColor(bgcolor);
            ctShd.setFill(formatColor);
        }
        // Each side key (bottom, top, left, right) found in the border object adds that side to a
        // new tcBorders element. Sides absent from the object are not written.
        if (border!=null) {
            CTTcBorders tblBorders = cellPr.addNewTcBorders();
            if(border.containsKey("bottom")) {
                applyBorder(tblBorders.addNewBottom(), border.getJSONArray("bottom"));
            }
            if(border.containsKey("top")) {
                applyBorder(tblBorders.addNewTop(), border.getJSONArray("top"));
            }
            if(border.containsKey("left")) {
                applyBorder(tblBorders.addNewLeft(), border.getJSONArray("left"));
            }
            if(border.containsKey("right")) {
                applyBorder(tblBorders.addNewRight(), border.getJSONArray("right"));
            }
        }
    }

    /**
     * tbArr holds a style name at index 0 and a color at index 1. Border sz is measured in eighths
     * of a point in OOXML, so thin = 2 (1/4 pt), medium, dashed and dotted = 6 (3/4 pt), and thick
     * = 12 (1.5 pt). An empty or missing array leaves the border element without attributes.
     */
    private void applyBorder(CTBorder ctBorder, JSONArray tbArr) {
        if (OkConvertUtils.isNotEmpty(tbArr)) {

            String tbArr0 = tbArr.getString(0);
            if ("thin".equals(tbArr0)) {
                ctBorder.setVal(STBorder.SINGLE);
                ctBorder.setSz(BigInteger.valueOf(2));
            } else if ("medium".equals(tbArr0)) {
                ctBorder.setVal(STBorder.SINGLE);
                ctBorder.setSz(BigInteger.valueOf(6));
            } else if ("thick".equals(tbArr0)) {
                ctBorder.setVal(STBorder.THICK);
                ctBorder.setSz(BigInteger.valueOf(12));
            } else if ("dashed".equals(tbArr0)) {
                ctBorder.setVal(STBorder.DASHED);
                ctBorder.setSz(BigInteger.valueOf(6));
            } else if ("dotted".equals(tbArr0)) {
                ctBorder.setVal(STBorder.DOTTED);
                ctBorder.setSz(BigInteger.valueOf(6));
            } else {
                // Unrecognized style names fall back to a single line of size 6, the same as
                // medium.
                ctBorder.setVal(STBorder.SINGLE);
                ctBorder.setSz(BigInteger.valueOf(6));
            }
            // The color is set only when the second entry is nonempty and parseColor turns it into
            // a hex value.
            String tbArr1 = tbArr.getString(1);
            if (OkConvertUtils.isNotEmpty(tbArr1)) {
                String rgb = this.parseColor(tbArr1);
                if (OkConvertUtils.isNotEmpty(rgb)) {
                    ctBorder.setColor(rgb);
                }
            }
            // A space of 0 puts the border with no gap between it and the cell text.
            ctBorder.setSpace(BigInteger.valueOf(0));
        }
    }

    /**
     * 应用段落样式
     * @param cell
     */
    public void applyParagraphStyle(XWPFTableCell cell) {
        //遍历当前单元格的段落
        for (XWPFParagraph para : cell.getParagraphs()) {
            //设置段落的对齐方式
            if ("left".equals(align)) {
                // Only left, center and right are mapped; any other align value keeps the
                // paragraph's existing alignment.
                para.setAlignment(ParagraphAlignment.LEFT);
            } else if ("center".equals(align)) {
                para.setAlignment(ParagraphAlignment.CENTER);
            } else if ("right".equals(align)) {
                para.setAlignment(ParagraphAlignment.RIGHT);
            }

            //设置东亚语言和数字与拉丁语之间的间距不自动调整
            CTP ctp = para.getCTP();
            // The pPr element and the two autoSpace switches are fetched when they exist and
            // created only when they don't, so restyling a paragraph never adds duplicate child
            // elements.
            CTPPr ppr = null;
            if (ctp.isSetPPr()) {
                ppr = ctp.getPPr();
            } else {
                ppr = ctp.addNewPPr();
            }
            CTOnOff ctoo = null;
            if (ppr.isSetAutoSpaceDE()) {
                ctoo = ppr.getAutoSpaceDE();
            } else {
                ctoo = ppr.addNewAutoSpaceDE();
            }
            ctoo.setVal(STOnOff.FALSE);
            if (ppr.isSetAutoSpaceDN()) {
                ctoo = ppr.getAutoSpaceDN();
            } else {
                ctoo = ppr.addNewAutoSpaceDN();
            }
            ctoo.setVal(STOnOff.FALSE);

            //设置单元格字体样式
            if (para.getRuns().isEmpty()) {
                // A paragraph with no runs gets one, so the font settings below are still stored
                // for a cell whose text is empty.
                para.createRun();
            }
            //遍历段落下的文字
            for(XWPFRun  run : para.getRuns()) {
                // 字体名称为空时使用Microsoft YaHei
                String fontNameTmp = OkConvertUtils.getString(fontName, "Microsoft YaHei");
                //设置字号
                float fontSizeTmp = fontSize * 2;
                CTRPr rpr = null;
                if (run.getCTR().isSetRPr()) {
                    rpr = run.getCTR().getRPr();
                } else {
                    rpr = run.getCTR().addNewRPr();
                }
                CTFonts fonts = null;
                if (rpr.isSetRFonts()) {
                    fonts = rpr.getRFonts();
                } else {
                    fonts = rpr.addNewRFonts();
                }
                //字体
                fonts.setAscii(fontNameTmp);
                // The same face is set for the ASCII, East Asian and high-ANSI ranges, so Latin
                // and CJK characters in one run render in one font.
                fonts.setEastAsia(fontNameTmp);
                fonts.setHAnsi(fontNameTmp);
                //字体大小
                CTHpsMeasure ctSize = null;
                if (rpr.isSetSz()) {
                    ctSize = rpr.getSz();
                } else {
                    ctSize = rpr.addNewSz();
                }
                // sz is measured in half-points, so fontSize 10 becomes 20. The long cast
                // truncates; for example, 10.25 doubles to 20.5 and is stored as 20 (10 pt).
                ctSize.setVal(BigInteger.valueOf((long) fontSizeTmp));
                //复杂文种字体大小
                if (rpr.isSetSzCs()) {
                    ctSize = rpr.getSzCs();
                } else {
                    ctSize = rpr.addNewSzCs();
                }
                // szCs gets the same size, so complex-script text matches the rest of the run.
                ctSize.setVal(BigInteger.valueOf((long) fontSizeTmp));

                // 是否加粗
                run.setBold(fontBold);
                // 是否是斜体
                run.setItalic(fontItalic);
                // 是否有横线
                run.setStrikeThrough(strike);
                // 是否有下划线
                run.setUnderline(underline ? UnderlinePatterns.SINGLE : UnderlinePatterns.NONE);
                // 字体颜色
                if(OkConvertUtils.isNotEmpty(color)){
                    // Runs keep their existing color when color is empty.
                    run.setColor(parseColor(color));
                }
            }
        }
    }

    /**
     * Returns true once any border object was supplied, even one with no side keys, so a true
     * result does not mean a border is drawn.
     */
    public boolean hasBorder() {
        return border != null;
    }

    /**
     * Splits parseColorToRgb's result on commas and turns each of the first three parts into
     * lowercase hex digits; for example, "10,128,255" gives "0a80ff". An empty input, or an empty
     * conversion result, returns null.
     */
    private String parseColor(String color) {
        if (OkConvertUtils.isNotEmpty(color)) {
            String parseColor = ReportUtil.parseColorToRgb(color);
            if (OkConvertUtils.isNotEmpty(parseColor)) {
                String[] parseColorArr = parseColor.split(",");
                String hexR = String.format("%02x", Integer.parseInt(parseColorArr[0]));
                String hexG = String.format("%02x", Integer.parseInt(parseColorArr[1]));
                String hexB = String.format("%02x", Integer.parseInt(parseColorArr[2]));
                return hexR + hexG + hexB;
            }
        }
        return null;
    }
}
