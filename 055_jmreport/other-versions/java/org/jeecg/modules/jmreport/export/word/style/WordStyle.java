/*
 * Turns a report cell's style JSON into fields and writes them onto Apache POI Word table cells,
 * paragraphs and runs. The constructor copies only the keys that are present, so every other field
 * keeps its declared default. applyCellStyle writes cell-level properties (vertical alignment,
 * shading, borders). applyParagraphStyle points each paragraph at the shared JmCell paragraph
 * style and writes run formatting only where it differs from that style's defaults. Those
 * paragraphs rely on addCellStyle having registered JmCell in the same document, because that
 * style supplies the default font, size, colour and spacing.
 */
package org.jeecg.modules.jmreport.export.word.style;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.HexFormat;

import lombok.Data;

import org.apache.poi.xwpf.usermodel.ParagraphAlignment;
import org.apache.poi.xwpf.usermodel.UnderlinePatterns;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFStyle;
import org.apache.poi.xwpf.usermodel.XWPFStyles;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.jeecg.modules.jmreport.common.constant.JmConst;
import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.jeecg.modules.jmreport.desreport.util.JmReportUtil;
import org.jeecg.modules.jmreport.desreport.util.RichTextCss;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTBorder;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTColor;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTFonts;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTHpsMeasure;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPPrGeneral;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTRPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTShd;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTSpacing;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTStyle;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTcBorders;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTcPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STBorder;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STLineSpacingRule;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STStyleType;

/**
 * Word 导出样式类
 * <p>
 * 用于解析样式 JSON 并将样式应用到 Word 文档的单元格和段落上。
 * <p>
 * 字号在 Word 中以半磅（HalfPoint）为单位，由本类负责转换。
 */
@Data
public class WordStyle {

    // 默认缩放系数
    public static final double DEFAULT_SCALE = 0.52;

    // 表格单元格样式常量
    public static final String CELL_STYLE_ID = "JmCell";
    /**
     * These three defaults are written into JmCell by addCellStyle, and applyParagraphStyle
     * compares against the same values to decide what to skip. Changing one therefore moves both
     * sides together; 20 half-points is the 10 pt that fontSize defaults to.
     */
    private static final String DEFAULT_FONT_NAME = "Microsoft YaHei";
    private static final long DEFAULT_FONT_HALF_POINTS = 20;
    private static final String DEFAULT_COLOR = "0a0a0a";

    // 单元格样式属性
    private String bgcolor = "";       // 背景色
    /**
     * Only "center" and "right" are acted on; any other value sets no paragraph alignment.
     */
    private String align = "left";     // 水平对齐: left, center, right
    /**
     * Any value other than these three leaves the cell's vertical alignment as it was.
     */
    private String valign = "middle";  // 垂直对齐: top, middle, bottom
    private boolean textwrap = false;  // 是否自动换行
    private boolean strike = false;    // 删除线

    private boolean underline = false; // 下划线

    /**
     * Kept in the report's own colour notation and converted to six hex digits only when applied.
     */
    private String color = "#0a0a0a";  // 字体颜色

    private String fontName = DEFAULT_FONT_NAME; // 字体名称
    /**
     * In points; it is doubled and truncated to half-points when written to a run.
     */
    private float fontSize = 10f;      // 字号（磅）
    private boolean fontBold = false;  // 粗体
    private boolean fontItalic = false;// 斜体
    /**
     * Maps side names to arrays of [style, colour]; null means no borders are written, which is
     * what hasBorder reports.
     */
    private JSONObject border = null;  // 边框样式
    private String format;             // 数据格式化配置

    public WordStyle(JSONObject json) {
        if (json != null) {
            applyJson(json);
        }
    }

