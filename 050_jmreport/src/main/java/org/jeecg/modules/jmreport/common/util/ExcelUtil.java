/*
 * Helpers for spreadsheet handling: they match cell text against keyword arrays, read POI cells as
 * strings, pick date formats, and draw diagonal header cells either as PNG images through Java2D
 * or as line shapes in an XSSF drawing. getImage is the main rendering entry. It reads colours and
 * font from a style JSON, fills the background, then calls one line routine and its matching text
 * routine. Both routines split the canvas by the number of '|'-separated segments. Text drawing
 * goes through resolveFont, which falls back from system fonts to a font loaded from the
 * classpath. The class keeps no state besides the logger.
 */
package org.jeecg.modules.jmreport.common.util;

import com.alibaba.fastjson.JSONObject;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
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
import org.jeecg.modules.jmreport.common.constant.JmConst;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.ClassPathResource;

public class ExcelUtil {
    /**
     * Used only by resolveFont, which logs the font list and its choice on every call.
     */
    private static final Logger log = LoggerFactory.getLogger(ExcelUtil.class);

    /**
     * @description 是否存在
     */
    public static boolean isHave(String[] arr,String field){
        // Plain substring test: true as soon as any element occurs inside field; a null or empty
        // field always gives false.
        for(int i=0;i<arr.length;i++){
            if(oConvertUtils.isNotEmpty(field)&&field.contains(arr[i])){
                return true;
            }
        }
        return false;
    }


    /**
     * @description 判断该单元格是否包含英文字符串
     */
    public static  Map<String, Object> isExistence(List<String> list,String[] arr,String[] barr,Integer i){
        // Trace with arr {"k=SUM"}, barr {"(",")"}, value "SUM(A)": english "SUM", sysbom "(__)",
        // stripping leaves "A", so newFirstWord is "A".
        Map<String, Object> map = new HashMap<>(16);
        try{
            String value = list.get(i);
            String english =  ExcelUtil.ifHaveEnglish(arr,value);
            String sysbom =  ExcelUtil.ifHaveSysbom(barr,value);
            // No marker from barr in the cell means there is nothing to parse, so null is
            // returned.
            if(oConvertUtils.isEmpty(sysbom)){
                return null;
            }
            // When ifHaveEnglish found nothing, english is "", contains("") is true and
            // replace("","") leaves the value unchanged.
            if(value.contains(english)){
                value = value.replace(english,"");
                // sysbom is the "__"-joined list built by ifHaveSysbom, so splitting recovers each
                // matched marker.
                String []sy = sysbom.split("__");
                for(String sysbom1:sy){
                    value = value.replace(sysbom1,"");
                }
                // Keeps only uppercase ASCII letters, which are taken as column letters, e.g.
                // "(A+B)" becomes "AB".
                value =value.replaceAll("[^A-Z]","");
                String newFirstWord ="";
                for(int j=0;j<value.length();j++){
                    newFirstWord+=value.charAt(j)+",";
                }
                // Drops the trailing comma, so "AB" gives "A,B". If no letters remain the string
                // is empty, lastIndexOf gives -1, substring throws, and the catch below turns that
                // into null.
                newFirstWord=newFirstWord.substring(0,newFirstWord.lastIndexOf(","));
                map.put("newFirstWord",newFirstWord);
                map.put("english", english);
                map.put("sysbom", sysbom);
                return  map;
            }
        }catch(Exception e){
            // 解析失败时返回null
        }
        return null;
    }

    /**
     * @description 判断该单元格是否包含标识符数组
     */
    public static String ifHaveSysbom(String[] arr,String field){
        // Each element of arr found in field is appended with a "__" separator. For example, arr
        // {"(",")","+"} and field "(A)" give "(__)".
        String sysbom ="";
        for(int i=0;i<arr.length;i++){
            if(field.contains(arr[i])){
                sysbom=sysbom+arr[i]+"__";
            }
        }
        // Trailing "__" is cut only when something matched; otherwise "" is returned.
        if(oConvertUtils.isNotEmpty(sysbom)){
            sysbom=sysbom.substring(0,sysbom.lastIndexOf("__"));
        }
        return sysbom;
    }


