/*
 * Turns a report definition stored as JSON into a workbook with one XSSF sheet. exportExcel parses
 * the definition and hands it to buildWorkbook. That method writes rows and cell values, then
 * merged regions and their border colors, then diagonal-split header cells, and finally pictures:
 * linked images, chart snapshots, barcode and QR layers, an optional sheet background, and images
 * for cells whose display is barcode, qrcode or img. Maps keyed by "row,col" strings are filled by
 * the cell pass and the merge pass and read by the later passes, so that order must be kept.
 * Remote images are fetched only after a URL filter check, except for paths containing
 * /jmreport/img/.
 */
package org.jeecg.modules.jmreport.desreport.service.impl;

import cn.hutool.core.codec.Base64;
import cn.hutool.core.util.ObjectUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.openxml4j.opc.PackagePartName;
import org.apache.poi.openxml4j.opc.PackageRelationship;
import org.apache.poi.openxml4j.opc.TargetMode;
import org.apache.poi.ss.formula.FormulaParseException;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Picture;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.RegionUtil;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFClientAnchor;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFPictureData;
import org.apache.poi.xssf.usermodel.XSSFRelation;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.jeecg.common.util.filter.SsrfFileTypeFilter;
import org.jeecg.modules.jmreport.common.constant.CommonConstant;
import org.jeecg.modules.jmreport.common.util.ExcelUtil;
import org.jeecg.modules.jmreport.common.util.FileUtil;
import org.jeecg.modules.jmreport.common.util.GoogleBarCodeUtils;
import org.jeecg.modules.jmreport.common.util.oConvertUtils;
import org.jeecg.modules.jmreport.desreport.entity.JimuReport;
import org.jeecg.modules.jmreport.desreport.service.IJmReportExportExcel;
import org.jeecg.modules.jmreport.desreport.util.HttpsUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * 导出Excel实现
 *
 */
@Service("jmReportExportExcelImpl")
public class JmReportExcelExporter implements IJmReportExportExcel {

    private static final Logger logger = LoggerFactory.getLogger(JmReportExcelExporter.class);

