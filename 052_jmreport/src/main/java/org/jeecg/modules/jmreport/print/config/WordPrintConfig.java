/*
 * Turns a report's print settings, given as a JSON object with sizes in millimetres, into page
 * geometry in inches plus pagination, watermark and header/footer options. The JSON constructor
 * reads each optional key only when present, so a missing key keeps the field's initializer
 * default. The no-argument constructor sets only A4 portrait geometry. getPdfPageSize then scales
 * the stored inches to 72 units per inch for a PDF page Rectangle.
 */
package org.jeecg.modules.jmreport.print.config;

import com.alibaba.fastjson.JSONObject;
import com.lowagie.text.Rectangle;

import lombok.Data;

import org.jeecg.modules.jmreport.common.util.OkConvertUtils;

@Data
public class WordPrintConfig {
    /**
     * Page height in inches: the JSON millimetre value divided by mmPerInch. Width uses the same
     * unit.
     */
    private float height;
    
    private float width;
    
    /**
     * Margins in inches, forced to zero when isBackend is true.
     */
    private float marginX;
    
    private float marginY;
    
    private String paper;
    
    private boolean isBackend;
    
    private boolean isPortrait;
    
    private final static float mmPerInch = 25.4f;
    
    // 页码是否显示
    private Boolean paginationShow = false;
    // 页码起始
    private Integer paginationStart = 1;
    // 页码位置
    private String paginationLocation = "middle";
    // 水印是否显示
    private Boolean watermarkShow = false;
    // 水印文字
    private String watermarkText = "积木报表";
    // 水印文字颜色
    private String watermarkColor = "#d5d5d5";
    // 水印文字大小 
    private Integer fontsize = 28;
    // 水印文字旋转角度
    private Integer rotationAngle = -45;
    // 水印图片base64
    private String watermarkBase64;
    // 页眉页脚是否显示
    private Boolean headerFooterShow = false;
    // 页眉位置
    private String headerLocation = "left";
    // 页脚位置
    private String footerLocation = "left";
    // 页眉内容
    private String headerText = "";
    // 页脚内容
    private String footerText = "";
    
    /**
     * The width, height and isBackend keys must be present, because fastjson getInteger and
     * getBoolean return null for a missing key and unboxing that null throws a
     * NullPointerException.
     */
    public WordPrintConfig(JSONObject json) {
        this.width = json.getInteger("width") / mmPerInch;
        this.height = json.getInteger("height") / mmPerInch;
        this.paper = json.getString("paper");
        // 是否直接后台生成导出
        this.isBackend = json.getBoolean("isBackend");
        // A missing layout key counts as portrait. Any layout value other than "portrait",
        // ignoring case, gives landscape.
        this.isPortrait = !json.containsKey("layout") || "portrait".equalsIgnoreCase(json.getString("layout"));
        // 页码是否显示
        if (json.containsKey("paginationShow")){
            this.paginationShow = json.getBoolean("paginationShow");
        }
        // 页码位置
        if(json.containsKey("paginationLocation")){
            this.paginationLocation = json.getString("paginationLocation");
        }
        // 页码起始
        if(json.containsKey("paginationStart")){
            this.paginationStart = OkConvertUtils.getInt(json.getInteger("paginationStart"),1);
        }

        // Backend export uses no margins. Otherwise each margin falls back to 10 mm when
        // OkConvertUtils.getInt gets no value, so 10 / 25.4 gives about 0.394 inches.
        if (this.isBackend) {
            this.marginX = 0f / mmPerInch;
            this.marginY = 0f / mmPerInch;
        } else {
            this.marginX = OkConvertUtils.getInt(json.getInteger("marginX"),10) / mmPerInch;
            this.marginY = OkConvertUtils.getInt(json.getInteger("marginY"),10) / mmPerInch;
        }
        // 水印是否显示
        if(json.containsKey("watermarkShow")){
            this.watermarkShow = json.getBoolean("watermarkShow");
        }
        // 水印文字
        if(json.containsKey("watermarkText")){
            this.watermarkText = json.getString("watermarkText");
        }
        // 水印文字颜色
        if(json.containsKey("watermarkColor")){
            this.watermarkColor = json.getString("watermarkColor");
        }
        // 水印文字大小
        if(json.containsKey("fontsize")){
            this.fontsize = json.getInteger("fontsize");
        }
        // 水印文字旋转角度
        if(json.containsKey("rotationAngle")){
            this.rotationAngle = json.getInteger("rotationAngle");
        }
        // 页眉页脚是否显示
        if(json.containsKey("headerFooterShow")){
            this.headerFooterShow = json.getBoolean("headerFooterShow");
        }
        // 页眉位置
        if(json.containsKey("headerLocation")){
            this.headerLocation = json.getString("headerLocation");
        }
        // 页脚位置
        if(json.containsKey("footerLocation")){
            this.footerLocation = json.getString("footerLocation");
        }
        // 页眉内容
        if(json.containsKey("headerText")){
            this.headerText = json.getString("headerText");
        }
        // 页脚内容
        if(json.containsKey("footerText")){
            this.footerText = json.getString("footerText");
        }
    }
    
    /**
     * 设置word 页面默认值
     */
    public WordPrintConfig() {
        this.width = 210f / mmPerInch;
        this.height = 297f / mmPerInch;
        this.marginX = 10f / mmPerInch;
        this.marginY = 10f / mmPerInch;
        this.paper = "A4";
        this.isBackend = false;
        this.isPortrait = true;
    }
    
    /**
     * For A4 (210 × 297 mm), 210 / 25.4 × 72 ≈ 595.3 and 297 / 25.4 × 72 ≈ 841.9. Landscape
     * returns the rotated rectangle, which swaps the two sides.
     */
    public Rectangle getPdfPageSize() {
        Rectangle ps = new Rectangle(width * 72f, height * 72f);
        if (isPortrait) {
            return ps;
        } else {
            return ps.rotate();
        }
    }
    
    /**
     * Returns the millimetres-per-inch factor, so a caller can turn the stored inch values back
     * into millimetres.
     */
    public float getRatio() {
        return mmPerInch;
    }
}