    /**
     * Each key overwrites its field only when present, and the font sub-keys follow the same rule,
     * so absent keys keep the defaults.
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
                String tempFontName = OkConvertUtils.getString(font.getString("name"), DEFAULT_FONT_NAME);
                // The name is kept as given. The document is read on another machine, so the
                // name must not depend on the fonts installed on the exporting host.
                this.fontName = tempFontName;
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
        if (json.containsKey("format")) {
            this.format = json.getString("format");
        }
        if (json.containsKey("textwrap")) {
            this.textwrap = json.getBoolean("textwrap");
        }
    }

    /**
     * 应用单元格级别样式（垂直对齐、背景色、边框）
     */
    public void applyCellStyle(XWPFTableCell cell) {
        // Any other valign value, including null, sets no vertical alignment.
        if ("top".equals(valign)) {
            cell.setVerticalAlignment(XWPFTableCell.XWPFVertAlign.TOP);
        } else if ("middle".equals(valign)) {
            cell.setVerticalAlignment(XWPFTableCell.XWPFVertAlign.CENTER);
        } else if ("bottom".equals(valign)) {
            cell.setVerticalAlignment(XWPFTableCell.XWPFVertAlign.BOTTOM);
        }

        // The existing tcPr is reused so shading and borders land in one cell-properties element.
        CTTcPr tcPr = cell.getCTTc().getTcPr();
        if (tcPr == null) {
            tcPr = cell.getCTTc().addNewTcPr();
        }

        // The trimmed value is written back to the field; null becomes empty, which means no
        // shading.
        bgcolor = bgcolor == null ? "" : bgcolor.trim();
        // 设置背景色
        if (!bgcolor.isEmpty() && !Arrays.asList(JmConst.BG_WHITE).contains(bgcolor)) {
            CTShd ctShd = tcPr.addNewShd();
            String fill = toHexColor(bgcolor);
            // The 3-byte form is preferred; when the converted value isn't six valid hex digits,
            // the string overload is used.
            byte[] fillBytes = hexToBytes(fill);
            if (fillBytes != null) {
                ctShd.setFill(fillBytes);
            } else {
                ctShd.setFill(fill);
            }
        }

        // 设置边框
        if (border != null) {
            CTTcBorders borders = tcPr.addNewTcBorders();
            // Only sides present in the border object get an element; missing sides stay unset.
            if (border.containsKey("bottom")) {
                CTBorder ctBorder = borders.addNewBottom();
                applyBorder(ctBorder, border.getJSONArray("bottom"));
            }
            if (border.containsKey("top")) {
                CTBorder ctBorder = borders.addNewTop();
                applyBorder(ctBorder, border.getJSONArray("top"));
            }
            if (border.containsKey("left")) {
                CTBorder ctBorder = borders.addNewLeft();
                applyBorder(ctBorder, border.getJSONArray("left"));
            }
            if (border.containsKey("right")) {
                CTBorder ctBorder = borders.addNewRight();
                applyBorder(ctBorder, border.getJSONArray("right"));
            }
        }
    }

    /**
     * Element 0 is the style name and element 1 the colour; an empty array writes nothing, leaving
     * the side element bare.
     */
    private void applyBorder(CTBorder ctBorder, JSONArray array) {
        if (OkConvertUtils.isNotEmpty(array)) {
            String borderStyle = array.getString(0);
            // 映射边框样式到 Word 枚举
            if ("thin".equals(borderStyle)) {
                ctBorder.setVal(STBorder.SINGLE);
                ctBorder.setSz(BigInteger.valueOf(2));
            } else if ("medium".equals(borderStyle)) {
                ctBorder.setVal(STBorder.SINGLE);
                ctBorder.setSz(BigInteger.valueOf(6));
            } else if ("thick".equals(borderStyle)) {
                ctBorder.setVal(STBorder.THICK);
                ctBorder.setSz(BigInteger.valueOf(12));
            } else if ("dashed".equals(borderStyle)) {
                ctBorder.setVal(STBorder.DASHED);
                ctBorder.setSz(BigInteger.valueOf(6));
            } else if ("dotted".equals(borderStyle)) {
                ctBorder.setVal(STBorder.DOTTED);
                ctBorder.setSz(BigInteger.valueOf(6));
            } else {
                ctBorder.setVal(STBorder.SINGLE);
                ctBorder.setSz(BigInteger.valueOf(6));
            }

            // A missing colour, or one toHexColor can't convert, leaves the border colour unset.
            String colorString = array.getString(1);
            if (OkConvertUtils.isNotEmpty(colorString)) {
                String hex = toHexColor(colorString);
                if (OkConvertUtils.isNotEmpty(hex)) {
                    byte[] hexBytes = hexToBytes(hex);
                    if (hexBytes != null) {
                        ctBorder.setColor(hexBytes);
                    } else {
                        ctBorder.setColor(hex);
                    }
                }
            }
            // Zero spacing keeps the border flush against the cell text.
            ctBorder.setSpace(BigInteger.valueOf(0));
        }
    }

