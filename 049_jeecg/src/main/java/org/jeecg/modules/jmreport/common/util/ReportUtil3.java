/*
 * Static helpers for spreadsheet export. They split header text into a shared word, contained
 * labels and leftover capital letters, and turn POI cells into text. They also look up and parse
 * date patterns, render a diagonally split cell as PNG bytes, add line shapes to an XSSF drawing,
 * pad values with zeros for precision, and draw translucent rotated text. The class holds no
 * state, so calls need no order. In renderTextImage, control goes from style parsing to a
 * background fill, then to one line drawer and one label drawer chosen by imgType; the label
 * drawers and createRotatedTextImage both get fonts through findFont.
 */
package org.jeecg.modules.jmreport.common.util;

import com.alibaba.fastjson.JSONObject;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.RenderingHints;
import java.awt.Transparency;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import lombok.extern.slf4j.Slf4j;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.xssf.usermodel.XSSFClientAnchor;
import org.apache.poi.xssf.usermodel.XSSFDrawing;
import org.apache.poi.xssf.usermodel.XSSFSimpleShape;
import org.jeecg.modules.jmreport.common.constant.JmConst;
import org.jeecg.modules.jmreport.desreport.util.JmReportUtil;
import org.springframework.core.io.ClassPathResource;

/**
 *
 * @description 导出EXCEL工具补充类
 */
@Slf4j
public class ReportUtil3 {

    /**
     * 判断text是否含有fieldNames中的任一字符串
     * @param fieldNames
     * @param text
     * @return
     */
    public static boolean containsAny(String[] fieldNames,String text) {
        // Returns true at the first name found in text; an empty array, or a null or empty text,
        // gives false.
        for (int i = 0; i < fieldNames.length; i++) {
            if(OkConvertUtils.isNotEmpty(text) && text.contains(fieldNames[i])){
                return true;
            }
        }
        return false;
    }

    /** 
     * excel表头和数据库字段相似字段解析 摘出公共字段，获取excel中字段的大写字母
     * @param dictBoxfield 字典字段
     * @param commoncolumns 公共常量字段
     * @param labels 标签字段
     * @param i 第几列
     * @return
     */
    public static Map<String, Object> parseFieldLabel(List<String> dictBoxfield, String[] commoncolumns, String[] labels, Integer i) {
        // Holds the keys newFirstWord, english and sysbom; null is returned instead when no label
        // is contained or when any step throws.
        Map<String,Object> columnMap = new HashMap<>(5);
        try {
            // An index outside dictBoxfield throws here, ends in the catch below, and the method
            // returns null.
            String column = dictBoxfield.get(i);
            String priColumn = findCommonWord(commoncolumns, column);
            String labelColumn = joinContainedLabels(labels, column);
            // A column that contains no label is rejected even when it holds a common word.
            if(OkConvertUtils.isEmpty(labelColumn)){
                return null;
            }
            if(!column.contains(priColumn)){
                return null;
            }
            // Example: with commoncolumns {"k=Total"}, labels {"Sum","Avg"} and column
            // "TotalSumXY", priColumn is "Total" and labelColumn is "Sum"; removing both leaves
            // "XY", which becomes "X,Y".
            column = column.replace(priColumn, "");
            // labelColumn is split back into the labels that joinContainedLabels joined with "__",
            // so each is removed on its own.
            String[] labelWord = labelColumn.split("__");
            for (String word : labelWord) {
                column = column.replace(word, "");
            }

            //只保留大写字母
            String newFirstWord = column.replaceAll("[^A-Z]", "");
            StringBuilder newFirstWordSplit = new StringBuilder();
            for (int j = 0; j < newFirstWord.length(); j++) {
                newFirstWordSplit.append(newFirstWord.charAt(j)).append(",");
            }
            // Drops the trailing comma. When no capital is left the builder is empty, lastIndexOf
            // gives -1, substring throws, and the catch returns null.
            columnMap.put("newFirstWord",newFirstWordSplit.substring(0, newFirstWordSplit.lastIndexOf(",")));
            columnMap.put("english",priColumn);
            columnMap.put("sysbom",labelColumn);
            return columnMap;
        }catch (Exception e){
            log.error(e.getMessage(),e);
        }
        return null;
    }