    /**
     * Returns the workbook unwritten, together with a file name made of the report name, a
     * yyyyMMddHHmmss timestamp and ".xlsx". The caller has to serialize the workbook itself.
     */
    @Override
    public Map<String, Object> exportExcel(JimuReport jimuReport, Map<String, String[]> mapReq, List echartBase) {
        JSONObject jsonObject = JSON.parseObject(jimuReport.getJsonStr());
        XSSFWorkbook workbook = buildWorkbook(jsonObject, echartBase);
        String formatTime = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()).toString();
        String fileName = jimuReport.getName() + formatTime;
        Map<String, Object> result = new HashMap<>();
        result.put("name", fileName + ".xlsx");
        result.put("workbook", workbook);
        return result;
    }

    /**
     * Optional layer arrays are read only when their keys exist, and a background counts only when
     * it is a JSON object; a null array skips its pass at the end. echartList holds maps with "id"
     * and "base64" entries and must be non-null whenever a non-empty chartList is present.
     */
    private XSSFWorkbook buildWorkbook(JSONObject json, List echartList) {
        JSONArray imgList = null;
        JSONArray chartList = null;
        JSONArray barCodeList = null;
        JSONArray qrCodeList = null;
        JSONObject background = null;
        if (json.containsKey("imgList")) {
            imgList = json.getJSONArray("imgList");
        }
        if (json.containsKey("chartList")) {
            chartList = json.getJSONArray("chartList");
        }
        if (json.containsKey("barcodeList")) {
            barCodeList = json.getJSONArray("barcodeList");
        }
        if (json.containsKey("qrcodeList")) {
            qrCodeList = json.getJSONArray("qrcodeList");
        }
        if (json.containsKey("background")) {
            if (json.get("background") instanceof JSONObject) {
                background = json.getJSONObject("background");
            }
        }
        // Each chart layer takes the base64 of the echart entry whose id equals its layer_id, and
        // the last match wins. Splitting on "base64," drops a data-URL header, so
        // "data:image/png;base64,XYZ" leaves "XYZ" in url. With no match the string is empty, the
        // split yields one part, and url keeps its old value; addBase64Images later decodes url.
        if (null != chartList && chartList.size() > 0 && echartList.size() > 0) {
            for (int i = 0; i < chartList.size(); i++) {
                JSONObject obj = chartList.getJSONObject(i);
                String layerId = (String) obj.get("layer_id");
                List<Map<String, String>> echartList2 = echartList;
                String base64 = "";
                for (int k = 0; k < echartList2.size(); k++) {
                    Map<String, String> stringStringMap = echartList2.get(k);
                    if (stringStringMap.get("id").equals(layerId)) {
                        base64 = stringStringMap.get("base64");
                    }
                }
                String[] base64Parts = base64.split("base64,");
                if (base64Parts.length > 1) {
                    obj.put("url", base64Parts[1]);
                }
            }
        }
        XSSFWorkbook workbook = new XSSFWorkbook();
        JSONObject rows;
        // cols and rows are required. The "len" column entry and the "-1" row are removed so the
        // width loop and the row loop see only index keys.
        JSONObject cols = json.getJSONObject("cols");
        rows = json.getJSONObject("rows");
        if (cols.containsKey("len")) {
            cols.remove("len");
        }
        if (rows.containsKey("-1")) {
            rows.remove("-1");
        }
        String sheetName = json.getString("name");
        // Cells refer to styles by index strings. An array's entries go under "0", "1" and so on;
        // an object's values are fetched with Integer keys 1 up to its size and stored under "1",
        // "2" and so on.
        Object obj = json.get("styles");
        Map<String, Object> styles = new HashMap<>();
        if (obj instanceof JSONArray) {
            JSONArray jsonArray = json.getJSONArray("styles");
            for (int i = 0; i < jsonArray.size(); i++) {
                styles.put(String.valueOf(i), jsonArray.get(i));
            }
        }
        if (obj instanceof JSONObject) {
            JSONObject jsonObject = (JSONObject) obj;
            for (int i = 1; i <= jsonObject.size(); i++) {
                styles.put(String.valueOf(i), jsonObject.get(i));
            }
        }
        // The sheet created here is the workbook's only one, and addBackgroundImage works on the
        // last sheet index. Rows that give no height use the 19.5-point default set just below.
        XSSFSheet sheet = workbook.createSheet(sheetName);
        setColumnWidths(sheet, cols);
        sheet.setDefaultRowHeightInPoints((float) 19.5);
        // groupMap, borderMap and multiRowCellMap are keyed "row,col" for cells whose text holds
        // "|" and which carry a lineStart. list gathers barcode, qrcode and img cells.
        // differCellMap maps a merge's start "row,col" to its end "row,col". differBarCodeCells
        // maps "r1,r2,c1,c2" to that region's border colors.
        Map<String, String> groupMap = new HashMap<>();
        Map<String, JSONObject> borderMap = new HashMap<>();
        Map<String, List<String>> multiRowCellMap = new HashMap<>();
        List list = new ArrayList();
        Map<String, JSONObject> differBarCodeCells = new HashMap<>();
        // fillRows must run first: mergeCells and the later passes look up the rows and cells it
        // creates, and applyCellBorders recolors the styles that applyCellStyle attached. Diagonal
        // headers are drawn after merging because their size comes from differCellMap.
        fillRows(workbook, rows, styles, sheet, groupMap, borderMap, multiRowCellMap, list);
        Map<String, String> differCellMap = new HashMap<>();
        mergeCells(rows, sheet, workbook, styles, differCellMap, differBarCodeCells);
        applyCellBorders(sheet, workbook, differBarCodeCells);
        applyMultiLineText(workbook, sheet, groupMap, differCellMap, borderMap, multiRowCellMap);
        // Pictures are added after all rows, heights and merges exist, because their anchors are
        // computed from row heights, column widths and merged regions.
        if (null != imgList) {
            addImages(sheet, workbook, imgList, differCellMap);
        }
        if (null != chartList) {
            addBase64Images(sheet, workbook, chartList);
        }
        if (null != barCodeList) {
            addLayerImages(sheet, workbook, barCodeList, echartList);
        }
        if (null != qrCodeList) {
            addLayerImages(sheet, workbook, qrCodeList, echartList);
        }
        if (null != background) {
            addBackgroundImage(sheet, workbook, background);
        }
        // Barcode, QR and image cells are handled last; getCellSize clears each such cell's text
        // before its picture is anchored.
        if (null != list && list.size() > 0) {
            addBarcodeImages(sheet, workbook, list, differCellMap);
        }
        return workbook;
    }

    /**
     * 为合并区域内的单元格设置边框颜色
     *
     * @param sheet
     * @param workbook
     * @param border
     */
    private void applyCellBorders(Sheet sheet, XSSFWorkbook workbook, Map<String, JSONObject> border) {
        // Keys hold four numbers, "startRow,endRow,startCol,endCol", as written by mergeCells; for
        // example "2,3,1,3" visits rows 2–3 and columns 1–3 inclusive. Only colors change here,
        // since the border lines were drawn by RegionUtil in mergeCells. Each side present in the
        // map replaces that side's color on the cell's style through parseColor.
        for (String position : border.keySet()) {
            JSONObject style = JSONObject.parseObject(String.valueOf(border.get(position)));
            String[] split = position.split(",");
            if (split.length == 4) {
                int startRow = Integer.valueOf(split[0]);
                int endRow = Integer.valueOf(split[1]);
                int startCol = Integer.valueOf(split[2]);
                int endCol = Integer.valueOf(split[3]);
                for (int i = startRow; i < endRow + 1; i++) {
                    Row row = sheet.getRow(i);
                    for (int j = startCol; j < endCol + 1; j++) {
                        // A missing row makes row.getCell throw a NullPointerException, which is
                        // caught for each cell and logged at debug level so the loops go on.
                        // Missing cells in an existing row are skipped by the null check.
                        try {
                            Cell cell = row.getCell(j);
                            if (null != cell) {
                                XSSFCellStyle cellStyle = (XSSFCellStyle) cell.getCellStyle();
                                Object top = style.get("top");
                                Object left = style.get("left");
                                Object right = style.get("right");
                                Object bottom = style.get("bottom");
                                if (null != top) {
                                    cellStyle.setTopBorderColor(parseColor(top.toString()));
                                }
                                if (null != left) {
                                    cellStyle.setLeftBorderColor(parseColor(left.toString()));
                                }
                                if (null != right) {
                                    cellStyle.setRightBorderColor(parseColor(right.toString()));
                                }
                                if (null != bottom) {
                                    cellStyle.setBottomBorderColor(parseColor(bottom.toString()));
                                }
                                cell.setCellStyle(cellStyle);
                            }
                        } catch (NullPointerException e) {
                            logger.debug("单元格为空", e.getMessage());
                        }
                    }
                }
            }
        }
    }

    /**
     * 组装单元格数据
     *
     * @param workbook
     * @param rows
     * @param styles
     * @param sheet
     * @param groupMap
     * @param borderMap
     * @param multiRowCellMap
     */
    private void fillRows(XSSFWorkbook workbook, JSONObject rows, Map styles, Sheet sheet,
                          Map<String, String> groupMap, Map<String, JSONObject> borderMap,
                          Map<String, List<String>> multiRowCellMap, List<Map<String, Object>> list) {
        // Row keys are strings. The meta keys cells, isDrag and len are skipped, any other key
        // must parse as an integer, and negative row indexes are ignored.
        for (String rn : rows.keySet()) {
            if (!"cells".equals(rn) && !"isDrag".equals(rn) && !"len".equals(rn)) {
                if (Integer.parseInt(rn) >= 0) {
                    Row excelRow = sheet.createRow(Integer.parseInt(rn));
                    if (rows.getJSONObject(rn).containsKey("height")) {
                        // Stored heights are reduced by 9.5 points; for example 25 becomes 15.5.
                        // Rows without a height keep the sheet default.
                        excelRow.setHeightInPoints(rows.getJSONObject(rn).getInteger("height") - 9.5F);
                    }
                    JSONObject cells = rows.getJSONObject(rn).getJSONObject("cells");
                    // Cells are visited in numeric column order, so "2" comes before "10". The
                    // "-1" entry is not a real column and is skipped.
                    cells = sortCellsByColumn(cells);
                    for (String cn : cells.keySet()) {
                        if ("-1".equals(cn)) {
                            continue;
                        }
                        JSONObject cell = cells.getJSONObject(cn);
                        Cell excelCell = excelRow.createCell(Integer.parseInt(cn));
                        // barcode, qrcode and img cells are recorded with their style, text,
                        // display kind and row and column indexes, so that addBarcodeImages can
                        // place a picture there once merges are known. Their text is still written
                        // below and cleared later by getCellSize.
                        if (cell.containsKey("display")) {
                            if ("barcode".equals(cell.getString("display"))
                                    || "qrcode".equals(cell.getString("display"))
                                    || "img".equals(cell.getString("display"))) {
                                Map<String, Object> map = new HashMap<>();
                                String display = cell.getString("display");
                                String text = cell.getString("text");
                                String style = cell.getString("style");
                                map.put("style", (JSONObject) styles.get(cell.getString("style")));
                                map.put("text", text);
                                map.put("display", display);
                                map.put("row", excelCell.getRowIndex());
                                map.put("cell", excelCell.getColumnIndex());
                                list.add(map);
                            }
                        }
                        if (cell.containsKey("style")) {
                            applyCellStyle(cell, styles, workbook, excelCell);
                        }
                        if (cell.containsKey("text")) {
                            String text = cell.getString("text");
                            String styleName = "";
                            Object obj6;
                            // regex3 accepts an optional sign followed by digits with an optional
                            // fraction, or by a bare fraction such as "-.5". It also matches an
                            // empty or sign-only string, which the ".*[0-9].*" test removes. The
                            // second pattern treats text as a formula when it starts with '=' and
                            // one or two capital letters and the rest holds no character from the
                            // CJK Unified Ideographs block, as in "=SUM(A1:A3)".
                            String regex3 = "^[-+]?(([0-9]+)([.]([0-9]+))?|([.]([0-9]+))?)$";
                            String string = "^[=][A-Z]{1,2}[^\\u4e00-\\u9fa5]+$";
                            Pattern pattern = Pattern.compile(string);
                            Matcher isNumber = pattern.matcher(text);
                            styleName = cell.getString("style");
                            String dateStr = "";
                            // The date conversion is computed up front. Any exception from parsing
                            // is printed and leaves dateStr empty, so the raw text is written
                            // instead.
                            try {
                                dateStr = formatDateText(cell, styles, text);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // A "|" in the text together with a lineStart marks a diagonal header
                            // cell. The lineStart value (for example lefttop) is kept as the line
                            // direction, the style supplies the line color, and the position is
                            // queued for applyMultiLineText. Without lineStart the text is written
                            // unchanged.
                            if (text.contains("|")) {
                                obj6 = cell.get("lineStart");
                                if (null != obj6) {
                                    groupMap.put(String.valueOf(rn) + "," + String.valueOf(cn), obj6.toString());
                                    styleName = cell.getString("style");
                                    borderMap.put(String.valueOf(rn) + "," + String.valueOf(cn), (JSONObject) styles.get(styleName));
                                    List<String> position = new ArrayList<>();
                                    position.add(rn);
                                    position.add(cn);
                                    multiRowCellMap.put(rn + "," + cn, position);
                                }
                            }
                            boolean numericText = text.matches(regex3) && text.matches(".*[0-9].*");
                            // For text that looks like a formula, the part after the first '='
                            // becomes the formula; for example "=SUM(A1:A3)" splits into "" and
                            // "SUM(A1:A3)". Text matched only by the function list and holding no
                            // '=' is written as a string. A formula that POI cannot parse falls
                            // back to the literal text.
                            if (ExcelUtil.isHave(CommonConstant.JIMUREPORT_FUNCTION, text) || isNumber.matches()) {
                                try {
                                    if (text.contains("=")) {
                                        String[] textSplit = text.split("=");
                                        excelCell.setCellFormula(textSplit[1]);
                                    } else {
                                        excelCell.setCellValue(text);
                                    }
                                } catch (FormulaParseException e) {
                                    excelCell.setCellValue(text);
                                    logger.debug("单元格表达式设置失败", e.getMessage());
                                }
                            } else {
                                // Numeric text is stored as a double only when the cell's style
                                // has the format "number"; for example "12.50" becomes 12.5. All
                                // other text is stored as a string, replaced by the formatted date
                                // when formatDateText produced one.
                                obj6 = "";
                                if (oConvertUtils.isNotEmpty(styleName)) {
                                    JSONObject jsonObject2 = (JSONObject) styles.get(styleName);
                                    if (jsonObject2.containsKey("format")) {
                                        obj6 = jsonObject2.getString("format");
                                    }
                                }
                                if (oConvertUtils.isNotEmpty(obj6) && "number".equals(obj6) && numericText) {
                                    excelCell.setCellValue(Double.parseDouble(text));
                                } else {
                                    if (ObjectUtil.isNotEmpty(dateStr)) {
                                        text = dateStr;
                                    }
                                    excelCell.setCellValue(text);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 应用到单元格样式
     *
     * @param cell
     * @param styles
     * @param workbook
     * @param excelCell
     */
    private void applyCellStyle(JSONObject cell, Map styles, XSSFWorkbook workbook, Cell excelCell) {
        // Each styled cell gets a newly created XSSFCellStyle, so the later per-cell changes in
        // applyCellBorders and drawTextCell touch only that cell's style. A style name that is
        // missing from the map, or the literal "null", leaves the cell on its existing style.
        if (cell.containsKey("style")) {
            String styleName = cell.getString("style");
            if (styleName != null && !"null".equals(styleName)) {
                JSONObject styleJson = (JSONObject) styles.get(styleName);
                XSSFCellStyle cellStyle = workbook.createCellStyle();
                if (null != styleJson) {
                    if (!styleJson.containsKey("align")) {
                        cellStyle.setAlignment(HorizontalAlignment.LEFT);
                    } else {
                        // align values are upper-cased onto HorizontalAlignment names, for example
                        // "center" to CENTER. A value with no matching constant makes valueOf
                        // throw IllegalArgumentException.
                        cellStyle.setAlignment(HorizontalAlignment.valueOf(styleJson.getString("align").toUpperCase()));
                    }
                    // The editor's "middle" becomes CENTER, and other values such as "top" or
                    // "bottom" map directly onto the enum. A style without valign is centered
                    // vertically.
                    if (null == styleJson || styleJson.containsKey("valign")) {
                        String valign = styleJson.getString("valign");
                        valign = valign.toUpperCase();
                        if ("MIDDLE".equals(valign)) {
                            valign = "center";
                            valign = valign.toUpperCase();
                        }
                        cellStyle.setVerticalAlignment(VerticalAlignment.valueOf(valign));
                    } else {
                        cellStyle.setVerticalAlignment(VerticalAlignment.valueOf("center".toUpperCase()));
                    }
                    // A "#RRGGBB" background is parsed pair by pair, for example "#FF8000" into
                    // the bytes FF, 80 and 00; other notations leave the color empty. The
                    // BIG_SPOTS pattern gets the same foreground and background color, so the fill
                    // shows as a single color.
                    if (null == styleJson || styleJson.containsKey("bgcolor")) {
                        String bgcolor = styleJson.getString("bgcolor");
                        XSSFColor color = new XSSFColor();
                        if (bgcolor.indexOf("#") != -1) {
                            color.setRGB(new byte[]{
                                    (byte) Integer.parseInt(bgcolor.substring(1, 3), 16)
                                    , (byte) Integer.parseInt(bgcolor.substring(3, 5), 16)
                                    , (byte) Integer.parseInt(bgcolor.substring(5, 7), 16)
                            });
                        }
                        cellStyle.setFillForegroundColor(color);
                        cellStyle.setFillBackgroundColor(color);
                        cellStyle.setFillPattern(FillPatternType.BIG_SPOTS);
                    }

                    // A new font is built when any of font, underline, strike or color is present.
                    // italic is turned on by the key's presence alone, while bold uses its boolean
                    // value. underline and strike also check only presence, and underline is set
                    // to single (1).
                    if (((null != styleJson) && (styleJson.containsKey("font"))) || (styleJson.containsKey("underline")) || (styleJson.containsKey("strike")) || (styleJson.containsKey("color"))) {
                        XSSFFont font = workbook.createFont();
                        JSONObject fontJson = (JSONObject) styleJson.get("font");
                        Object underline = styleJson.get("underline");
                        Object strike = styleJson.get("strike");
                        if (null != fontJson) {
                            if (fontJson.containsKey("name")) {
                                font.setFontName(fontJson.getString("name"));
                            }
                            if (fontJson.containsKey("italic")) {
                                font.setItalic(true);
                            }
                            if (fontJson.containsKey("size")) {
                                font.setFontHeightInPoints(fontJson.getShort("size"));
                            }
                            if (fontJson.containsKey("bold")) {
                                font.setBold(fontJson.getBoolean("bold"));
                            }
                        }
                        if (null != underline) {
                            font.setUnderline((byte) 1);
                        }
                        if (null != strike) {
                            font.setStrikeout(true);
                        }





                        // Only color strings longer than six characters are parsed. "rgb(255,0,0)"
                        // loses "rgb" and the parentheses and splits into three decimal bytes;
                        // "#00AA00" is read as hex pairs; a value like "red" leaves the color
                        // unset. Casting 255 to a byte gives -1, which XSSFColor reads as FF.
                        if (null != styleJson && styleJson.containsKey("color")) {
                            String color = styleJson.getString("color");
                            XSSFColor xssfColor = new XSSFColor();
                            if (color.length() > 6) {
                                if (color.contains("rgb")) {
                                    color = color.replace("rgb", "");
                                    color = color.replace("(", "");
                                    color = color.replace(")", "");
                                    String[] rgbs = color.split(",");
                                    if (rgbs.length == 3) {
                                        xssfColor.setRGB(new byte[]{
                                                (byte) Integer.parseInt(rgbs[0])
                                                , (byte) Integer.parseInt(rgbs[1])
                                                , (byte) Integer.parseInt(rgbs[2])
                                        });
                                    }
                                } else if (color.contains("#")) {
                                    xssfColor.setRGB(new byte[]{
                                            (byte) Integer.parseInt(color.substring(1, 3), 16)
                                            , (byte) Integer.parseInt(color.substring(3, 5), 16)
                                            , (byte) Integer.parseInt(color.substring(5, 7), 16)
                                    });
                                }
                            }
                            font.setColor(xssfColor);
                        }
                        cellStyle.setFont(font);
                    }
                    // Each side is an array whose second element is the color, for example
                    // ["thin","#000000"]. Any side with two or more entries is drawn THIN,
                    // whatever its first element says.
                    if (styleJson.containsKey("border")) {
                        JSONObject border = styleJson.getJSONObject("border");
                        JSONArray rightArr = border.getJSONArray("right");
                        JSONArray topArr = border.getJSONArray("top");
                        JSONArray leftArr = border.getJSONArray("left");
                        JSONArray bottomArr = border.getJSONArray("bottom");
                        if (null != topArr && topArr.size() > 1) {
                            cellStyle.setBorderTop(BorderStyle.THIN);
                            cellStyle.setTopBorderColor(parseColor(topArr.get(1).toString()));
                        }
                        if (null != bottomArr && bottomArr.size() > 1) {
                            cellStyle.setBorderBottom(BorderStyle.THIN);
                            cellStyle.setBottomBorderColor(parseColor(bottomArr.get(1).toString()));
                        }
                        if (null != leftArr && leftArr.size() > 1) {
                            cellStyle.setBorderLeft(BorderStyle.THIN);
                            cellStyle.setLeftBorderColor(parseColor(leftArr.get(1).toString()));
                        }
                        if (null != rightArr && rightArr.size() > 1) {
                            cellStyle.setBorderRight(BorderStyle.THIN);
                            cellStyle.setRightBorderColor(parseColor(rightArr.get(1).toString()));
                        }
                    }


                    cellStyle.setWrapText(true);
                    excelCell.setCellStyle(cellStyle);
                }
            }
        }
    }

    /**
     * 设置列宽
     *
     * @param sheet
     * @param cols
     */
    private void setColumnWidths(Sheet sheet, JSONObject cols) {
        // Widths arrive in pixels and become POI units of 1/256 of a character. 0.8 is added and
        // the result truncated before multiplying by 35, so width 100 gives 100.8, then 100, then
        // 3500 units, about 13.7 characters. Columns not listed keep the 12-character default.
        // Each remaining key must parse as an integer and must carry a width.
        int baseWidth = 35;
        int standardWidth = 12;
        sheet.setDefaultColumnWidth(standardWidth);
        for (String cn : cols.keySet()) {
            JSONObject col = (JSONObject) cols.get(cn);
            float width = col.getInteger("width") + 0.80F;
            int cellWidth = baseWidth * (int) width;
            sheet.setColumnWidth(Integer.parseInt(cn), cellWidth);
        }
    }

    /**
     * 单元格根据列排序
     *
     * @param cells
     * @return
     */
    private JSONObject sortCellsByColumn(JSONObject cells) {
        // Returns a new insertion-ordered JSONObject (the true flag) that holds the same cell
        // objects in numeric key order; for example keys "10", "2" and "-1" come back as -1, 2,
        // 10. Empty keys and "NaN" are dropped, and any other non-numeric key makes parseInt
        // throw.
        List<Integer> keys = new ArrayList<>();
        for (String k : cells.keySet()) {
            if (oConvertUtils.isNotEmpty(k) && !"NaN".equals(k)) {
                keys.add(Integer.parseInt(k));
            }
        }
        Collections.sort(keys);
        JSONArray reserve = new JSONArray();
        JSONObject sortCells = new JSONObject(true);
        for (Integer k : keys) {
            JSONObject cell = cells.getJSONObject(String.valueOf(k));
            reserve.add(cell);
            sortCells.put(String.valueOf(k), cell);
        }
        return sortCells;
    }

    /**
     * 合并单元格
     *
     * @param rows
     * @param sheet
     * @param workbook
     * @param styles
     * @param differCellMap
     * @param differBarCodeCells
     */
    private void mergeCells(JSONObject rows, Sheet sheet, XSSFWorkbook workbook, Map styles,
                            Map<String, String> differCellMap, Map<String, JSONObject> differBarCodeCells) {
        // Walks the rows a second time, after fillRows, skipping the meta keys and rows that have
        // no cells.
        for (String rn : rows.keySet()) {
            if ("len".equals(rn)) {
                continue;
            }
            if ("cells".equals(rn)) {
                continue;
            }
            if ("isDrag".equals(rn)) {
                continue;
            }
            JSONObject row = rows.getJSONObject(rn);
            JSONObject cells = row.getJSONObject("cells");
            if (null == cells) {
                continue;
            }
            for (String cn : cells.keySet()) {
                JSONObject cell = cells.getJSONObject(cn);
                if (!cell.containsKey("merge")) {
                    continue;
                }
                // merge holds the extra rows and columns as "[rows,cols]". For example "[1,2]" on
                // the cell at row 2, column 1 gives the region rows 2–3, columns 1–3.
                String merge = cell.getString("merge");
                String[] merges = substringBetween(merge, "[", "]").split(",");
                int rowNum = Integer.parseInt(merges[0]);
                int cellNum = Integer.parseInt(merges[1]);
                if (null != merge && !"".equals(merge)) {
                    JSONObject bb = new JSONObject();
                    int row1 = Integer.parseInt(rn);
                    int row2 = rowNum + row1;
                    int col1 = Integer.parseInt(cn);
                    int col2 = cellNum + col1;
                    CellRangeAddress region = new CellRangeAddress(row1, row2, col1, col2);
                    // Overlapping regions and single-cell regions such as "[0,0]" make
                    // addMergedRegion throw IllegalArgumentException. The error is logged, and the
                    // region is still recorded below, so images and diagonal headers still use its
                    // size.
                    try {
                        sheet.addMergedRegion(region);
                    } catch (IllegalArgumentException e) {
                        logger.info("合并单元格失败，原因：已重复或单个单元格不允许合并");
                    }
                    // differCellMap keeps start "2,1" mapped to end "3,3" for addImages,
                    // applyMultiLineText, addBarcodeImages and getCellSize. A merged cell without
                    // a style stops here and gets no entry in differBarCodeCells.
                    differCellMap.put(row1 + "," + col1, row2 + "," + col2);
                    if (!cell.containsKey("style")) {
                        continue;
                    }
                    String currStyle = cell.getString("style");
                    JSONObject style = (JSONObject) styles.get(currStyle);
                    // RegionUtil draws THIN lines on the outer edges of the region. Each side's
                    // color string goes into bb so that applyCellBorders can set the colors on the
                    // cells afterwards. bb is stored even when it stays empty.
                    if (null != style && style.containsKey("border")) {
                        JSONObject styleBorder = style.getJSONObject("border");
                        styleBorder.keySet().iterator();
                        JSONArray rights = styleBorder.getJSONArray("right");
                        JSONArray tops = styleBorder.getJSONArray("top");
                        if (null != tops && tops.size() > 1) {
                            RegionUtil.setBorderTop(BorderStyle.THIN, region, sheet);
                            bb.put("top", tops.get(1).toString());
                        }
                        if (null != rights && rights.size() > 1) {
                            RegionUtil.setBorderRight(BorderStyle.THIN, region, sheet);
                            bb.put("right", rights.get(1).toString());
                        }
                        JSONArray lefts = styleBorder.getJSONArray("left");
                        if (null != lefts && lefts.size() > 1) {
                            RegionUtil.setBorderLeft(BorderStyle.THIN, region, sheet);
                            bb.put("left", lefts.get(1).toString());
                        }
                        JSONArray bottoms = styleBorder.getJSONArray("bottom");
                        if (null != bottoms && bottoms.size() > 1) {
                            RegionUtil.setBorderBottom(BorderStyle.THIN, region, sheet);
                            bb.put("bottom", bottoms.get(1).toString());
                        }
                    }
                    differBarCodeCells.put(row1 + "," + row2 + "," + col1 + "," + col2, bb);
                }
            }
        }
    }

    /**
     * 字符串筛选
     *
     * @param str
     * @param open
     * @param close
     * @return
     */
    public static String substringBetween(String str, String open, String close) {
        // Uses the first occurrence of each delimiter and returns "" when either is absent. For
        // example "[1,2]" gives start 0 and end 4, then the substring "[1,2", then "1,2" once the
        // one-character opener is dropped.
        int start = str.indexOf(open);
        int end = str.indexOf(close);
        if (start < 0) {
            return "";
        }
        if (end < 0) {
            return "";
        }
        return str.substring(start, end).substring(open.length());
    }

    /**
     * 导出图片
     *
     * @param sheet
     * @param workbook
     * @param imgList
     * @param differCellMap
     */
    private void addImages(Sheet sheet, XSSFWorkbook workbook, JSONArray imgList, Map<String, String> differCellMap) {
        // Each image entry needs string values for col, row, width, height and src. The handlers
        // sit outside the loop, so any exception ends the pass and the images after the failing
        // one are not added.
        Drawing draw = sheet.createDrawingPatriarch();
        String styles = null;
        try {
            for (int i = 0; i < imgList.size(); i++) {
                int col = 0;
                int row = 0;
                String width = "";
                String height = "";
                String src = "";
                JSONObject imgObj = imgList.getJSONObject(i);
                col = Integer.valueOf(imgObj.getString("col")).intValue();
                row = Integer.valueOf(imgObj.getString("row")).intValue();
                width = (String) imgObj.get("width");
                height = (String) imgObj.get("height");
                src = (String) imgObj.get("src");

                // The px suffix is stripped only when both width and height carry it, so "120px"
                // and "80px" become "120" and "80". Both must then be whole numbers, since they go
                // through Integer.parseInt below.
                if (height.contains("px") && width.contains("px")) {
                    height = height.substring(0, height.lastIndexOf("px"));
                    width = width.substring(0, width.lastIndexOf("px"));
                }
                byte[] bytes;
                // new URL runs first for every source, so src must be an absolute URL even for
                // uploaded images. Uploaded images (path contains /jmreport/img/) are read by
                // FileUtil without the URL filter. Any other source passes
                // SsrfFileTypeFilter.checkSsrfHttpUrl first; then https sources use HttpsUtil and
                // the rest use a plain GET with a 50-second connect timeout.
                URL url = new URL(src);
                if (src.contains("/jmreport/img/")) {
                    //本系统上传的图片，从上传目录读取
                    bytes = FileUtil.readBytes(src);
                } else if (src.contains("https")) {
                    //只取公网地址的图片，不访问本机及内网地址
                    SsrfFileTypeFilter.checkSsrfHttpUrl(src);
                    bytes = HttpsUtil.httpGet(src);
                } else {
                    SsrfFileTypeFilter.checkSsrfHttpUrl(src);
                    HttpURLConnection httpsCon = (HttpURLConnection) url.openConnection();
                    httpsCon.setRequestMethod("GET");
                    httpsCon.setConnectTimeout(50000);
                    InputStream fs = httpsCon.getInputStream();
                    bytes = readAllBytes(fs);
                }
                // For an image that starts on a merged cell, the row count is the merge's extra
                // rows: a start at 2 merged down to 5 gives 3. Otherwise the height is divided by
                // 25 and rounded half up, so 80 gives 3.2 and then 3. A positive result from
                // findRowIndexByHeight overrides this and is an absolute row index; only the
                // fallback count is added to the start row.
                String extendCell = differCellMap.get(row + "," + col);
                // 图片所占的结束行
                int row2 = 0;
                if (oConvertUtils.isNotEmpty(extendCell)) {
                    String[] split = extendCell.split(",");
                    row2 = Integer.parseInt(split[0]) - row;
                } else {
                    float rowHeight = Float.parseFloat(height);
                    float rowNum = rowHeight / 25;
                    String rows = String.format("%.0f", rowNum);
                    row2 = Integer.parseInt(rows);
                }
                Integer integer = findRowIndexByHeight(sheet, row, Integer.parseInt(height));
                if (integer > 0) {
                    row2 = integer;
                } else {
                    row2 = row + row2;
                }
                // The column span is width / 100 rounded half up; for example 250 gives 3, so the
                // anchor ends three columns to the right. The width and height numbers themselves
                // are passed as the offsets into the end cell.
                float colsF = Float.parseFloat(width);
                float colNum = colsF / 100;
                String cols = String.format("%.0f", colNum);
                // A backend image is stored once as PNG and linked to each sheet through the
                // worksheet's picture element, which Excel shows as the sheet background rather
                // than as an anchored drawing. If that linking throws, the image is anchored as a
                // JPEG picture instead.
                Object isBackendImg = imgList.getJSONObject(i).get("isBackendImg");
                if (null != isBackendImg && (Boolean) isBackendImg) {
                    int pictureIdx = workbook.addPicture(bytes, XSSFWorkbook.PICTURE_TYPE_PNG);
                    List<XSSFPictureData> allPictures = workbook.getAllPictures();
                    XSSFPictureData data = allPictures.get(pictureIdx);
                    try {
                        for (int k = 0; k < workbook.getNumberOfSheets(); k++) {
                            XSSFSheet sheet2 = workbook.getSheetAt(k);
                            PackagePartName ppn = data.getPackagePart().getPartName();
                            String relType = XSSFRelation.IMAGES.getRelation();
                            PackageRelationship pr = sheet2.getPackagePart().addRelationship(ppn, TargetMode.INTERNAL,
                                    relType, null);
                            sheet2.getCTWorksheet().addNewPicture().setId(pr.getId());
                        }
                    } catch (Exception e) {
                        XSSFClientAnchor anchor = new XSSFClientAnchor(0, 0, Integer.parseInt(width),
                                Integer.parseInt(height), col, row, col + Integer.parseInt(cols), row2);
                        draw.createPicture(anchor, workbook.addPicture(bytes, XSSFWorkbook.PICTURE_TYPE_JPEG));
                    }
                } else {
                    XSSFClientAnchor anchor = new XSSFClientAnchor(0, 0, Integer.parseInt(width),
                            Integer.parseInt(height), col, row, col + Integer.parseInt(cols), row2);
                    draw.createPicture(anchor, workbook.addPicture(bytes, XSSFWorkbook.PICTURE_TYPE_JPEG));
                }

            }
        } catch (MalformedURLException e2) {
            e2.printStackTrace();
        } catch (ProtocolException e3) {
            e3.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e4) {
            e4.printStackTrace();
        }
    }


    /**
     * 导出背景图片
     *
     * @param sheet
     * @param workbook
     * @param background
     */
    private void addBackgroundImage(Sheet sheet, XSSFWorkbook workbook, JSONObject background) {
        // Downloads background.path through downloadImage and sets it as the sheet background, as
        // addImages does for backend images. If adding the picture throws a NullPointerException,
        // the failure is logged and the step is skipped.
        Drawing draw = sheet.createDrawingPatriarch();
        String styles = null;
        int col = 0;
        int row = 0;
        String width = "";
        String height = "";
        String src = "";
        background.get("width");
        background.get("height");
        byte[] bytes = downloadImage(background.getString("path"));
        XSSFPictureData data = null;
        try {
            int pictureIdx = workbook.addPicture(bytes, XSSFWorkbook.PICTURE_TYPE_PNG);
            List<XSSFPictureData> allPictures = workbook.getAllPictures();
            data = allPictures.get(pictureIdx);
        } catch (NullPointerException e) {
            logger.debug("数据为空", e.getMessage());
        }
        if (data != null) {
            // The loop starts at the last sheet index, so it runs once, for the sheet that
            // buildWorkbook has just created.
            for (int k = workbook.getNumberOfSheets() - 1; k < workbook.getNumberOfSheets(); k++) {
                XSSFSheet sheet2 = workbook.getSheetAt(k);
                PackagePartName ppn = data.getPackagePart().getPartName();
                String relType = XSSFRelation.IMAGES.getRelation();
                PackageRelationship pr = sheet2.getPackagePart().addRelationship(ppn, TargetMode.INTERNAL,
                        relType, null);
                sheet2.getCTWorksheet().addNewPicture().setId(pr.getId());
            }
        }
    }


    /**
     * 导出图表图片
     *
     * @param sheet
     * @param workbook
     * @param imgList
     */
    private void addBase64Images(Sheet sheet, XSSFWorkbook workbook, JSONArray imgList) {
        // Each chart's url must already hold bare base64, put there by buildWorkbook. The handler
        // sits outside the loop, so one failing chart stops the charts after it.
        Drawing draw = sheet.createDrawingPatriarch();
        String styles = null;
        try {
            for (int i = 0; i < imgList.size(); i++) {
                int col = 0;
                int row = 0;
                String width = "";
                String height = "";
                String src = "";
                JSONObject imgObj = imgList.getJSONObject(i);
                col = Integer.valueOf(imgObj.getString("col")).intValue();
                row = Integer.valueOf(imgObj.getString("row")).intValue();
                width = (String) imgObj.get("width");
                height = (String) imgObj.get("height");
                src = (String) imgObj.get("url");
                byte[] bytes = new byte[0];
                bytes = Base64.decode(src);
                // Rows are counted from the start row while consecutive rows exist, up to 99, and
                // each row's point height is taken off the chart height. The remainder, positive
                // or negative, is divided by 25, rounded half up and added. For example height 60
                // over five 20-point rows gives a count of 5 and a remainder of -40; -1.6 rounds
                // to -2, so the chart ends 3 rows down.
                int rows = 0;
                float h = Float.parseFloat(height);
                for (int k = row; k < row + 99; k++) {
                    Row row2 = sheet.getRow(k);
                    if (row2 == null) {
                        break;
                    }
                    rows++;
                    h -= row2.getHeightInPoints();
                }
                float rowNum = h / 25;
                String rows3 = String.format("%.0f", rowNum);
                rows += Integer.parseInt(rows3);
                float colsF = Float.parseFloat(width);
                float colNum = colsF / 100;
                String cols = String.format("%.0f", colNum);
                XSSFClientAnchor anchor = new XSSFClientAnchor(0, 0, Integer.parseInt(width),
                        Integer.parseInt(height), col, row, col + Integer.parseInt(cols), row + rows);
                // resize(1.0) then recomputes the anchor's far corner from the picture's own pixel
                // size, so the image keeps its natural size from the start cell.
                Picture pic = draw.createPicture(anchor, workbook.addPicture(bytes, XSSFWorkbook.PICTURE_TYPE_JPEG));
                pic.resize(1.0);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 导出二维码,条形码
     *
     * @param sheet
     * @param workbook
     * @param imgList
     * @param echartsList
     */
    private void addLayerImages(Sheet sheet, Workbook workbook, JSONArray imgList, List echartsList) {
        // For each barcode or QR layer, the picture comes from the echartsList entry whose id
        // equals layer_id, and the last match wins. width and height pass through String.valueOf,
        // so numbers and strings are both accepted, but they must be whole numbers for the
        // parseInt calls below. Nothing here is caught, so a failing layer ends the whole export.
        Drawing draw = sheet.createDrawingPatriarch();
        String styles = null;
        for (int i = 0; i < imgList.size(); i++) {
            int col = 0;
            int row = 0;
            String width = "";
            String height = "";
            JSONObject imgObj = imgList.getJSONObject(i);
            col = Integer.valueOf((String) imgObj.getString("col")).intValue();
            row = Integer.valueOf((String) imgObj.getString("row")).intValue();
            String layerId = "";
            width = String.valueOf(imgObj.get("width"));
            height = String.valueOf(imgObj.get("height"));
            layerId = (String) imgObj.get("layer_id");
            List<Map<String, String>> echartList = echartsList;
            String base64 = "";
            for (int k = 0; k < echartList.size(); k++) {
                Map<String, String> stringStringMap = echartList.get(k);
                if (layerId.equals(stringStringMap.get("id").toString())) {
                    base64 = stringStringMap.get("base64");
                }
            }

            // 解码base64图片
            byte[] bytes = new byte[0];
            // A PNG data-URL header is removed before decoding. With no matching layer the empty
            // string decodes to no bytes.
            bytes = Base64.decode(base64.replace("data:image/png;base64,", ""));
            float rowHeight = 0;
            float h = Float.parseFloat(height);
            // When both searches find an end, the picture spans from its start cell to the column
            // after the one where the cumulative width reaches the layer width. If either search
            // returns 0, meaning not found, the end is estimated as height / 25 rows and width /
            // 100 columns, each rounded half up; for example 120 by 240 gives 5 rows and 2
            // columns.
            Integer rowIndexByHeight = findRowIndexByHeight(sheet, row, h);
            Integer columnIndexByWidth = findColumnIndexByWidth(sheet, row, col, Float.parseFloat(width));
            if (columnIndexByWidth == 0 || rowIndexByHeight == 0) {
                float rowNum = Float.parseFloat(height) / 25;
                String rows = String.format("%.0f", rowNum);
                rowHeight = Integer.parseInt(rows);
                rowIndexByHeight = row + (int) rowHeight;
                float colsF = Float.parseFloat(width);
                float colNum = colsF / 100;
                String cols = String.format("%.0f", colNum);
                XSSFClientAnchor anchor = new XSSFClientAnchor(0, 0, Integer.parseInt(width),
                        Integer.parseInt(height), col, row, col + Integer.parseInt(cols), rowIndexByHeight);
                draw.createPicture(anchor, workbook.addPicture(bytes, XSSFWorkbook.PICTURE_TYPE_JPEG));
            } else {
                XSSFClientAnchor anchor = new XSSFClientAnchor(0, 0, Integer.parseInt(width),
                        Integer.parseInt(height), col, row, columnIndexByWidth + 1, rowIndexByHeight);
                draw.createPicture(anchor, workbook.addPicture(bytes, XSSFWorkbook.PICTURE_TYPE_JPEG));
            }
        }
    }


    /**
     * 将InputStream转换成byte[]
     *
     * @param inputStream
     * @return
     * @throws Exception
     */
    private static byte[] readAllBytes(InputStream inputStream) throws Exception {
        // Copies the stream in 1 KB chunks until read returns -1, then closes it. The callers do
        // not close the stream themselves.
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len = 0;
        while ((len = inputStream.read(buffer)) != -1) {
            byteArrayOutputStream.write(buffer, 0, len);
        }
        inputStream.close();
        return byteArrayOutputStream.toByteArray();
    }

    /**
     * 根据高度获取单元格行下标
     *
     * @param sheet
     * @param startRowIndex
     * @param cellHeight
     * @return
     */
    public Integer findRowIndexByHeight(Sheet sheet, Integer startRowIndex, float cellHeight) {
        // Walks the sheet's existing rows and adds the point height of each row from startRowIndex
        // onward. It returns the position idx once the sum reaches cellHeight or comes within 10
        // points of it. idx > 0 keeps 0 free as the "not found" result, and the index != 0.0 test
        // stops rows before the start from matching when cellHeight is 10 or less. For example,
        // with start 2, 20-point rows and height 50, the sum is 20 after row 2 and 40 after row 3,
        // within 10, so 3 is returned.
        int idx = 0;
        Double index = 0.0d;
        Iterator<Row> r = sheet.iterator();
        Row nextRow;
        while (r.hasNext()) {
            nextRow = r.next();
            if (startRowIndex <= idx) {
                index += nextRow.getHeightInPoints();
            }
            if (index != 0.0 && cellHeight - index <= 10 && idx > 0) {
                return idx;
            }
            if (index >= cellHeight && idx > 0) {
                return idx;
            }
            idx++;
        }
        return 0;
    }

    /**
     * 根据宽度获取单元格列下标
     *
     * @param sheet
     * @param startRowIndex
     * @param startCellIndex
     * @param cellWidth
     * @return
     */
    public Integer findColumnIndexByWidth(Sheet sheet, Integer startRowIndex, Integer startCellIndex, float cellWidth) {
        // Only cells that exist in the start row are counted. Their column widths in pixels, from
        // startCellIndex on, are summed until the total reaches cellWidth or falls less than 30
        // pixels short. For example, with 100-pixel columns from column 1 and width 250, the sum
        // is 200 and 50 short after column 2, then passes 250 at column 3, so 3 is returned. 0
        // means not found, and the start row must exist.
        float index = 0;
        Row row = sheet.getRow(startRowIndex);
        Iterator<Cell> r = row.iterator();
        Cell nextCell;
        while (r.hasNext()) {
            nextCell = r.next();
            if (nextCell.getColumnIndex() >= startCellIndex) {
                index += sheet.getColumnWidthInPixels(nextCell.getColumnIndex());
                if (index >= cellWidth) {
                    return nextCell.getColumnIndex();
                }
                if (cellWidth - index < 30) {
                    return nextCell.getColumnIndex();
                }
            }
        }
        return 0;
    }

    /**
     * 格式化日期数据
     *
     * @param cell
     * @param styles
     * @param text
     * @return
     * @throws Exception
     */
    public String formatDateText(JSONObject cell, Map styles, String text) throws Exception {
        // Returns "" unless the cell's style exists, its format is one that ExcelUtil.getFormat
        // turns into a SimpleDateFormat, and the text matches a pattern from
        // ExcelUtil.getDataFormat. The text is parsed with the detected pattern and reformatted
        // with the style's format. A ParseException is thrown to the caller, while a formatting
        // failure is logged and yields "".
        String styleName = cell.getString("style");
        JSONObject styleJson = (JSONObject) styles.get(styleName);
        if (null == styleJson) {
            return "";
        }
        if (styleName == null || "null".equals(styleName)) {
            return "";
        }
        Object format = styleJson.get("format");
        if (null == format) {
            return "";
        }
        SimpleDateFormat simpleDateFormat1 = ExcelUtil.getFormat(format.toString());
        if (null == simpleDateFormat1) {
            return "";
        }
        if (ObjectUtil.isNotEmpty(text)) {
            SimpleDateFormat simpleDateFormat2 = ExcelUtil.getDataFormat(text);
            if (null == simpleDateFormat2) {
                return "";
            }
            Date dataFormatText = simpleDateFormat2.parse(text);
            try {
                String format1 = simpleDateFormat1.format(dataFormatText);
                logger.info("日期格式化之后的文本：" + format1);
                return format1;
            } catch (Exception e) {
                logger.info("日期格式不正确：" + e.getMessage());
            }
        }
        return "";
    }

    /**
     * 绘制以“|”分隔的斜线表头单元格
     *
     * @param workbook
     * @param sheet
     * @param groupMap
     * @param differCellMap
     * @param borderMap
     * @param multiRowCellMap
     */
    private void applyMultiLineText(Workbook workbook, Sheet sheet, Map<String, String> groupMap, Map<String, String> differCellMap,
                                    Map<String, JSONObject> borderMap, Map<String, List<String>> multiRowCellMap) {
        // For each diagonal header cell recorded by fillRows, splits the cell's current value on
        // "|". When a lineStart direction was kept, it measures the area: the cell's pixel width
        // plus the pixel widths of the merged columns to its right, and its point height plus the
        // heights of the merged rows below. The cell text is cleared before drawTextCell writes
        // the laid-out text; drawing errors are printed and the loop continues.
        for (String rowCellStr : multiRowCellMap.keySet()) {
            List<String> list = multiRowCellMap.get(rowCellStr);
            String rowStr = list.get(0);
            String colStr = list.get(1);
            Row Row1 = sheet.getRow(Integer.parseInt(rowStr));
            Cell Cell1 = Row1.getCell(Integer.parseInt(colStr));
            String cellValue = ExcelUtil.getCellValueByCell(Cell1);
            String[] values = null;
            if (cellValue.contains("|")) {
                values = cellValue.split("\\|");
            }
            String align = groupMap.get(Cell1.getRowIndex() + "," + Cell1.getColumnIndex());
            String rowsAndCellsStr = differCellMap.get(Cell1.getRowIndex() + "," + Cell1.getColumnIndex());
            int lastRow = 0;
            int lastCol = 0;
            if (null != values) {
                JSONObject fontStyle = borderMap.get(Cell1.getRowIndex() + "," + Cell1.getColumnIndex());
                if (ObjectUtil.isNotEmpty(align)) {
                    int cellWidth = (int) Cell1.getSheet().getColumnWidthInPixels(Cell1.getColumnIndex());
                    int cellHeight = (int) Row1.getHeightInPoints();
                    int rowHeight = 0;
                    int colWidth = 0;
                    lastRow = Integer.parseInt(rowStr);
                    lastCol = Integer.parseInt(colStr);
                    if (ObjectUtil.isNotEmpty(rowsAndCellsStr)) {
                        String[] rowAndCols = rowsAndCellsStr.split(",");
                        int rowsNum = Integer.parseInt(rowAndCols[0]);
                        int cellsNum = Integer.parseInt(rowAndCols[1]);
                        lastRow = rowsNum;
                        lastCol = cellsNum;
                        for (int i = Row1.getRowNum() + 1; i < rowsNum + 1; i++) {
                            if (sheet.getRow(i) != null) {
                                rowHeight += (int) sheet.getRow(i).getHeightInPoints();
                            }

                        }
                        for (int i = 1 + Cell1.getColumnIndex(); i < cellsNum + 1; i++) {
                            colWidth += (int) sheet.getColumnWidthInPixels(i);
                        }
                    }
                    int mergeWidth = colWidth + cellWidth;
                    int mergeHeight = rowHeight + cellHeight;
                    Cell1.setCellValue("");
                    try {
                        // lastRow + 1 and lastCol + 1 make the anchor end at the top-left corner
                        // of the cell past the region, so the lines cross it fully. For example, a
                        // cell at 2,1 merged to 3,3 anchors from column 1, row 2 to column 4, row
                        // 4.
                        drawTextCell(cellValue, workbook, sheet, mergeWidth, mergeHeight, align,
                                Integer.parseInt(rowStr), Integer.parseInt(colStr), lastRow + 1, lastCol + 1, fontStyle);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * 生成多行字符文本
     *
     * @param values
     * @param workbook
     * @param sheet
     * @param width
     * @param height
     * @param align
     * @param startCellRowIndex
     * @param startCellIndex
     * @param lastRow
     * @param lastCol
     * @param fontColor
     */
    public static void drawTextCell(String values, Workbook workbook, Sheet sheet,
                                    int width, int height, String align,
                                    int startCellRowIndex, int startCellIndex, int lastRow, int lastCol, JSONObject fontColor) {
        // Changes the cell's existing style and font in place, turning wrap on and setting the
        // font to a fixed face at size 10. lefttop layouts get one diagonal for two parts or two
        // diagonals for three parts, drawn here with offsets in EMUs (12700 per point). Other
        // directions go through layoutRightBottomText and paintLines. The style's color value, if
        // any, is passed on as the line color.
        int rowHeight = 0;
        int colWidth = 0;
        String cellText = values;
        String[] split = cellText.split("\\|");
        int splitLen = split.length;
        Cell cell = sheet.getRow(startCellRowIndex).getCell(startCellIndex);
        CellStyle style = cell.getCellStyle();
        style.setWrapText(true);
        Font font = workbook.getFontAt(style.getFontIndex());
        font.setFontName("Microsoft YaHei");
        font.setFontHeightInPoints((short) 10);
        CreationHelper createHelper = workbook.getCreationHelper();
        String color = "";
        if (null != fontColor && fontColor.containsKey("color")) {
            color = fontColor.getString("color");
        }
        if (align.equals("lefttop")) {
            String value = layoutLeftTopText(split, width, height);
            cell.setCellValue(value);
            Drawing drawing = sheet.createDrawingPatriarch();
            if (split.length == 2) {
                ClientAnchor anchor = drawing.createAnchor(0, 0, 0, 0, startCellIndex,
                        startCellRowIndex, lastCol, lastRow);
                ExcelUtil.paintLine(drawing, anchor, align, color);
            } else if (split.length == 3) {
                // With three parts, one line ends height / 2.5 points above the bottom corner and
                // the other ends width / 4 points left of it. For example, height 50 and width 200
                // give dy2 -254000 and dx2 -635000 EMUs.
                ClientAnchor anchor = drawing.createAnchor(0, 0, 0, -(int) (height / 2.5) * 12700,
                        startCellIndex, startCellRowIndex, lastCol, lastRow);
                ExcelUtil.paintLine(drawing, anchor, align, color);
                ClientAnchor anchor1 = drawing.createAnchor(0, 0, -width / 4 * 12700, 0,
                        startCellIndex, startCellRowIndex, lastCol, lastRow);
                ExcelUtil.paintLine(drawing, anchor1, align, color);
            }
        } else {
            String value = layoutRightBottomText(split, width, height);
            cell.setCellValue(value);
            paintLines(sheet, createHelper, startCellIndex, startCellRowIndex, lastCol, lastRow, height, width,
                    splitLen - 1, align, color);
        }
        style.setFont(font);
        cell.setCellStyle(style);
    }

    /**
     * 按左上斜线表头排列各段文本
     *
     * @param split
     * @param width
     * @param height
     * @return
     */
    public static String layoutLeftTopText(String[] split, int width, int height) {
        // Builds the text for a top-left diagonal. Spaces push a part to the right, at about one
        // space per 4 pixels of width less text lengths and more for narrow cells, and height / 20
        // newlines push the next part down. More than three parts gives "". For example, ["A","B"]
        // in 200 by 40 gives 49 spaces and B, two newlines, then A.
        String value = "";
        int splitLen = split.length;
        if (splitLen < 1) {
            return "";
        }
        if (splitLen > 3) {
            return "";
        }
        String firstText = split[0];
        String lastText = split[1];
        String thirdText = "";
        int secondNum = 0;
        if (splitLen == 2) {
            int num = width / 4;
            secondNum = num - lastText.length();
            if (width < 150) {
                secondNum -= (lastText.length() * 3);
            }
        } else {
            // With three parts, the top line holds the third part and the bottom line holds the
            // first and second parts separated by midNum spaces. For example, ["A","B","C"] at
            // width 300 and height 40 gives 74 spaces and C, two newlines, then A, 73 spaces and
            // B.
            thirdText = split[2];
            int num = width / 4;
            if (width < 186) {
                num -= thirdText.length();
            }
            if (width < 160) {
                if (thirdText.length() == 2) {
                    num -= (thirdText.length() * 2);
                } else if (thirdText.length() > 2) {
                    num -= thirdText.length();
                }
            }
            secondNum = num - thirdText.length();
            if (thirdText.length() > 3) {
                secondNum -= thirdText.length();
            }
        }
        String secondNumStr = "";
        for (int j = 0; j < secondNum; j++) {
            secondNumStr += " ";
        }
        int heightNum = height / 20;
        String text1 = "";
        if (splitLen == 2) {
            text1 = secondNumStr + lastText;
        } else {
            text1 = secondNumStr + thirdText;
        }
        for (int i = 0; i < heightNum; i++) {
            text1 += "\n";
        }
        if (splitLen == 2) {
            value = text1 + firstText;
        }
        if (splitLen == 3) {
            String firstTextStr = text1 + firstText;
            int num = width / 4;
            if (width < 270) {
                num = num - firstText.length() * 2 - lastText.length() * 2;
            }
            if (width < 160) {
                num = num - firstText.length() - lastText.length();
            }
            int midNum = num - firstText.length() - lastText.length();
            if (firstText.length() > 3) {
                midNum -= firstText.length();
            }
            if (lastText.length() > 3) {
                if (width > 270) {
                    midNum -= lastText.length() * 2;
                } else {
                    midNum -= lastText.length();
                }
            }
            String midStr = "";
            for (int j = 0; j < midNum; j++) {
                midStr += " ";
            }
            value = firstTextStr + midStr + lastText;
        }
        return value;
    }

    /**
     * 按右下斜线表头排列各段文本
     *
     * @param values
     * @param width
     * @param height
     * @return
     */
    public static String layoutRightBottomText(String[] values, int width, int height) {
        // Lays out text for the other diagonal directions: the first part on top, then height / 20
        // newlines, then padding and the later parts. For example, ["AB","CD"] at width 200 and
        // height 40 starts from num 50 and midNum 48, loses another 2 because the width is under
        // 240, and gives "AB", two newlines, 46 spaces and "CD".
        String value = "";
        int splitLen = values.length;
        if (splitLen < 1) {
            return "";
        }
        if (splitLen > 3) {
            return "";
        }
        int num = width / 4;
        String firstText = values[0];
        String lastText = values[1];
        String thirdText = "";
        int midNum = 0;
        if (splitLen == 2) {
            num = width / 4;
            midNum = num - lastText.length();
            if (width < 240) {
                if (lastText.length() > 3) {
                    midNum -= lastText.length();
                }
                midNum -= lastText.length();
            }
        } else {
            num = width / 4;
            thirdText = values[2];
            if (width < 240) {
                if (thirdText.length() > 3) {
                    num -= thirdText.length();
                }
                num -= thirdText.length();
            }
            midNum = num - thirdText.length();
        }
        String text1 = "";
        String midNumStr = "";
        int idx = height / 20;
        if (splitLen == 2) {
            text1 = firstText;
            for (int i = 0; i < idx; i++) {
                text1 += "\n";
            }
            for (int j = 0; j < midNum; j++) {
                text1 += " ";
            }
            value = text1 + lastText;
        }
        // With three parts, the top line is the first part, num + 1 spaces and the second part;
        // after the newlines, num spaces come before the third part. For example, ["A","B","C"] at
        // width 300 and height 40 gives num = 75 - 2 - 2 = 71.
        if (splitLen == 3) {
            num = width / 4;
            num = num - firstText.length() * 2 - lastText.length() * 2;
            if (width < 150) {
                num = num - firstText.length() * 2 - lastText.length() * 2;
            }
            if (lastText.length() > 2) {
                if (width < 260) {
                    num -= lastText.length();
                }
                num -= lastText.length();
            }
            if (firstText.length() > 3) {
                num -= firstText.length();
            }
            String numStr = " ";
            for (int j = 0; j < num; j++) {
                numStr += " ";
            }
            String text = firstText + numStr + lastText;
            for (int i = 0; i < idx; i++) {
                text += "\n";
            }
            String len = "";
            for (int j = 0; j < num; j++) {
                len += " ";
            }
            len += thirdText;
            value = text + len;
        }
        return value;
    }

    /**
     * 画线
     *
     * @param sheet
     * @param createHelper
     * @param startCellIndex
     * @param startCellRowIndex
     * @param lastCol
     * @param lastRow
     * @param height
     * @param width
     * @param index
     * @param align
     * @param fontColor
     */
    public static void paintLines(Sheet sheet, CreationHelper createHelper, int startCellIndex, int startCellRowIndex,
                                  int lastCol, int lastRow, int height, int width, int index, String align, String fontColor) {
        // index is the part count minus one. 1 draws one line across the whole region. 2 draws two
        // lines: one ending width / 4 points short horizontally and one starting height / 2.5
        // points lower, both converted to EMUs. Any other count draws nothing.
        if (index == 1) {
            Drawing drawing = sheet.createDrawingPatriarch();
            ClientAnchor anchor = createHelper.createClientAnchor();
            anchor.setCol1(startCellIndex);
            anchor.setRow1(startCellRowIndex);
            anchor.setCol2(lastCol);
            anchor.setRow2(lastRow);
            ExcelUtil.paintLine(drawing, anchor, align, fontColor);
        } else if (index == 2) {
            Drawing drawing = sheet.createDrawingPatriarch();
            ClientAnchor anchor = createHelper.createClientAnchor();
            anchor.setCol1(startCellIndex);
            anchor.setRow1(startCellRowIndex);
            anchor.setCol2(lastCol);
            anchor.setRow2(lastRow);
            anchor.setDx2(-width / 4 * 12700);
            ExcelUtil.paintLine(drawing, anchor, align, fontColor);
            ClientAnchor anchor1 = createHelper.createClientAnchor();
            Drawing drawing1 = sheet.createDrawingPatriarch();
            anchor1.setCol1(startCellIndex);
            anchor1.setRow1(startCellRowIndex);
            anchor1.setCol2(lastCol);
            anchor1.setRow2(lastRow);
            anchor1.setDy1((int) (height / 2.5) * 12700);

            ExcelUtil.paintLine(drawing1, anchor1, align, fontColor);
        }
    }

    /**
     * 导出单元格中的条形码、二维码和图片
     *
     * @param sheet
     * @param workbook
     * @param imgList
     * @param differCellMap
     */
    private void addBarcodeImages(Sheet sheet, XSSFWorkbook workbook, List<Map<String, Object>> imgList,
                                  Map<String, String> differCellMap) {
        // Places a picture on each barcode, qrcode or img cell recorded by fillRows. getCellSize
        // gives the size of the cell or its merged region, with width in pixels and height in
        // points, and clears the cell's text. img cells download their text as an address; barcode
        // and qrcode cells are rendered by GoogleBarCodeUtils at that size. Nothing is caught
        // here, so a failing cell ends the export.
        Drawing draw = sheet.createDrawingPatriarch();
        for (int i = 0; i < imgList.size(); i++) {
            int col = 0;
            int row = 0;
            Map<String, Object> imgMap = imgList.get(i);
            col = Integer.valueOf(imgMap.get("cell").toString()).intValue();
            row = Integer.valueOf(imgMap.get("row").toString()).intValue();
            String text = imgMap.get("text").toString();
            String display = imgMap.get("display").toString();

            Map<String, Integer> cellSize = getCellSize(sheet, differCellMap, row, col);
            Integer width = cellSize.get("width");
            Integer height = cellSize.get("height");

            byte[] bytes = null;
            if ("img".equals(display)) {
                bytes = downloadImage(text);
            } else {
                bytes = GoogleBarCodeUtils.createCodeToFile(text, display, width, height);
            }

            String extendCell = differCellMap.get(row + "," + col);
            // A merged start cell anchors up to the cell past its region's end, so 2,1 merged to
            // 3,3 ends at column 4, row 4. A plain cell ends at col + 1, row + 1, so the picture
            // covers that one cell.
            if (StringUtils.isNotEmpty(extendCell)) {
                String[] split = extendCell.split(",");
                XSSFClientAnchor anchor = new XSSFClientAnchor(0, 0, width, height, col, row,
                        Integer.parseInt(split[1]) + 1, Integer.parseInt(split[0]) + 1);
                draw.createPicture(anchor, workbook.addPicture(bytes, XSSFWorkbook.PICTURE_TYPE_JPEG));
            } else {
                XSSFClientAnchor anchor = new XSSFClientAnchor(0, 0, width, height, col, row,
                        col + 1, row + 1);
                draw.createPicture(anchor, workbook.addPicture(bytes, XSSFWorkbook.PICTURE_TYPE_JPEG));
            }
        }
    }


    /**
     * 图片下载
     *
     * @param url
     * @return
     */
    public byte[] downloadImage(String url) {
        // Returns the image bytes, or null when anything fails, after printing the exception.
        // Paths of uploaded images (containing /jmreport/img/) are read by FileUtil without the
        // URL filter. Other addresses must pass SsrfFileTypeFilter.checkSsrfHttpUrl; then https
        // addresses go through HttpsUtil and the rest through a plain GET with a 50-second connect
        // timeout.
        byte[] bytes = null;
        try {
            if (url.contains("/jmreport/img/")) {
                //本系统上传的图片，从上传目录读取
                return FileUtil.readBytes(url);
            }
            //只取公网地址的图片，不访问本机及内网地址
            SsrfFileTypeFilter.checkSsrfHttpUrl(url);
            URL image = new URL(url);
            InputStream is = null;
            InputStream is2;
            if (url.contains("https")) {
                return HttpsUtil.httpGet(url);
            } else {
                HttpURLConnection httpsCon = (HttpURLConnection) image.openConnection();
                httpsCon.setRequestMethod("GET");
                httpsCon.setConnectTimeout(50000);
                is2 = httpsCon.getInputStream();
            }
            bytes = readAllBytes(is2);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bytes;
    }

    /**
     * 获取精确的单元格宽度和高度
     *
     * @param sheet
     * @param differCellMap
     * @param row
     * @param col
     * @return
     */
    public Map<String, Integer> getCellSize(Sheet sheet, Map<String, String> differCellMap, Integer row, Integer col) {
        // Sets the cell's value to "" as a side effect, which is how barcode and image cells lose
        // their text. Width sums the pixel widths of the start column and any merged columns to
        // its right. Height sums the point heights of the start row and the merged rows below it,
        // skipping missing rows. For example, 2,1 merged to 3,3 with 64-pixel columns and 20-point
        // rows gives width 192 and height 40. The row and the cell must exist.
        Map<String, Integer> result = new HashMap<>();
        String rowsAndCellsStr = differCellMap.get(row + "," + col);
        Row Row1 = sheet.getRow(row);
        Cell Cell1 = Row1.getCell(col);
        Cell1.setCellValue("");
        int cellWidth = (int) Cell1.getSheet().getColumnWidthInPixels(Cell1.getColumnIndex());
        int cellHeight = (int) Row1.getHeightInPoints();
        int rowHeight = 0;
        int colWidth = 0;
        int lastRow = row;
        int lastCol = col;
        if (ObjectUtil.isNotEmpty(rowsAndCellsStr)) {
            String[] rowAndCols = rowsAndCellsStr.split(",");
            int rowsNum = Integer.parseInt(rowAndCols[0]);
            int cellsNum = Integer.parseInt(rowAndCols[1]);
            lastRow = rowsNum;
            lastCol = cellsNum;
            for (int i = Row1.getRowNum() + 1; i < rowsNum + 1; i++) {
                if (sheet.getRow(i) != null) {
                    rowHeight += (int) sheet.getRow(i).getHeightInPoints();
                }
            }
            for (int i = 1 + Cell1.getColumnIndex(); i < cellsNum + 1; i++) {
                colWidth += (int) sheet.getColumnWidthInPixels(i);
            }
        }
        int mergeWidth = colWidth + cellWidth;
        int mergeHeight = rowHeight + cellHeight;
        result.put("width", mergeWidth);
        result.put("height", mergeHeight);
        return result;
    }

    /**
     * 将颜色字符串（rgb或#十六进制）转换为XSSFColor
     *
     * @param color
     * @return
     */
    public XSSFColor parseColor(String color) {
        // Accepts "rgb(r,g,b)" with comma-separated decimals, or "#RRGGBB" with at least seven
        // characters; for example "#1E90FF" gives the bytes 1E, 90 and FF. Anything else, such as
        // "#fff" or a color name, returns an XSSFColor with no RGB set.
        XSSFColor xssfColor = new XSSFColor();
        if (color.contains("rgb")) {
            color = color.replace("rgb", "");
            color = color.replace("(", "");
            color = color.replace(")", "");
            String[] rgbs = color.split(",");
            if (rgbs.length == 3) {
                xssfColor.setRGB(new byte[]{
                        (byte) Integer.parseInt(rgbs[0])
                        , (byte) Integer.parseInt(rgbs[1])
                        , (byte) Integer.parseInt(rgbs[2])
                });
            }
        } else if (color.contains("#")) {
            if (color.length() > 6) {
                xssfColor.setRGB(new byte[]{
                        (byte) Integer.parseInt(color.substring(1, 3), 16)
                        , (byte) Integer.parseInt(color.substring(3, 5), 16)
                        , (byte) Integer.parseInt(color.substring(5, 7), 16)
                });
            }
        }
        return xssfColor;
    }
}
