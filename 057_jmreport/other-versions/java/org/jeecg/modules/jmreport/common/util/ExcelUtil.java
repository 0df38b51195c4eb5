/*
 * Helpers for report import and export that work on Excel cell text, cell values and drawings. One
 * group scans a cell's text against caller-supplied arrays of field names, unit markers and words,
 * and isExistence combines ifHaveEnglish and ifHaveSysbom to strip the field name and units and
 * collect the remaining capital letters. getCellValueByCell and the two format pickers turn cell
 * contents into strings and SimpleDateFormat instances. getImage renders a diagonal-header cell as
 * a JPEG by drawing the slash lines first and the labels on top, and paintLine adds a similar line
 * shape to an XSSF drawing. All methods are static and the class keeps no state.
 */
package org.jeecg.modules.jmreport.common.util;

import cn.hutool.core.util.ObjectUtil;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.ShapeTypes;
import org.apache.poi.xssf.usermodel.XSSFClientAnchor;
import org.apache.poi.xssf.usermodel.XSSFDrawing;
import org.apache.poi.xssf.usermodel.XSSFSimpleShape;
import org.jeecg.modules.jmreport.common.constant.CommonConstant;

public class ExcelUtil {

    /**
     * Returns true as soon as obj contains any entry of str as a substring; an empty obj or an
     * empty array gives false.
     */
    public static boolean isHave(String[] str, String obj) {
        for (int i = 0; i < str.length; i++) {
            if (oConvertUtils.isNotEmpty(obj) && obj.contains(str[i])) {
                return true;
            }
        }
        return false;
    }
    /**
     * Reads the entry at index key, finds a field name from text and every unit from unit inside
     * it, and returns a map with keys newFirstWord, english and sysbom. Returns null when no unit
     * matches, when the field name is absent, or when any step throws, including a key outside the
     * list.
     */
    public static  Map<String, Object> isExistence(List<String> list, String[] text, String[] unit,Integer key){
        Map<String, Object> map = new HashMap();
        try {
            String data = list.get(key);
            String english = ifHaveEnglish(text, data);// 英文字段名
            String sysbom = ifHaveSysbom(unit, data); // 单位标识符
            if(oConvertUtils.isEmpty(sysbom))return null;
            // When no field name matched, english is ""; contains("") is always true, so this
            // check passes and the replace of "" below leaves data unchanged.
            if (!data.contains(english)) return null;
            // 去除英文字段 以及单位
            data = data.replace(english, "");
            // sysbom joins the matched units with "__", so splitting restores them and each one is
            // removed from data.
            String[] units = sysbom.split("__");
            for (String s1 : units) {
                data = data.replace(s1, "");
            }
            //查出大写字母(汉字别名)
            String newFirstWord = data.replaceAll("[^A-Z]", "");
            String newFW = "";
            for (int i = 0; i < newFirstWord.length(); i++) {
                newFW += newFirstWord.charAt(i) + ",";
            }
            // With no capital letters newFW is "", lastIndexOf returns -1 and substring throws;
            // the catch then turns the result into null.
            newFW = newFW.substring(0,  newFW.lastIndexOf(","));
            map.put("newFirstWord", newFW);
            map.put("english", english);
            map.put("sysbom", sysbom);
        }catch (Exception e){
            return null;
        }
        return map;
    }

    // 判断有无单位
    public static String ifHaveSysbom(String[] str, String obj) {
        String s ="";
        for (int i = 0; i < str.length; i++) {
            if (obj.contains(str[i])) {
                s +=  str[i]+"__";
            }
        }
        if(oConvertUtils.isNotEmpty(s)){
            s = s.substring(0, s.lastIndexOf("__"));
        }
        return s;
    }