    /**
     * 把column中包含的标签用"__"拼接
     * @param labelwords
     * @param column
     * @return
     */
    public static String joinContainedLabels(String[] labelwords,String column){
        // Labels are taken in array order, not by position in column, and a label inside another
        // still matches: labels {"Sum","SumA"} with column "SumAB" give "Sum__SumA".
        StringBuilder labelColumn = new StringBuilder();
        for (int j = 0; j < labelwords.length; j++) {
            if(column.contains(labelwords[j])){
                labelColumn.append(labelwords[j]).append("__");
            }
        }
        String labelText = labelColumn.toString();
        // Removes the final "__" separator; with no match the result stays "".
        if(OkConvertUtils.isNotEmpty(labelText)){
            labelText = labelText.substring(0,labelText.lastIndexOf("__"));
        }
        return labelText;
    }

    /**
     * 返回column中包含的第一个"key=value"项的value
     * @param commonwords
     * @param column
     * @return
     */
    public static String findCommonWord(String[] commonwords,String column){
        for (int j = 0; j < commonwords.length; j++) {
            // Each entry needs text after "=": an entry like "k=" or one without "=" splits into
            // one element, and index 1 throws. Only the value part is tested and returned, and the
            // first match in array order wins.
            if(column.contains(commonwords[j].split("=")[1])){
                return commonwords[j].split("=")[1];
            }
        }
        // Returns "" rather than null, so callers can still call contains and replace on the
        // result.
        return "";
    }

    /**
     * Converts a POI cell to display text from its stored value, without evaluating anything.
     */
    public static String cellToString(Cell cell) {
        // A null cell, or one whose toString is blank, returns "" before the type switch.
        if ( cell == null || "".equals(cell.toString().trim()) ){
            return "";
        }
        String cellValue = "";
        // 判断数据的类型
        switch (cell.getCellType()){
            case NUMERIC: //数字
                // Numeric cells keep Java double text, so 5 becomes "5.0", and date-formatted
                // cells give their serial number.
                cellValue = String.valueOf(cell.getNumericCellValue());
                break;
            case STRING: //字符串
                cellValue = cell.getStringCellValue();
                break;
            case BOOLEAN: //Boolean
                cellValue = String.valueOf(cell.getBooleanCellValue());
                break;
            case FORMULA: //公式
                // Formula cells give the formula text itself, such as "SUM(A1:A3)", not its
                // result.
                cellValue = String.valueOf(cell.getCellFormula());
                break;
            // Blank, error and any other cell type give "".
            default:
                cellValue = "";
        }
        return cellValue;
    }
    
    /**
     * 返回dictStr中包含的第一个元素
     * @param newColumnsArray
     * @param dictStr
     * @return
     */
    public static String findContainedWord(String[] newColumnsArray, String dictStr) {
        // The first element in array order that dictStr contains wins; an empty dictStr gives ""
        // whatever the array holds.
        for (int j = 0; j < newColumnsArray.length; j++) {
            if(OkConvertUtils.isNotEmpty(dictStr) && dictStr.contains(newColumnsArray[j])){
                return newColumnsArray[j];
            }
        }
        return "";
    }

    /**
     * 根据match转换成日期格式
     * 
     * @param match
     * @return
     */
    public static SimpleDateFormat getDateFormat(String match) {
        // A null or empty key returns null here; an unknown key also ends as null, through the
        // empty default branch.
        if (OkConvertUtils.isEmpty(match)) {
            return null;
        }
        SimpleDateFormat sdf = null;
        String nowDateFormat1 = "yyyy/MM/dd";
        String nowDateFormat2 = "yyyy年MM月dd日";
        String nowDateFormat3 = "HH:mm:ss";
        String nowDateFormat4 = "yyyy/MM/dd HH:mm:ss";
        String nowDateFormat5 = "yyyy年";
        String nowDateFormat6 = "MM月";
        String nowDateFormat7 = "yyyy年MM月";
        // Each call builds a new SimpleDateFormat that the caller owns. This key-to-pattern table
        // matches the one in getDatePattern, so both must change together.
        switch (match) {
            case "date":
                sdf = new SimpleDateFormat(nowDateFormat1);
                break;
            case "date2":
                sdf = new SimpleDateFormat(nowDateFormat2);
                break;
            case "time":
                sdf = new SimpleDateFormat(nowDateFormat3);
                break;
            case "datetime":
                sdf = new SimpleDateFormat(nowDateFormat4);
                break;
            case "year":
                sdf = new SimpleDateFormat(nowDateFormat5);
                break;
            case "month":
                sdf = new SimpleDateFormat(nowDateFormat6);
                break;
            case "yearMonth":
                sdf = new SimpleDateFormat(nowDateFormat7);
                break;
            default:
        }
        return sdf;
    }