    /**
     * @description 判断该单元格是否包含英文字符串
     */
    public static String ifHaveEnglish(String[] arr,String field){
        for(int i=0;i<arr.length;i++){
            // Each entry must hold a "key=value" pair; only the part after the first '=' is
            // searched for, and the first hit wins. An entry without '=' throws
            // ArrayIndexOutOfBoundsException.
            if(field.contains(arr[i].split("=")[1])){
                return  arr[i].split("=")[1];
            }
        }
        return "";
    }


    /**
     * @description 获取符合的单元格字符
     */
    public static String getCellValueByCell(Cell cell) {
        // Null cells and cells whose text is blank after trimming both give "".
        if (cell != null && !cell.toString().trim().equals("")) {
            String strCell = "";
            CellType cellTypeEnum = cell.getCellType();
            switch (cellTypeEnum) {
                case STRING:
                    strCell = cell.getStringCellValue();
                    break;
                case BOOLEAN:
                    strCell = String.valueOf(cell.getBooleanCellValue());
                    break;
                case NUMERIC:
                    // Numbers come back as Java doubles, so an integer cell 5 reads as "5.0".
                    strCell = String.valueOf(cell.getNumericCellValue());
                    break;
                case FORMULA:
                    // Returns the formula text, not its computed result.
                    strCell = String.valueOf(cell.getCellFormula());
                    break;
                default:
                    strCell = "";
                    break;
            }
            return strCell;
        } else {
            return "";
        }
    }


    /**
     * @description 是否存在该字符
     */
    public static String isHaveText(String[] arr,String field){
        // Like isHave, but returns the first element found inside field instead of a boolean.
        for(int i=0;i<arr.length;i++){
            if(oConvertUtils.isNotEmpty(field)&&field.contains(arr[i])){
                return  arr[i];
            }
        }
        return "";
    }

    /**
     * @description: 获取时间格式化
     */
    public static SimpleDateFormat getFormat(String s){
        // New formatters are built on every call, so callers never share one SimpleDateFormat
        // instance. A key other than the four cases returns null.
        SimpleDateFormat sdf = null;
        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd");
        SimpleDateFormat format2 = new SimpleDateFormat("yyyy年MM月dd日");
        SimpleDateFormat format3 = new SimpleDateFormat("HH:mm:ss");
        SimpleDateFormat format4 = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        switch (s) {
            case "date":
                sdf = format;
                break;
            case "date2":
                sdf = format2;
                break;
            case "time":
                sdf = format3;
                break;
            case "datetime":
                sdf = format4;
                break;
            default:break;
        }
        return  sdf;
    }

    /**
     * @description: 根据时间格式返回格式化对象
     */
    public static SimpleDateFormat getDataFormat(String sddc){
        SimpleDateFormat sdf = null;
        // Branch order matters: a value with both '-' and ':' must take the full date-time pattern
        // before the date-only test. A null argument throws, and a value that matches no branch
        // returns null.
        if(sddc.contains("-")&&sddc.contains(":")){
            sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        }else if(sddc.contains("-")){
            sdf = new SimpleDateFormat("yyyy-MM-dd");
        }else if(isHave(CommonConstant.ABBREVIATION,sddc) && (sddc.contains("PM") || sddc.contains("AM"))){
            //美式格式
            sdf = new SimpleDateFormat("MMM d, yyyy K:m:s a", Locale.ENGLISH);
        }else if((sddc.contains(":")&&sddc.contains("PM")) || sddc.contains("AM")){
            //美式格式
            sdf = new SimpleDateFormat("K:m:s a", Locale.ENGLISH);
        }else if(sddc.contains(":")){
            sdf = new SimpleDateFormat("HH:mm:ss");
        }else if(isHave(CommonConstant.ABBREVIATION,sddc)){
            //美式格式
            sdf = new SimpleDateFormat("MMM d, yyyy", Locale.ENGLISH);
        }
        return sdf;
    }