    // 判断是否带有英文字段名
    public static String ifHaveEnglish(String[] str, String obj) {
        for (int i = 0; i < str.length; i++) {
            if (obj.contains(str[i].split("=")[1])) {
                return str[i].split("=")[1];
            }
        }
        return "";
    }
    /**
     * A null cell or one whose toString is blank gives "" before the type is read.
     */
    public static String getCellValueByCell(Cell cell){
        //判断是否为null或空串
        if(cell == null || cell.toString().trim().equals("")){
            return "";
        }
        String cellValue = "";
        CellType cellType = cell.getCellTypeEnum();
        switch (cellType) {
            case STRING:
                    cellValue = cell.getStringCellValue();
                break;
            case BOOLEAN:
                cellValue = String.valueOf(cell.getBooleanCellValue());
                break;
            case NUMERIC:
                    // String.valueOf on a double, so 12 becomes "12.0"; date-formatted cells are
                    // NUMERIC too and come out as the raw serial number.
                    cellValue = String.valueOf(cell.getNumericCellValue());
                break;
            case FORMULA:
                // Gives the formula text such as "SUM(A1:A2)", not its computed value.
                cellValue = String.valueOf(cell.getCellFormula());
                break;
            // BLANK, ERROR and any other type map to "".
            default:
                cellValue = "";
        }
        return cellValue;
    }
    // 判断有无文字（除字段名和单位外）
    public static String isHaveText(String[] str, String obj) {
        for(int i=0;i<str.length;i++) {
            if (oConvertUtils.isNotEmpty(obj) && obj.contains(str[i])) {
                return str[i];
            }
        }
        return "";
    }
    /**
     * Maps the keys date, date2, time and datetime to fixed patterns and builds new instances on
     * each call; any other key returns null, and a null key throws NullPointerException from the
     * string switch.
     */
    public  static SimpleDateFormat getFormat(String type){
        SimpleDateFormat fm = null;
        SimpleDateFormat fm1 = new SimpleDateFormat("yyyy/MM/dd");
        SimpleDateFormat fm2 = new SimpleDateFormat("yyyy年MM月dd日");
        SimpleDateFormat fm3 = new SimpleDateFormat("HH:mm:ss");
        SimpleDateFormat fm4 = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        switch (type){
            case "date" :  fm = fm1;
                break;
            case "date2" :  fm = fm2;
                break;
            case "time" :  fm = fm3;
                break;
            case "datetime" :  fm = fm4;
                break;
        }
        return   fm;
    }
    // 获取时间格式
    public static SimpleDateFormat getDataFormat(String text){
        SimpleDateFormat format = null;
        if(text.contains("-")&& text.contains(":")){
            format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        }else if(text.contains("-")){
            format = new SimpleDateFormat("yyyy-MM-dd");
        }else if(isHave(CommonConstant.ABBREVIATION,text) && (text.contains("PM")|| text.contains("AM"))){
            format = new SimpleDateFormat("MMM d, yyyy K:m:s a", Locale.ENGLISH);
        }else if(text.contains(":") && text.contains("PM")|| text.contains("AM")){
            format =  new SimpleDateFormat("K:m:s a", Locale.ENGLISH);
        } else if(text.contains(":")){
            format = new SimpleDateFormat("HH:mm:ss");
        }else if(isHave(CommonConstant.ABBREVIATION,text)){
            format =  new SimpleDateFormat("MMM d, yyyy", Locale.ENGLISH);
        }
        return format;
    }
    /**
     * 获取图片流
     */
    public static byte[]getImage(String text, String start, Integer boxWidth,Integer boxHeight) throws FileNotFoundException, IOException{
        String[] split = text.split("\\|");
        // split.length-1 counts the separators, so "A|B|C" gives 2 and more than four returns
        // null. Text without '|' gives num 0 in the line helpers, and h/num throws
        // ArithmeticException. Four or five parts get lines but no labels.
        if(split.length-1 > 4) return null;
        // 生成图片缓冲类型
        int imageType = 4;
        BufferedImage bufferedImage = new BufferedImage(boxWidth, boxHeight, imageType);
        Graphics2D g2d = (Graphics2D) bufferedImage.getGraphics();
        g2d.setColor(Color.WHITE);
        g2d.fillRect(0, 0, boxWidth, boxHeight);
        g2d.setColor(Color.BLACK);
        g2d.setStroke(new BasicStroke(1f));
        if(start.equals("lefttop")){
            // 格式: A|水|mm
            formTopToBottom(boxWidth,boxHeight,split,g2d);
            paintingTopFont(boxWidth,boxHeight,split,g2d);
        }else{
            // 格式: A|mm|水
            formBottomToTop(boxWidth,boxHeight,split,g2d);
            paintingBottomFont(boxWidth,boxHeight,split,g2d);
        }
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        ImageIO.write(bufferedImage, "jpeg" , stream );
        return stream.toByteArray();
    }
    /**
     * 从左上角画斜线
     *
     * @param w
     * @param h
     * @param split
     * @param g2d
     */
    public static void formTopToBottom(Integer w,Integer h, String[] split,Graphics2D g2d){
        int startX = 0, startY = 0, endX =  w, endY =  h;
        int num = split.length -1;
        int number = split.length;
        int proportionY =  h/num;
        int proportionX =  w/number;
        int offset = 0;
        int count = 0;
        for (int i = 1; i < split.length ; i++) {
            int x1 = startX;
            int y1 = startY;
            int y2 = proportionY*i;
            if(number > 2){
                y2 = y2 + (proportionY / num) - 10;
            }
            // Only the first line is shortened; every later line ends on the bottom edge.
            if(i > 1) {
                y2 = h;
            }
            // count is i-1 here, so on the last line endX becomes proportionX*2; with two parts
            // that single line runs to (2*(w/2), h), the opposite corner.
            if(i == number-1){
                endX = proportionX*(number-count);
            }
            g2d.drawLine(x1,y1,endX,y2);
            count ++ ;
        }
    }
    /**
     * 从左下角画斜线
     *
     * @param w
     * @param h
     * @param split
     * @param g2d
     */
    public static void formBottomToTop(Integer w,Integer h, String[] split,Graphics2D g2d){
        int startX = 0, startY = h, endX = w, endY = h;
        int num = split.length -1;
        int number = split.length;
        int proportionY = h/num;
        int proportionX = w/number;
        int offset = 0;
        int count = 0;
        int y2 = 0;
        for (int i = 1; i < split.length ; i++) {
            int x1 = startX;
            int y1 = startY;
            // With two parts this branch is skipped, y2 stays 0, and the single line goes to the
            // top edge at endX.
            if(number > 2){
                y2 = h - proportionY - proportionY / num;
            }
            if(i > 1) {
               y2 = 0;
            }
            if(i == number-1){
                endX = proportionX*(number-count);
            }
            g2d.drawLine(x1,y1,endX,y2);
            count ++ ;
        }
    }
    /**
     * 处理左上的
     *
     * @param w
     * @param h
     * @param split
     * @param g2d
     */
    public static void  paintingTopFont(Integer w,Integer h, String[] split,Graphics2D g2d){
        int num = split.length -1;
        int number = split.length;
        int proportionX = w/number;
        if(number == 2 ){
            g2d.setColor( Color.BLACK );
            g2d.setFont( new Font("Microsoft YaHei", Font.PLAIN, 12) );
            g2d.drawString(  split[1]   , proportionX , (int)(h * 0.3)   );
            g2d.drawString(  split[0] ,  4 , (int)(h * 0.8) );
        }else if(number == 3 ){
            g2d.setColor( Color.BLACK );
            g2d.setFont( new Font("Microsoft YaHei", Font.PLAIN, 12) );
            g2d.drawString( split[2]  , (int)(w / 1.5) ,(int)(h * 0.3 )  );
            g2d.setColor( Color.BLACK );
            g2d.drawString( split[1]  , (int)(w / 1.5) ,(int)(h * 0.9 ) );
            g2d.drawString( split[0]  ,  4, (int)(h * 0.8 ) );
        }
    }