    /**
     * 给定的日期转换为 Date 类型的值。
     * 
     * @param dateString 字符串日期
     * @return
     */
    public static Date parseDate(String dateString) {
        // 去掉末尾的 .0  eg:1585968000000.0
        if (dateString.endsWith(".0")) {
            // Runs once, before the trim inside the loop, so input that ends in ".0" followed by a
            // space keeps its suffix. A null dateString throws at endsWith.
            dateString = dateString.substring(0,dateString.length() - 2);
        }
        
        // Patterns are tried in the order of JmConst.DATE_FORMATS and the first that parses wins;
        // null is returned when none fits.
        for (String df : JmConst.DATE_FORMATS) {
            // 去除前后字符串空格标识符
            // 除长度外还比较分隔符，避免SimpleDateFormat把00:00等不合适的字符也转为Date
            dateString = dateString.trim();
            // A pattern is tried only when its length equals the input's and each of "-", "/" and
            // ":" found in the input also appears in the pattern. Example: "12:30" (length 5, with
            // ":") is tried only against five-character patterns holding ":". The reverse is not
            // checked, so a pattern with a separator can still be tried on input without it.
            if (df.length() == dateString.length() && (!dateString.contains("-")||df.contains("-")) && (!dateString.contains("/")||df.contains("/"))&&(!dateString.contains(":")||df.contains(":"))){
                SimpleDateFormat sdf = new SimpleDateFormat(df);
                try {
                    return sdf.parse(dateString);
                } catch (ParseException e) {
                    // 格式化错误，继续尝试下一种格式
                    log.warn("日期格式化错误" + e.getMessage());
                }
            }
        }
        return null;
    }

    /**
     * Draws a header cell split by diagonal lines, with one label per "|"-separated segment, and
     * returns PNG bytes.
     */
    public static byte[] renderTextImage(String text, String imgType, Integer width, Integer height, JSONObject style) throws FileNotFoundException, IOException {
        int imgProperty = BufferedImage.TYPE_INT_BGR;
        String[] texts = text.split("\\|");
        // Six or more segments return null before any drawing. String.split drops trailing empty
        // strings, so "a|b|" counts as two segments.
        if (texts.length - 1 > 4) {
            return null;
        }

        String bgcolor = "#FFFFFF";
        String color = "#000000";
        int font_size = 10;
        String font_name = JmConst.FONT_FAMILY;
        int font_bold = Font.PLAIN;
        int font_italic = Font.PLAIN;
        // Reads style keys bgcolor, color and font (size, name, bold, italic); a missing or empty
        // key keeps its default. font must be a JSONObject, and bold and italic must be Booleans,
        // or the casts throw ClassCastException.
        if( null != style && style.size()> 0){
            Object cellBgColor = style.get("bgcolor");
            Object cellColor = style.get("color");
            Object cellFont = style.get("font");
            if (OkConvertUtils.isNotEmpty(cellBgColor)){
                bgcolor = cellBgColor.toString();
            }
            if (OkConvertUtils.isNotEmpty(cellColor)){
                color = cellColor.toString();
            }
            if (OkConvertUtils.isNotEmpty(cellFont)){
                JSONObject cellFontObj = (JSONObject) cellFont;
                Object font_size_obj = cellFontObj.get("size");
                Object font_name_obj = cellFontObj.get("name");
                Object font_bold_obj = cellFontObj.get("bold");
                Object font_italic_obj = cellFontObj.get("italic");
                if (OkConvertUtils.isNotEmpty(font_size_obj)){
                    // BigDecimal accepts decimal size text and intValue truncates it, so "10.5"
                    // becomes 10.
                    BigDecimal bd = new BigDecimal(font_size_obj.toString());
                    font_size = bd.intValue();
                }
                if (OkConvertUtils.isNotEmpty(font_name_obj)){
                    font_name = font_name_obj.toString();
                }
                if (OkConvertUtils.isNotEmpty(font_bold_obj)){
                    // The style flags are added together later: PLAIN is 0, so bold alone gives 1,
                    // and bold plus italic gives 1 + 2 = 3, the same as Font.BOLD | Font.ITALIC.
                    if((Boolean) font_bold_obj){
                        font_bold = Font.BOLD;
                    }
                }
                if (OkConvertUtils.isNotEmpty(font_italic_obj)){
                    if((Boolean) font_italic_obj){
                        font_italic = Font.ITALIC;
                    }
                }
            }
        }
        
        
        // The canvas is 20 pixels larger than the given width and height, and the text is 5 points
        // larger than the style size: 100x40 with size 10 gives a 120x60 image and 15-point text.
        int imgWidth = width + 20, imgHeight = height + 20;
        int fontSize = font_size + 5;
        // TYPE_INT_BGR has no alpha channel, so the background fill covers every pixel.
        BufferedImage bufferImg = new BufferedImage(imgWidth, imgHeight, imgProperty);
        Graphics2D g2 = bufferImg.createGraphics();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_DEFAULT);