    /**
     * @description: 获取图片
     */
    public static byte[] getImage(String content,String lineType,Integer width, Integer height,JSONObject style) throws FileNotFoundException, IOException {
        // Non-PNG-relevant details aside, the image is an RGB raster without alpha that is later
        // encoded as PNG.
        int type = BufferedImage.TYPE_INT_BGR;
        // Segments split on '|' are the header labels. More than five segments returns null. Fewer
        // than two makes the later height/(length-1) divide by zero.
        String[] urlList = content.split("\\|");
        if((urlList.length-1)>4){
            return null;
        }
        String backgroundColor = "#FFFFFF";//背景颜色
        String color = "#000000";//线的颜色
        int size = 10;//字体大小
        String name = JmConst.FONT_FAMILY;//字体样式
        int bold = Font.PLAIN;
        int italic = Font.PLAIN;
        // Colours must be "#RRGGBB" strings, since each channel is read from fixed substrings,
        // e.g. "#FF8000" gives 255,128,0.
        if(null!=style&&style.size()>0){
            Object bgcObj = style.get("bgcolor");
            Object colorObj = style.get("color");
            Object fontObj = style.get("font");
            if(oConvertUtils.isNotEmpty(bgcObj)){
                backgroundColor = bgcObj.toString();
            }
            if(oConvertUtils.isNotEmpty(colorObj)){
                color = colorObj.toString();
            }
            if(oConvertUtils.isNotEmpty(fontObj)){
                JSONObject fontJSON = (JSONObject) fontObj;
                Object sizeObj = fontJSON.get("size");
                Object nameObj = fontJSON.get("name");
                Object boldObj = fontJSON.get("bold");
                Object italicObj = fontJSON.get("italic");
                if(oConvertUtils.isNotEmpty(sizeObj)){
                    // The size must be an integer string or number, or parseInt throws
                    // NumberFormatException.
                    size = Integer.parseInt(sizeObj.toString());
                }
                if(oConvertUtils.isNotEmpty(nameObj)){
                    name = nameObj.toString();
                }
                // bold and italic are summed later as a Font style: BOLD plus ITALIC gives the
                // combined style, and PLAIN (0) adds nothing.
                if(oConvertUtils.isNotEmpty(boldObj) && (Boolean) boldObj == true){
                    bold = Font.BOLD;
                }
                if(oConvertUtils.isNotEmpty(italicObj) && (Boolean) italicObj == true){
                    italic = Font.ITALIC;
                }
            }
        }
        // Adds a 10-pixel margin on every side, so a 100x40 cell becomes a 120x60 image.
        width = width+10*2;
        height = height+10*2;
        // Text is drawn 5 points larger than the style size.
        size = size+5;
        BufferedImage image = new BufferedImage(width, height, type);
        Graphics2D pen = image.createGraphics();
        //开启抗锯齿
        pen.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);
        pen.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL,
                RenderingHints.VALUE_STROKE_DEFAULT);
        pen.setStroke(new BasicStroke(1.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_MITER));
        pen.setColor(new Color(Integer.parseInt(backgroundColor.substring(1, 3), 16),
                Integer.parseInt(backgroundColor.substring(3, 5), 16),
                Integer.parseInt(backgroundColor.substring(5, 7), 16)));// 填充整个图片
        // The background fills the whole padded image before any line is drawn.
        pen.fillRect(0, 0, image.getWidth(), image.getHeight());
        pen.drawImage(image, 0, 0, image.getWidth(), image.getHeight(), null);
        float f = 1.0f;
        //自上而下画斜线
        if(lineType.equals("lefttop")){
            // "lefttop" draws lines from the top-left corner. Any other lineType draws from the
            // bottom-left, and the line colour is set here first. That colour also stays on the
            // pen for paintingBottomFont.
            formTopToBottom(width, height, urlList, pen, color);
            //上面开始输入文字
            paintingTopFont(width, height, urlList, pen,name,size,italic,bold,color);
        }else {
            //自下而上画斜线
            pen.setColor(new Color(Integer.parseInt(color.substring(1, 3), 16),
                    Integer.parseInt(color.substring(3, 5), 16),
                    Integer.parseInt(color.substring(5, 7), 16)));
            formBottomToTop(width, height, urlList, pen);
            //下面开始输入文字
            paintingBottomFont(width, height, urlList, pen,name,size,italic,bold);
        }
        // The pen is disposed only after encoding, and the stream is closed after its bytes are
        // copied.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        image.flush();
        byte[] bytes = out.toByteArray();
        pen.dispose();
        out.close();
        return bytes;
    }

    /**
     * @description  上下部斜线
     */
    public static void formTopToBottom(Integer width, Integer height, String[] urlList, Graphics2D pen, String color) {
        //开始画线
        int x1 = 0, y1 = 0;
        // The first line ends at the far corner (width, height) unless the loop moves it.
        int x2 = width, y2 = height;
        int urls = urlList.length-1;
        int urlSize =urlList.length;
        // Row step: with height 60 and three segments, urls is 2, so h is 30. With width 120, w is
        // 40.
        int h = height/urls;
        int w = width/urlSize;
        int j=0;
        //画线颜色
        pen.setColor(new Color(Integer.parseInt(color.substring(1, 3), 16),
                Integer.parseInt(color.substring(3, 5), 16),
                Integer.parseInt(color.substring(5, 7), 16)));
        // One line per segment boundary. For a 120x60 image with three segments, k=1 draws
        // (0,0)-(120,35) and k=2 draws (0,0)-(80,60).
        for(int k =1;k<urlList.length;k++){
            y2 = h*k;
            //当只有三行的时候将y轴多余部分转换到5格的位置上来
            if(urlSize>2){
                // Worked value: 30 + 30/2 - 10 = 35.
                y2=y2+h/urls-10;
            }
            // Every line after the first ends on the bottom edge.
            if(k>1){
                y2=height;
            }
            // On the last line x is pulled in to w*(urlSize-j), giving 40*(3-1)=80. With two
            // segments this is w*2, so the single line runs corner to corner.
            if((urlSize-1)==k){
                //x轴正常
                x2=w*(urlSize-j);
            }
            pen.drawLine(x1, y1, x2, y2);
            j++;
        }
    }

    /**
     * @description 下上斜线
     */
    public static void formBottomToTop(Integer width, Integer height, String[] urlList, Graphics2D pen) {
        //开始画线
        int x1 = 0, y1 = height;
        int x2 = width, y2 = 0;
        int urls = urlList.length-1;
        int urlSize =urlList.length;
        int h = height/urls;
        int w = width/urlSize;
        int j=0;
        for(int k =1;k<urlList.length;k++){
            //当只有三行的时候将y轴多余部分转换到5格的位置上来
            if(urlSize>2){
                // For 60 px height and three segments: 60 - 30 - 15 = 15, so the first line is
                // (0,60)-(120,15).
                y2=height-h-h/urls;
            }
            if(k>1) {
                // Later lines end on the top edge, e.g. (0,60)-(80,0) for the second of three
                // segments.
                y2 = 0;
            }
            if((urlSize-1)==k){
                //x轴正常
                x2=w*(urlSize-j);
            }
            pen.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            pen.drawLine(x1, y1, x2, y2);
            j++;
        }
    }

    /**
     * @description 上部有表头的情况
     */
    public static void paintingTopFont(Integer width, Integer height, String[] urlList, Graphics2D pen,String name,int size, int italic, int bold,String color) {
        // Only two- or three-segment headers get text; four or five segments draw lines without
        // labels.
        int urls = urlList.length-1;
        int urlSize =urlList.length;
        int w = width/urlSize;
        //画线颜色
        pen.setColor(new Color(Integer.parseInt(color.substring(1, 3), 16),
                Integer.parseInt(color.substring(3, 5), 16),
                Integer.parseInt(color.substring(5, 7), 16)));
        // Two segments: the last label sits right of centre at 30% height, and the first sits at
        // the left edge at 80% height, on either side of the diagonal.
        if(urlSize==2){
            pen.setFont(resolveFont(name, italic+bold, size));
            double len = height*0.3;
            pen.drawString(urlList[1], w, (int) len);
            double len2 = height*0.8;
            pen.drawString(urlList[0], 4, (int) len2);
        }else if(urlSize==3){
            pen.setFont(resolveFont(name, italic+bold, size));
            double len = height*0.3;
            // width is unboxed, so this is floating-point division: 120/1.5 gives x = 80 for both
            // right-hand labels.
            double len3 = width/1.5;
            pen.drawString(urlList[2], (int) len3, (int) len);
            double len4 = height*0.90;
            pen.drawString(urlList[1], (int)len3, (int) len4);
            double len2 = height*0.8;
            pen.drawString(urlList[0], 4, (int) len2);

        }
    }

    /**
     * @description 下部
     */
    public static void paintingBottomFont(Integer width, Integer height, String[] urlList, Graphics2D pen,String name,int size, int italic, int bold) {
        int urls = urlList.length-1;
        int urlSize =urlList.length;
        int w = width/urlSize;
        // Text uses whatever colour the pen already holds, the line colour getImage set before
        // formBottomToTop.
        if(urlSize==2){
            pen.setFont(resolveFont(name, italic+bold, size));
            double len = height*0.8;
            pen.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                    RenderingHints.VALUE_ANTIALIAS_ON);
            pen.drawString(urlList[1], w, (int) len);
            double len2 = height*0.4;
            pen.drawString(urlList[0], 4, (int) len2);
        }else if(urlSize==3){
            pen.setFont(resolveFont(name, italic+bold, size));
            double len2 = height*0.4;
            pen.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                    RenderingHints.VALUE_ANTIALIAS_ON);
            pen.drawString(urlList[0], 4, (int) len2);
            // From here on the two remaining labels are drawn in black, whatever the style colour
            // was.
            pen.setColor(Color.BLACK);
            double len3 = height*0.24;
            double len4 = width/1.5;
            pen.drawString(urlList[1],(int) len4, (int) len3);
            double len5 = height*0.8;
            pen.drawString(urlList[2], (int)len4, (int) len5);
        }
    }

    /**
     * @description 画线
     */
    public static void paintLine(Drawing drawing, ClientAnchor anchor, String address, String color) {
        // Both casts require XSSF (.xlsx) objects; any other Drawing or ClientAnchor
        // implementation throws ClassCastException.
        XSSFDrawing patr = (XSSFDrawing) drawing;
        XSSFSimpleShape shape = patr.createSimpleShape((XSSFClientAnchor) anchor);
        shape.setShapeType(ShapeTypes.LINE);
        // 定义颜色
        shape.setFillColor(0, 0, 0);
        // 定义line的样式（实线）
        shape.setLineStyle(0);
        //  定义line的颜色
        if(oConvertUtils.isNotEmpty(color)){
            // A non-empty color must be "#RRGGBB"; an empty one gives a black line.
            shape.setLineStyleColor(Integer.parseInt(color.substring(1, 3), 16),
                    Integer.parseInt(color.substring(3, 5), 16),
                    Integer.parseInt(color.substring(5, 7), 16));
        }else{
            shape.setLineStyleColor(0, 0, 0);
        }
        //左上到右下方向，true其实是给线条加了一个翻转效果，从左下到右上，反过来就是右上到左下
        if (!address.equals("lefttop")) {
            // Flipping vertically turns the anchor's default top-left to bottom-right diagonal
            // into bottom-left to top-right.
            shape.getCTShape().getSpPr().getXfrm().setFlipV(true);
        }
        //设置线条的宽度
        shape.setLineWidth(1);

    }

    public static String dateformat(Date date,String format){
        // A new formatter is built per call, so no instance is shared between callers.
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        return sdf.format(date);
    }

    /**
     * @description 获取重复内容个数
     */
    public static int sameNumber(String src,String tag){
        // Counts overlapping matches by checking, at each start position, whether the next
        // occurrence begins exactly there. For example, src "aaa" with tag "aa" gives 2.
        int index =0,count=0;
        for(int i=0;i<src.length();i++){
            index=src.indexOf(tag,i);
            if(i==index){
                count++;
            }
        }
        return count;
    }

    /**
     * @description 获取字体样式
     */
    private static Font resolveFont(String name,Integer style,Integer size){
        //获取字体
        GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
        // The font list is fetched and logged on every call.
        String[] fontNames = ge.getAvailableFontFamilyNames();
        log.info("获取本地字体库： "+ Arrays.toString(fontNames));
        for (String fontName : fontNames) {
            // A requested name that is installed is used directly. The default JmConst.FONT_FAMILY
            // is also accepted when "微软雅黑" is installed, and the Font is still built with the
            // requested name.
            if (name.equals(fontName) || (name.equals(JmConst.FONT_FAMILY) && fontName.equals("微软雅黑"))) {
                Font font = new Font(name,style,size);
                log.info("获取系统字体： "+font.getFontName());
                return font;
            }
        }
        Font font = new Font("宋体",style,size);
        log.info(font.getFontName());
        // Java2D resolves an uninstalled family to a fallback, so a name differing from "宋体" shows
        // that font is not available locally.
        if(!font.getFontName().equals("宋体")){
            String fontPath = "jmreport/font/SIMSUN.TTC,0";
            // Cuts the trailing ",0" suffix, leaving the classpath resource path
            // "jmreport/font/SIMSUN.TTC".
            fontPath = fontPath.substring(0, fontPath.length() - 2);
            log.info("fontPath： "+fontPath);
            String linkUrl = "<dependency>\n"+"  <groupId>org.jeecgframework.jimureport</groupId>\n"+"  <artifactId>jimureport-font</artifactId>\n"+"  <version>1.1.0</version>\n"+"</dependency>";
            try {
                // A missing resource makes getInputStream throw IOException, which is handled
                // below with the system fallback font.
                InputStream is = new ClassPathResource(fontPath).getInputStream();
                if (is != null) {
                    Font fontCN = null;
                    try {
                        fontCN = Font.createFont(Font.TRUETYPE_FONT, is);
                    }catch (FontFormatException e){
                        log.warn("字体导入失败，可能原因压缩文件损坏");
                    }
                    log.info("初始化字体名称:"+fontCN.getFontName());
                    log.info("初始化字体:"+fontCN.getFamily());
                    // deriveFont(int, float) applies the requested style and size, since the
                    // loaded font starts at a default size. If createFont failed above, fontCN is
                    // still null here, and the NullPointerException handler returns the fallback
                    // font.
                    fontCN = fontCN.deriveFont(style,size);
                    return fontCN;
                } else {
                    log.warn("获取不到中文字体："+ fontPath);
                    log.warn("请引入jimureport-font jar包：\n" + linkUrl);
                }
                // Fallback for the else branch: Java2D maps the requested name to a default font
                // when that name is not installed.
                Font fallbackFont = new Font(name,style,size);
                log.warn("获取系统默认fontName:" + fallbackFont.getFontName());
                return fallbackFont;
            }catch (IOException e) {
                log.warn(e.getMessage(),e);
                log.warn("请引入jimureport-font jar包：\n" + linkUrl);
                Font fallbackFont = new Font(name,style,size);
                log.warn("获取系统默认fontName:" + fallbackFont.getFontName());
                return fallbackFont;
            }catch (NullPointerException e){
                log.warn(e.getMessage(),e);
                log.warn("请引入jimureport-font jar包：\n" + linkUrl);
                Font fallbackFont = new Font(name,style,size);
                log.warn("获取系统默认fontName:" + fallbackFont.getFontName());
                return fallbackFont;
            }
        }
        // Reached only when "宋体" itself is installed.
        return font;
    }
}