    /**
     * 处理左下的
     *
     * @param w
     * @param h
     * @param split
     * @param g2d
     */
    public static void  paintingBottomFont(Integer w,Integer h, String[] split,Graphics2D g2d){
        int num = split.length -1;
        int number = split.length;
        int proportionX = w/number;
        if(number == 2 ){
            g2d.setColor( Color.BLACK );
            g2d.setFont( new Font("Microsoft YaHei", Font.PLAIN, 12) );
            g2d.drawString(  split[1]   , proportionX , (int)(h * 0.8)   );
            g2d.setColor( Color.BLACK );
            g2d.drawString(  split[0] ,  4 , (int)(h * 0.4) );
        }else if(number == 3 ){
            g2d.setColor( Color.BLACK );
            g2d.setFont( new Font("Microsoft YaHei", Font.PLAIN, 12) );
            g2d.drawString( split[2]  , 4 , (int)(h * 0.4 )  );
            g2d.setColor( Color.BLACK );
            g2d.drawString( split[1]  , (int)(w / 1.5) ,(int)(h * 0.24 ) );
            g2d.drawString( split[0]  ,  (int)(w / 1.5), (int)(h * 0.8 ) );
        }
    }

    /**
     * 画线
     *
     * @param sheet
     * @param anchor
     */
    public static void paintLine(Drawing sheet, ClientAnchor anchor, String type, String color) {
        XSSFSimpleShape shape = ((XSSFDrawing) sheet).createSimpleShape((XSSFClientAnchor) anchor);
        shape.setShapeType(ShapeTypes.LINE);
        shape.setFillColor(0, 0, 0);
        shape.setLineStyle(0);
        if (ObjectUtil.isNotEmpty(color)) {
            shape.setLineStyleColor(Integer.parseInt(color.substring(1, 3), 16), Integer.parseInt(color.substring(3, 5), 16), Integer.parseInt(color.substring(5, 7), 16));
        } else {
            shape.setLineStyleColor(0, 0, 0);
        }
        // The line shape runs from the anchor's top-left to bottom-right; a vertical flip makes it
        // run bottom-left to top-right. type must not be null.
        if(!type.equals("lefttop")) {
            // 左下 - >  右上
            shape.getCTShape().getSpPr().getXfrm().setFlipV(true);
        }
        // 给线条设置 线条宽度
        shape.setLineWidth(1);
    }
}
