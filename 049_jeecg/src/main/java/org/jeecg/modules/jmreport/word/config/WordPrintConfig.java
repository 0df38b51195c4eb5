/*
 * Holds page size, margins, pagination, watermark and header/footer settings for printing a Word
 * report, read from a JSON object whose millimetre sizes are converted to inches. Optional keys
 * overwrite the field defaults only when present, and getPdfPageSize turns the stored inches into
 * a PDF page rectangle.
 */
package org.jeecg.modules.jmreport.word.config;

import com.alibaba.fastjson.JSONObject;
import com.lowagie.text.Rectangle;

import lombok.Data;

import org.jeecg.modules.jmreport.common.util.OkConvertUtils;

@Data
public class WordPrintConfig {
    /**
     * Both constructors store these sizes in inches, not millimetres.
     */
    private float height, width;
    private float marginX, marginY;
    private String paper;
    private boolean isBackend;
    private boolean isPortrait;
    private static final float MM_PER_INCH = 25.4f;
    private  Boolean paginationShow=false;
    private  Integer paginationStart=1;
    private  String paginationLocation="middle";
    //水印配置
    private  Boolean watermarkShow=false;
    //水印文字
    private  String watermarkText="积木报表";
    //水印字体颜色
    private String watermarkColor = "#d5d5d5";
    //水印字体大小
    private Integer fontsize = 28;
    //水印倾斜角度
    private Integer rotationAngle= -45;
    //水印背景
    private String watermarkBase64;
    //页眉页脚配置
    private  Boolean headerFooterShow=false;
    private  String headerLocation="left";
    private  String footerLocation="left";
    private String headerText = "";
    private String footerText = "";
    public WordPrintConfig(JSONObject json) {
        // The width, height and isBackend keys must be present in the JSON because their values
        // are unboxed; for example, a width of 210 mm becomes 210 / 25.4 ≈ 8.27 inches.
        this.width = json.getInteger("width") / MM_PER_INCH;
        this.height =  json.getInteger("height") / MM_PER_INCH;
        this.paper = json.getString("paper");
        this.isBackend = json.getBoolean("isBackend");

        // A missing layout key counts as portrait, and any layout value other than portrait gives
        // landscape.
        this.isPortrait = !json.containsKey("layout") || "portrait".equalsIgnoreCase(json.getString("layout"));

        if (json.containsKey("paginationShow")){
            paginationShow=json.getBoolean("paginationShow");
        }
        if (json.containsKey("paginationLocation")){
            paginationLocation=json.getString("paginationLocation");
        }
        if (json.containsKey("paginationStart")){
            paginationStart= OkConvertUtils.getInt(json.getInteger("paginationStart"),1);
        }

        // Backend printing uses zero margins; otherwise margins are read in millimetres, with 10
        // passed to getInt as the fallback, then converted to inches.
        if (this.isBackend) {
            this.marginX = 0f;
            this.marginY = 0f;
        } else {
            this.marginX = OkConvertUtils.getInt(json.getInteger("marginX"), 10) / MM_PER_INCH;
            this.marginY = OkConvertUtils.getInt(json.getInteger("marginY"), 10) / MM_PER_INCH;
        }
        if (json.containsKey("watermarkShow")){
            watermarkShow=json.getBoolean("watermarkShow");
        }
        if (json.containsKey("watermarkText")){
            watermarkText=json.getString("watermarkText");
        }
        if (json.containsKey("watermarkColor")){
            watermarkColor=json.getString("watermarkColor");
        }
        if (json.containsKey("fontsize")){
            fontsize=json.getInteger("fontsize");
        }
        if (json.containsKey("rotationAngle")){
            rotationAngle=json.getInteger("rotationAngle");
        }
        if (json.containsKey("headerFooterShow")){
            headerFooterShow=json.getBoolean("headerFooterShow");
        }
        if (json.containsKey("headerLocation")){
            headerLocation=json.getString("headerLocation");
        }
        if (json.containsKey("footerLocation")){
            footerLocation=json.getString("footerLocation");
        }
        if (json.containsKey("headerText")){
            headerText=json.getString("headerText");
        }
        if (json.containsKey("footerText")){
            footerText=json.getString("footerText");
        }
    }

    // A4 portrait, sizes in inches
    public WordPrintConfig() {
        // Pagination, watermark and header/footer settings keep their field defaults in this
        // constructor.
        this.width = 210 / MM_PER_INCH;
        this.height = 297 / MM_PER_INCH;
        this.marginX = 10 / MM_PER_INCH;
        this.marginY = 10 / MM_PER_INCH;
        this.paper = "A4";
        this.isBackend = false;
        this.isPortrait = true;
    }

    public Rectangle getPdfPageSize() {
            // Multiplying inches by 72 points per inch gives PDF points; for example, the A4 width
            // of 8.27 inches × 72 ≈ 595 points.
            Rectangle rectangle = new Rectangle(width * 72f, height * 72f);
            if (!isPortrait) {
                // rotate swaps the two sides, so a landscape page comes out wider than it is tall.
                rectangle = rectangle.rotate();
            }
            return rectangle;
    }

    public float getRatio(){
        // Returns the millimetres-per-inch factor, which lets callers convert the stored inch
        // values back to millimetres.
        return MM_PER_INCH;
    }
}
