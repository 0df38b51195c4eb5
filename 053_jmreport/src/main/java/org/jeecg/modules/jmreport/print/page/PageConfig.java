/*
 * Holds the page settings for printed and PDF report output: page size, margins, orientation,
 * pagination, watermark and header/footer. The JSON constructor reads sizes and margins given in
 * millimetres and stores them in inches, while the no-argument constructor sets an A4 portrait
 * page directly in inches. getPdfPageSize then turns those inches into a PDF page rectangle in
 * points. Optional JSON keys replace the field defaults only when they are present, so a partial
 * JSON keeps the defaults for every key it omits.
 */
package org.jeecg.modules.jmreport.print.page;

import com.alibaba.fastjson.JSONObject;
import com.lowagie.text.Rectangle;

import lombok.Data;

import org.jeecg.modules.jmreport.common.util.OkConvertUtils;

/**
 * @Description 页面属性
 */
@Data
public class PageConfig {

    /**
     * 页面高度
     */
    private float height;
    /**
     * 页面宽度
     */
    private float width;
    /**
     * 水平边距
     */
    private float marginX;
    /**
     * 垂直边距
     */
    private float marginY;

    /**
     * 纸张大小
     */
    private String paper;
    /**
     * 是否在PDF后台打印
     */
    private boolean isBackend;
    /**
     * 是否纵向打印
     */
    private boolean isPortrait;

    /**
     * 毫米与英寸换算比例
     */
    private static final float MM_PER_INCH = 25.4f;
    // 分页
    /**
     * 是否显示分页
     */
    private Boolean paginationShow = false;
    /**
     * 分页起始页码
     */
    private Integer paginationStart = 1;
    /**
     * 分页位置
     */
    private String paginationLocation = "middle";

    // 水印
    /**
     * 是否显示水印
     */
    private Boolean watermarkShow = false;
    /**
     * 水印文字
     */
    private String watermarkText = "\u79ef\u6728\u62a5\u8868";
    /**
     * 水印颜色
     */
    private String watermarkColor = "#d5d5d5";
    /**
     * 水印文字大小
     */
    private Integer fontsize = 28;
    /**
     * 水印旋转角度
     */
    private Integer rotationAngle = -45;
    /**
     * 水印图片
     */
    private String watermarkBase64;

    // 页眉页脚
    /**
     * 是否显示页眉页脚
     */
    private Boolean headerFooterShow = false;
    /**
     * 页眉位置
     */
    private String headerLocation = "left";
    /**
     * 页脚位置
     */
    private String footerLocation = "left";
    /**
     * 页眉文字
     */
    private String headerText = "";
    /**
     * 页脚文字
     */
    private String footerText = "";

    /**
     * Requires "width", "height" and "isBackend" to be present, because their boxed values are
     * unboxed here. Width and height are in millimetres, so a width of 210 becomes 210 / 25.4 ≈
     * 8.268 inches. A key that is present but null sets the matching optional field to null
     * instead of keeping its default.
     */
    public PageConfig(JSONObject json) {
        width = json.getInteger("width") / MM_PER_INCH;
        height = json.getInteger("height") / MM_PER_INCH;
        this.paper = json.getString("paper");
        this.isBackend = json.getBoolean("isBackend");
        // With no "layout" key the page is portrait; any value other than "portrait" (in any case)
        // makes it landscape.
        this.isPortrait = json.containsKey("layout") ? "portrait".equalsIgnoreCase(json.getString("layout")) : true;
        if (json.containsKey("paginationShow")) {
            this.paginationShow = json.getBoolean("paginationShow");
        }
        if (json.containsKey("paginationLocation")) {
            this.paginationLocation = json.getString("paginationLocation");
        }
        if (json.containsKey("paginationStart")) {
            // The call passes 1 as its fallback, the same value as the field default.
            this.paginationStart = OkConvertUtils.getInt(json.getInteger("paginationStart"), 1);
        }

        // Backend PDF printing uses no margins; otherwise each margin defaults to 10 mm, giving 10
        // / 25.4 ≈ 0.394 inches.
        if (this.isBackend) {
            marginX = 0;
            marginY = 0;
        } else {
            marginX = OkConvertUtils.getInt(json.getInteger("marginX"), 10) / MM_PER_INCH;
            marginY = OkConvertUtils.getInt(json.getInteger("marginY"), 10) / MM_PER_INCH;
        }

        //水印
        if (json.containsKey("watermarkShow")) {
            this.watermarkShow = json.getBoolean("watermarkShow");
        }
        if (json.containsKey("watermarkText")) {
            this.watermarkText = json.getString("watermarkText");
        }
        if (json.containsKey("watermarkColor")) {
            this.watermarkColor = json.getString("watermarkColor");
        }
        if (json.containsKey("fontsize")) {
            this.fontsize = json.getInteger("fontsize");
        }
        if (json.containsKey("rotationAngle")) {
            this.rotationAngle = json.getInteger("rotationAngle");
        }

        //页眉页脚
        if (json.containsKey("headerFooterShow")) {
            this.headerFooterShow = json.getBoolean("headerFooterShow");
        }
        if (json.containsKey("headerLocation")) {
            this.headerLocation = json.getString("headerLocation");
        }
        if (json.containsKey("footerLocation")) {
            this.footerLocation = json.getString("footerLocation");
        }
        if (json.containsKey("headerText")) {
            this.headerText = json.getString("headerText");
        }
        if (json.containsKey("footerText")) {
            this.footerText = json.getString("footerText");
        }
    }

    /**
     * Uses inch values directly: 8.267716 × 25.4 = 210 mm wide. Each margin is 1 / 2.54 inch, the
     * same 10 mm as the JSON default.
     */
    public PageConfig() {
        width = 8.267716f;
        height = 11.692914f;
        marginX = 1f / 2.54f;
        marginY = 1f / 2.54f;
        paper = "A4";
        isBackend = false;
        isPortrait = true;
    }

    /**
     * Converts inches to PDF points at 72 per inch, so 8.267716 inches gives about 595.3 points.
     * Landscape uses rotate(), which swaps the width and height.
     */
    public Rectangle getPdfPageSize() {
        Rectangle ps = new Rectangle(width * 72f, height * 72f);
        if (!isPortrait) {
            ps = ps.rotate();
        }
        return ps;
    }

    /**
     * Returns the millimetres-per-inch factor, so callers can convert between the stored inches
     * and millimetres.
     */
    public float getRatio() {
        return MM_PER_INCH;
    }

    @Override
    public String toString() {
        // Lists every field through its accessor. watermarkBase64 appears here, but no constructor
        // sets it, so it is only filled through its setter.
        return "WordPrintConfig(height=" + getHeight() + ", width=" + getWidth() + ", marginX=" + getMarginX()
                + ", marginY=" + getMarginY() + ", paper=" + getPaper() + ", isBackend=" + isBackend() + ", isPortrait=" + isPortrait()
                + ", paginationShow=" + getPaginationShow() + ", paginationStart=" + getPaginationStart()
                + ", paginationLocation=" + getPaginationLocation() + ", watermarkShow=" + getWatermarkShow()
                + ", watermarkText=" + getWatermarkText() + ", watermarkColor=" + getWatermarkColor() + ", fontsize="
                + getFontsize() + ", rotationAngle=" + getRotationAngle() + ", watermarkBase64=" + getWatermarkBase64()
                + ", headerFooterShow=" + getHeaderFooterShow() + ", headerLocation=" + getHeaderLocation()
                + ", footerLocation=" + getFooterLocation() + ", headerText=" + getHeaderText() + ", footerText="
                + getFooterText() + ")";
    }
}