    /**
     * 应用单元格内段落/文字样式（水平对齐、字体、字号、粗斜体、颜色）。
     * 使用样式引用 (setStyle) + 最小化直接格式覆盖：
     * - CELL_STYLE_ID 样式处理所有默认属性（字体、行距等）
     * - 只有与默认值不同的字体、字号、颜色以及粗体、斜体、删除线、下划线才直接设置
     */
    public void applyParagraphStyle(XWPFTableCell cell) {
        for (XWPFParagraph paragraph : cell.getParagraphs()) {
            // Referencing JmCell supplies the default font, size, colour and zero spacing, so runs
            // need no direct formatting for those defaults.
            paragraph.setStyle(CELL_STYLE_ID);

            if ("center".equals(align)) {
                paragraph.setAlignment(ParagraphAlignment.CENTER);
            } else if ("right".equals(align)) {
                paragraph.setAlignment(ParagraphAlignment.RIGHT);
            }

            // A paragraph with no runs gets one, so a cell with no text still has a run to carry
            // the formatting below.
            if (paragraph.getRuns().isEmpty()) {
                paragraph.createRun();
            }

            for (XWPFRun run : paragraph.getRuns()) {
                String fontFamily = OkConvertUtils.getString(this.fontName, DEFAULT_FONT_NAME);
                // Worked values: fontSize 10 gives 20, which equals the default, so no size is
                // written; 10.5 gives 21 and is written; 10.25 gives 20.5, which truncates to 20
                // and is treated as the default.
                long halfPoints = (long) (this.fontSize * 2);
                String hex = OkConvertUtils.isNotEmpty(color) ? toHexColor(color) : null;

                boolean needFont = !DEFAULT_FONT_NAME.equals(fontFamily);
                boolean needSize = halfPoints != DEFAULT_FONT_HALF_POINTS;
                boolean needColor = hex != null && !DEFAULT_COLOR.equalsIgnoreCase(hex);

                // When everything matches the defaults and no flag is on, the run gets no rPr and
                // inherits everything from JmCell.
                if (!needFont && !needSize && !needColor && !this.fontBold && !this.fontItalic && !this.strike && !this.underline) {
                    continue;
                }

                // An existing rPr is reused so earlier run properties are kept.
                CTRPr rPr = run.getCTR().isSetRPr() ? run.getCTR().getRPr() : run.getCTR().addNewRPr();

                if (needFont) {
                    // The first rFonts element is overwritten if one exists. Setting ascii,
                    // eastAsia and hAnsi together makes Latin and East Asian text use the same
                    // font.
                    CTFonts fonts = rPr.getRFontsList().isEmpty() ? rPr.addNewRFonts() : rPr.getRFontsList().get(0);
                    fonts.setAscii(fontFamily);
                    fonts.setEastAsia(fontFamily);
                    fonts.setHAnsi(fontFamily);
                }
                if (needSize) {
                    // Both sz and szCs are set, so complex-script text gets the same size as other
                    // text.
                    CTHpsMeasure sz = rPr.getSzList().isEmpty() ? rPr.addNewSz() : rPr.getSzList().get(0);
                    sz.setVal(BigInteger.valueOf(halfPoints));
                    CTHpsMeasure szCs = rPr.getSzCsList().isEmpty() ? rPr.addNewSzCs() : rPr.getSzCsList().get(0);
                    szCs.setVal(BigInteger.valueOf(halfPoints));
                }

                // These flags are only ever set to true; a false value never clears formatting
                // that a run already carries.
                if (this.fontBold) {
                    run.setBold(true);
                }
                if (this.fontItalic) {
                    run.setItalic(true);
                }
                if (this.strike) {
                    run.setStrikeThrough(true);
                }
                if (this.underline) {
                    run.setUnderline(UnderlinePatterns.SINGLE);
                }
                if (needColor) {
                    byte[] hexBytes = hexToBytes(hex);
                    if (hexBytes != null) {
                        // The bytes go into the first existing color element, or into a new one; a
                        // hex string that won't parse falls back to run.setColor.
                        CTColor ctColor = rPr.sizeOfColorArray() > 0 ? rPr.getColorArray(0) : rPr.addNewColor();
                        ctColor.setVal(hexBytes);
                    } else {
                        run.setColor(hex);
                    }
                }
            }
        }
    }