        BasicStroke bs = new BasicStroke(1f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_MITER);
        g2.setStroke(bs);

        // 设置背景颜色
        String bg = JmReportUtil.toRgbColor(bgcolor);
        // The converted color must split into at least three comma-separated integers, or parseInt
        // throws. When the conversion is empty, the fill uses the graphics' current color.
        if (OkConvertUtils.isNotEmpty(bg)) {
            // rgb(255, 0, 0)
            String[] bgs = bg.split(",");
            Color itemColor = new Color(Integer.parseInt(bgs[0]), Integer.parseInt(bgs[1]), Integer.parseInt(bgs[2]));
            g2.setColor(itemColor);
        }
        // 先填充背景色
        g2.fillRect(0, 0, bufferImg.getWidth(), bufferImg.getHeight());
        g2.drawImage(bufferImg, 0, 0, bufferImg.getWidth(), bufferImg.getHeight(), null);

        byte[] subImgBuff = null;
        float strokeLength = 1.0f;
        // 底部对齐 BOTTOM
        if (!imgType.equals("lefttop")) {
            drawHorizontalLines(imgWidth, imgHeight, texts, g2,color);
            drawBottomLabels(imgWidth, imgHeight, texts, g2, font_name, fontSize, font_bold, font_italic,color);
        } else {
            // 左上对齐 LEFTTOP
            drawVerticalLines(imgWidth, imgHeight, texts, g2,color);
            drawLeftTopLabels(imgWidth, imgHeight, texts, g2, font_name, fontSize, font_bold, font_italic,color);
        }

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // The output is always PNG; imgType only chooses the layout.
        ImageIO.write(bufferImg, "png", byteArrayOutputStream);
        bufferImg.flush();
        // 创建byte数组
        subImgBuff = byteArrayOutputStream.toByteArray();
        // 释放资源
        g2.dispose();
        byteArrayOutputStream.close();
        return subImgBuff;
    }

    /**
     * 从左上角绘制斜线
     * @param imgWidth
     * @param imgHeight
     * @param texts
     * @param g2
     * @param color
     */
    public static void drawVerticalLines(Integer imgWidth, Integer imgHeight, String[] texts, Graphics2D g2,String color) {
        // Every line starts at the top-left corner. The step divides the height by the number of
        // lines, and lx divides the width by the number of segments.
        int x1tl = 0, y1tl = 0, x2tl = imgWidth, verticalLineCount = texts.length - 1;
        int lineCount = texts.length;
        // 按线段数等分高度
        int verticalLineDecrement_y = verticalLineCount > 0 ? imgHeight / verticalLineCount : imgHeight;
        //下一根线 x位置
        int lx = imgWidth / lineCount;
        int i = 0;

        String bg = JmReportUtil.toRgbColor(color);
        if (OkConvertUtils.isNotEmpty(bg)) {
            // rgb(255, 0, 0)
            String[] bgs = bg.split(",");
            Color c = new Color(Integer.parseInt(bgs[0]), Integer.parseInt(bgs[1]), Integer.parseInt(bgs[2]));
            g2.setColor(c);
        }
        // Worked example with 3 segments and a 120x120 image: the step is 60 and lx is 40. For
        // j=1, y2tl = 60 + 60/2 - 10 = 80, giving a line from (0,0) to (120,80). For j=2, y2tl = 120
        // and x2tl = 40*2 = 80, giving a line to (80,120). With 2 segments there is one line, from
        // (0,0) to about (imgWidth,imgHeight).
        for (int j = 1; j < texts.length; j++) {
            int y2tl = verticalLineDecrement_y * j;
            if (lineCount > 2) {
                y2tl += verticalLineDecrement_y / verticalLineCount - 10;
            }
            if(j>1){
                y2tl = imgHeight;
            }
            // i equals j - 1 here, so the last line always ends at x = 2 * lx: with four segments
            // on a 120-wide image it ends at x = 60.
            if(j == lineCount-1 ){
                x2tl = lx * (lineCount-i);
            }
            g2.drawLine(x1tl, y1tl, x2tl, y2tl);
            i++;
        }
    }
    
    /**
     * 从左下角绘制斜线
     * @param imgWidth
     * @param imgHeight
     * @param texts
     * @param g2
     * @param color
     */
    public static void drawHorizontalLines(Integer imgWidth, Integer imgHeight, String[] texts, Graphics2D g2,String color){
        // Every line starts at the bottom-left corner (0, imgHeight) and runs up and to the right.
        int x1bl = 0, y1bl = imgHeight, x2bl = imgWidth, verticalLineCount = texts.length - 1;
        int lineCount = texts.length;
        // 按线段数等分高度
        int verticalLineDecrement_y = verticalLineCount > 0 ? imgHeight / verticalLineCount : imgHeight;
        int y2tmp = 0;
        //下一根线 x位置
        int lx = imgWidth / lineCount;
        int i = 0;

        String bg = JmReportUtil.toRgbColor(color);
        if (OkConvertUtils.isNotEmpty(bg)) {
            // rgb(255, 0, 0)
            String[] bgs = bg.split(",");
            Color c = new Color(Integer.parseInt(bgs[0]), Integer.parseInt(bgs[1]), Integer.parseInt(bgs[2]));
            g2.setColor(c);
        }
        // Example with 3 segments on a 120x120 image: the step is 60 and lx is 40. At j=1, y2tmp =
        // 120 - 60 - 30 = 30, giving a line to (120,30). At j=2, y2tmp is 0 and x2bl = 40 * 2 =
        // 80, giving a line to (80,0). With 2 segments, y2tmp stays 0 and the single line ends
        // near (imgWidth,0).
        for (int j = 1; j < texts.length; j++) {
            if (lineCount > 2) {
                y2tmp = imgHeight - verticalLineDecrement_y - verticalLineDecrement_y / verticalLineCount;
            }
            if(j>1){
                y2tmp = 0;
            }
            // As in drawVerticalLines, i is j - 1 at this point, so the last line ends at x = 2 *
            // lx.
            if(j == lineCount-1 ){
                x2bl = lx * (lineCount-i);
            }
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.drawLine(x1bl, y1bl, x2bl, y2tmp);
            i++;
        }
    }
    
    /**
     * 绘制标签
     * @param imgWidth
     * @param imgHeight
     * @param texts
     * @param g2
     * @param fontName
     * @param fontSize
     * @param font_bold
     * @param font_italic
     * @param color
     */
    public static void drawLeftTopLabels(Integer imgWidth, Integer imgHeight, String[] texts, Graphics2D g2, String fontName, int fontSize, int font_bold, int font_italic,String color) {
        int lineCount = texts.length - 1;
        int labelCount = texts.length;
        //下一根线 x位置
        int lx = imgWidth / labelCount;
        String bg = JmReportUtil.toRgbColor(color);
        if (OkConvertUtils.isNotEmpty(bg)) {
            // rgb(255, 0, 0)
            String[] bgs = bg.split(",");
            Color c = new Color(Integer.parseInt(bgs[0]), Integer.parseInt(bgs[1]), Integer.parseInt(bgs[2]));
            g2.setColor(c);
        }
        // Only two or three labels are placed; any other count draws lines but no text.
        // Coordinates are text baselines.
        if(labelCount ==2){
            g2.setFont(findFont(fontName, font_bold + font_italic, fontSize));
            // texts[1] sits in the upper part at half the width, and texts[0] sits 4 pixels from
            // the left edge, low in the cell, below the diagonal from the top-left corner.
            g2.drawString(texts[1], lx, (int)(imgHeight * 0.3));
            g2.drawString(texts[0], 4, (int)(imgHeight * 0.8));
        }else if (labelCount == 3){
            g2.setFont(findFont(fontName, font_bold + font_italic, fontSize));
            // Example on a 120x120 image: imgWidth/1.5 is 80, so texts[2] is at (80,36), texts[1]
            // at (80,108) and texts[0] at (4,96).
            g2.drawString(texts[2], (int)(imgWidth/1.5), (int)(imgHeight * 0.3));
            g2.drawString(texts[1], (int)(imgWidth/1.5), (int)(imgHeight * 0.9));
            g2.drawString(texts[0], 4, (int)(imgHeight * 0.8));
        }
    }
    
    /**
     * Places labels for the bottom-left line layout, mirroring drawLeftTopLabels: texts[0] goes to
     * the upper left and the others to the right.
     */
    public static void drawBottomLabels(Integer imgWidth, Integer imgHeight, String[] texts, Graphics2D g2, String fontName, int fontSize, int font_bold, int font_italic,String color) {
        int lineCount = texts.length - 1;
        int labelCount = texts.length;
        String bg = JmReportUtil.toRgbColor(color);
        if (OkConvertUtils.isNotEmpty(bg)) {
            // rgb(255, 0, 0)
            String[] bgs = bg.split(",");
            Color c = new Color(Integer.parseInt(bgs[0]), Integer.parseInt(bgs[1]), Integer.parseInt(bgs[2]));
            g2.setColor(c);
        }
        //下一根线 x位置
        int lx = imgWidth / labelCount;
        // With two labels, texts[1] is at (imgWidth/2, 80% of the height) and texts[0] at (4, 40%
        // of the height).
        if(labelCount ==2){
            g2.setFont(findFont(fontName, font_bold + font_italic, fontSize));
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.drawString(texts[1], lx, (int)(imgHeight * 0.8));
            g2.drawString(texts[0], 4, (int)(imgHeight * 0.4));
        }else if (labelCount == 3){
            g2.setFont(findFont(fontName, font_bold + font_italic, fontSize));
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.drawString(texts[0], 4, (int)(imgHeight * 0.4));
            // From here the second and third labels are drawn in black whatever color was given.
            g2.setColor(Color.BLACK);
            // Example on a 120x120 image: texts[1] is at (80,28) and texts[2] at (80,96).
            g2.drawString(texts[1], (int)(imgWidth/1.5), (int)(imgHeight * 0.24));
            g2.drawString(texts[2], (int)(imgWidth/1.5), (int)(imgHeight * 0.8));
        }
    }

    /**
     * 添加文本边框
     * @param drawings  图形对象
     * @param anchor    锚点
     * @param imgType   图片类型
     * @param color     颜色
     */
    public static void addBorderShape(Drawing drawings, ClientAnchor anchor, String imgType, String color) {
        // Both casts need XSSF objects; any other Drawing or ClientAnchor type throws
        // ClassCastException. The shape spans the anchor's cell box.
        XSSFSimpleShape shape = ((XSSFDrawing)drawings).createSimpleShape((XSSFClientAnchor) anchor) ;
        //设置画笔类型（直线）
        shape.setShapeType(1);
        shape.setFillColor(0, 0, 0);
        // 实线
        shape.setLineStyle(0);
        // A non-empty color must convert to at least three comma-separated integers; an empty one
        // gives a black line.
        if(OkConvertUtils.isNotEmpty(color)){
            String[] bgs = JmReportUtil.toRgbColor(color).split(",");
            shape.setLineStyleColor(Integer.parseInt(bgs[0]),Integer.parseInt(bgs[1]),Integer.parseInt(bgs[2]));
        }else{
            shape.setLineStyleColor(0,0,0);
        }
        // A DrawingML line runs from the top-left to the bottom-right of its box. Flipping it for
        // any layout other than "lefttop" makes it run bottom-left to top-right, matching the
        // images. A null imgType throws.
        if (!imgType.equals("lefttop")) {
            // 非左上对齐时垂直翻转线条
            shape.getCTShape().getSpPr().getXfrm().setFlipV(true);
        }
        shape.setLineWidth(1.0);
    }
    
    
    /**
     * 日期转系统日期格式
     * @param date
     * @param formator
     * @return
     */
    public static String formatDate(Date date, String formator){
        // A new formatter is built on each call, so concurrent calls share nothing; an invalid
        // pattern throws IllegalArgumentException.
        SimpleDateFormat df = new SimpleDateFormat(formator);
        return df.format(date);
    }

    /**
     * 获取含有字符的个数
     * @param src
     * @param tag
     * @return
     */
    public static int countOccurrences(String src, String tag) {
        // Overlapping matches count: ("aaa","aa") gives 2. An empty tag matches at every index, so
        // the result is src.length().
        int count = 0;
        // indexOf(tag, i) finds the next match at or after i; counting only when it equals i
        // counts each start position once.
        for (int i = 0; i < src.length(); i++) {
            if (i == src.indexOf(tag, i)) {
                count++;
            }
        }
        return count;
    }

    /**
     * 匹配
     * @param name
     * @param font_type
     * @param font_size
     * @return
     */
    private static Font findFont(String name, Integer font_type, Integer font_size) {
        // The list of installed families is fetched again on every call, including each label
        // drawn.
        String[] fontNames = GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
        log.debug("获取本地字体库： " + Arrays.toString(fontNames));
        for (int i = 0; i < fontNames.length; i++) {
            // When the requested name is JmConst.FONT_FAMILY, one specific installed family also
            // counts as a match, but the Font is still built from the requested name.
            boolean defaultFont = JmConst.FONT_FAMILY.equals(name) && "微软雅黑".equals(fontNames[i]);
            if (name.equals(fontNames[i]) || defaultFont) {
                Font fontObj = new Font(name, font_type, font_size);
                log.debug("获取系统字体： " + fontObj.getFontName());
                return fontObj;
            }
        }

        //本地没找到 默认加载系统宋体
        Font fontObj = new Font("宋体", font_type, font_size);
        log.debug(fontObj.getFontName());
        if(!"宋体".equals(fontObj.getFontName())){
            // Removes the last two characters, ",0", from the literal to form the classpath
            // resource path.
            String fontPath = "jmreport/font/SIMSUN.TTC,0".substring(0, "jmreport/font/SIMSUN.TTC,0".length()-2);
            log.debug("fontPath： " + fontPath);
            String depXml = "<dependency>\n" +
                    "  <groupId>org.jeecgframework.jimureport</groupId>\n" +
                    "  <artifactId>jimureport-font</artifactId>\n" +
                    "  <version>1.1.0</version>\n" +
                    "</dependency>";
            try {
                //从classpath获取字体
                InputStream is = new ClassPathResource(fontPath).getInputStream();
                if(is != null){
                    Font font = null;
                    try {
                        font = Font.createFont(Font.TRUETYPE_FONT, is);
                    }catch (FontFormatException fe){
                        log.warn("字体导入失败，可能原因压缩文件损坏");
                    }
                    // If createFont failed, font is null, so this line throws NullPointerException
                    // and the outer catch returns a Font built from name.
                    log.debug("初始化字体名称:"+font.getFontName());
                    log.debug("初始化字体:"+font.getFamily());
                    // createFont gives a 1-point font, so it is resized here to the requested
                    // style and size.
                    return  font.deriveFont(font_type, font_size);
                }else{
                    log.warn("获取不到中文字体："+fontPath);
                    log.warn("请引入jimureport-font jar包：\n"+depXml);
                    // Each fallback builds a Font from the requested name, which Java maps to its
                    // default family when that name is not installed.
                    Font fontTarget = new Font(name, font_type, font_size);
                    log.warn("获取系统默认fontName:"+fontTarget.getFontName());
                    return  fontTarget;
                }
            }catch (IOException e){
                log.warn(e.getMessage(),e);
                log.warn("请引入jimureport-font jar包：\n"+depXml);
                Font fontTarget = new Font(name, font_type, font_size);
                log.warn("获取系统默认fontName:"+fontTarget.getFontName());
                return  fontTarget;
            }catch (NullPointerException n){
                log.warn(n.getMessage(),n);
                log.warn("请引入jimureport-font jar包：\n"+depXml);
                Font fontTarget = new Font(name, font_type, font_size);
                log.warn("获取系统默认fontName:"+fontTarget.getFontName());
                return  fontTarget;
            }
        }else{
            return fontObj;
        }
    }

    /**
     * 字典值精度处理
     * @param dictPriciseNum
     * @param value
     * @param priNum
     */
    public static String formatWithPrecision(Integer dictPriciseNum, String value, String priNum){
        // An explicit dictPriciseNum wins. Otherwise the number of characters after the first "."
        // in priNum is used, so priNum "0.00" with value "12" gives "12.00". With neither, value
        // is returned unchanged, and priNum must be non-null whenever dictPriciseNum is empty.
        if(OkConvertUtils.isNotEmpty(dictPriciseNum)){
            value = appendZeros(dictPriciseNum, value);
        }else{
            if(priNum.indexOf(".") != -1){
                Integer priPriCount = priNum.substring(priNum.indexOf(".")+1,priNum.length()).length();
                value = appendZeros(priPriCount, value);
            }
        }
        return value;
    }

    /**
     * 追加精度
     * @param dictPriciseNum
     * @param value
     * @return
     */
    private static String appendZeros(Integer dictPriciseNum, String value) {
        // A count of zero or less leaves value unchanged. The method only appends text, with no
        // parsing or rounding: "3" with 2 becomes "3.00".
        if(dictPriciseNum > 0){
            StringBuilder priciseBuff = new StringBuilder();
            priciseBuff.append(value);
            priciseBuff.append(".");
            for (int i = 0; i < dictPriciseNum; i++) {
                priciseBuff.append("0");
            }
            value = priciseBuff.toString();
        }
        return value;
    }
    
    /**
     * 图片旋转
     * @param text 旋转文字
     * @param font_size 字体大小
     * @param color 颜色
     * @param rotateAngle 旋转角度
     * @return
     */
    public static BufferedImage createRotatedTextImage(String text, int font_size, String color, int rotateAngle) {
        // Lines are split on "\n" and each is centered on a fixed 300x200 canvas; anything that
        // falls outside it is clipped.
        String[] texts = text.split("\n");
        int imgWidth = 300, imgHeight= 200;
        // 创建一个新的 BufferedImage
        BufferedImage image = new BufferedImage(imgWidth, imgHeight, BufferedImage.TYPE_INT_RGB);
        // The font always comes from the fallback family in plain style; only the size comes from
        // the caller.
        Font fontObj = findFont("宋体", Font.PLAIN, font_size);
        Graphics2D g2 = image.createGraphics();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        // The first image is used only to get a device configuration for a translucent compatible
        // image. Its graphics is disposed at once, and the translucent image, whose background
        // stays transparent, is the one returned.
        BufferedImage rotatedImage = g2.getDeviceConfiguration().createCompatibleImage(imgWidth, imgHeight, Transparency.TRANSLUCENT);

        g2.dispose();

        // 创建一个新的 Graphics2D，用于绘制旋转的文字
        Graphics2D g2d = rotatedImage.createGraphics();
        String fontColor = JmReportUtil.toRgbColor(color);
        if (OkConvertUtils.isNotEmpty(fontColor)) {
            String[] bgs = fontColor.split(",");
            Color c = new Color(Integer.parseInt(bgs[0]), Integer.parseInt(bgs[1]), Integer.parseInt(bgs[2]));
            g2d.setColor(c);
        }else{
            // 透明（浅灰色 128, 128, 128）
            g2d.setColor(new Color(128, 128, 128));
        }
        // SRC_OVER with alpha 0.5 draws the text half transparent over the transparent background.
        g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f));

        // 设置字体和颜色
        g2d.setFont(fontObj);
        // 获取文本尺寸
        FontMetrics fontMetrics = g2d.getFontMetrics(fontObj);

        // Rotation pivots on the canvas center (150,100), which is also the first baseline; each
        // following line is one font size lower before rotation. Example: an 80-pixel-wide line
        // starts at x = 150 - 40 = 110.
        int x = (imgWidth / 2);
        int y = imgHeight / 2;
        // 旋转
        g2d.rotate(Math.toRadians(rotateAngle), x, y);

        for (String line:texts) {
            // 绘制文字
            g2d.drawString(line, x- fontMetrics.stringWidth(line)/2, y);
            y+=fontObj.getSize();
        }

        g2d.dispose();
        return rotatedImage;
    }
    
    /**
     * 根据match返回日期格式字符串
     * @param match
     * @return
     */
    public static String getDatePattern(String match){
        // Uses the same key table as getDateFormat; a null or empty key, and any unknown key, give
        // null.
        if(OkConvertUtils.isEmpty(match)){
            return null;
        }
        String dataFormat = "";
        String nowDateFormat1 = "yyyy/MM/dd";
        String nowDateFormat2 = "yyyy年MM月dd日";
        String nowDateFormat3 = "HH:mm:ss";
        String nowDateFormat4 = "yyyy/MM/dd HH:mm:ss";
        String nowDateFormat5 = "yyyy年";
        String nowDateFormat6 = "MM月";
        String nowDateFormat7 = "yyyy年MM月";
        switch (match) {
            case "date":
                dataFormat = nowDateFormat1;
                break;
            case "date2":
                dataFormat = nowDateFormat2;
                break;
            case "time":
                dataFormat = nowDateFormat3;
                break;
            case "datetime":
                dataFormat = nowDateFormat4;
                break;
            case "year":
                dataFormat = nowDateFormat5;
                break;
            case "month":
                dataFormat = nowDateFormat6;
                break;
            case "yearMonth":
                dataFormat = nowDateFormat7;
                break;
            default:
                dataFormat = null;
        }
        return dataFormat;
    }
}