    /**
     * 添加 JmCell 段落样式到文档。
     * 字体默认为微软雅黑 10pt，可被 run 级别属性覆盖。
     */
    public static void addCellStyle(XWPFDocument doc) {
        // createStyles yields the document's styles part. The styleExist check means repeated
        // calls add JmCell only once per document.
        XWPFStyles styles = doc.createStyles();
        if (styles.styleExist(CELL_STYLE_ID)) return;

        CTStyle ctStyle = CTStyle.Factory.newInstance();
        ctStyle.setStyleId(CELL_STYLE_ID);
        ctStyle.setType(STStyleType.PARAGRAPH);
        ctStyle.addNewName().setVal(CELL_STYLE_ID);

        CTPPrGeneral pPr = ctStyle.addNewPPr();
        CTSpacing spacing = pPr.addNewSpacing();
        spacing.setBefore(BigInteger.ZERO);
        spacing.setAfter(BigInteger.ZERO);
        spacing.setLine(BigInteger.valueOf(240));
        spacing.setLineRule(STLineSpacingRule.AUTO);
        // Turning off AutoSpaceDE and AutoSpaceDN stops Word adding space between East Asian text
        // and Latin letters or digits.
        pPr.addNewAutoSpaceDE().setVal(false);
        pPr.addNewAutoSpaceDN().setVal(false);

        CTRPr rPr = ctStyle.addNewRPr();
        CTFonts fonts = rPr.addNewRFonts();
        fonts.setAscii(DEFAULT_FONT_NAME);
        fonts.setEastAsia(DEFAULT_FONT_NAME);
        fonts.setHAnsi(DEFAULT_FONT_NAME);
        rPr.addNewSz().setVal(BigInteger.valueOf(DEFAULT_FONT_HALF_POINTS));
        rPr.addNewSzCs().setVal(BigInteger.valueOf(DEFAULT_FONT_HALF_POINTS));
        // DEFAULT_COLOR is six hex digits, so hexToBytes returns three bytes here.
        rPr.addNewColor().setVal(hexToBytes(DEFAULT_COLOR));

        styles.addStyle(new XWPFStyle(ctStyle, styles));
    }

    /**
     * 是否设置了边框
     */
    public boolean hasBorder() {
        return border != null;
    }

    /**
     * Relies on JmReportUtil.toRgbColor returning decimal "r,g,b"; for example "255,0,128" becomes
     * "ff0080". It returns null for empty input or an empty conversion. A component above 255
     * gives more than two digits, so the result isn't six characters long and callers take the
     * string path.
     */
    private String toHexColor(String color) {
        if (OkConvertUtils.isNotEmpty(color)) {
            String rgbColor = JmReportUtil.toRgbColor(color);
            if (OkConvertUtils.isNotEmpty(rgbColor)) {
                String[] split = rgbColor.split(",");
                return String.format("%02x%02x%02x", Integer.parseInt(split[0]), Integer.parseInt(split[1]), Integer.parseInt(split[2]));
            }
        }
        return null;
    }

    /**
     * 用 JDK HexFormat 将 6 位十六进制颜色字符串转为 byte[3]（SRGB），
     * 若格式无效返回 null，由调用方降级。
     */
    private static byte[] hexToBytes(String hex) {
        // The length check runs first. parseHex throws IllegalArgumentException on non-hex
        // characters, and that becomes null. For example, "ff0080" becomes {(byte)0xff, 0x00,
        // (byte)0x80}.
        if (hex == null || hex.length() != 6) return null;
        try {
            return HexFormat.of().parseHex(hex);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * 获取富文本 body div 的 CSS 样式字符串。
     */
    public String getRichTextBodyCss() {
        // Only the font name, size, bold and italic are passed on; colour, underline, strike and
        // alignment are not part of this CSS.
        return RichTextCss.buildFontCss(fontName, fontSize, fontBold, fontItalic);
    }
}
