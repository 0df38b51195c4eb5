/*
 * Page setup for PDF printing, read from a JSON parameter object or taken from A4 portrait
 * defaults. Sizes and margins arrive in millimetres and are stored as whole points. getPdfPageSize
 * turns width and height into an OpenPDF page rectangle, rotated for landscape. Pagination and
 * watermark settings keep their field defaults unless the JSON carries their keys.
 */
package org.jeecg.modules.jmreport.desreport.pdf.table;

import com.alibaba.fastjson.JSONObject;
import com.lowagie.text.Rectangle;

import lombok.Data;

import org.jeecg.modules.jmreport.common.util.OkConvertUtils;

@Data
public class OpenPdfPrintConfig {
    private int height;
    private int width;
    private int marginX;
    private int marginY;
    private String paper;
    private boolean isBackend;
    private boolean isPortrait;

    /**
     * Points per millimetre (72 / 25.4), so a 210 mm width becomes round(595.27) = 595.
     */
    private static final float MM_TO_PT_RATIO = 2.8346F;

    // 分页配置
    private Boolean paginationShow = false;
    private String paginationLocation = "middle";
    private Integer paginationStart = 1;

    // 水印配置
    private Boolean watermarkShow = false;
    private String watermarkText = "积木报表";
    private String watermarkColor = "#d5d5d5";
    private Integer fontsize = 28;
    private Integer rotationAngle = -45;

    /**
     * width, height and isBackend must be present and non-null because they are unboxed. A missing
     * layout means portrait, and any other layout value than "portrait" (ignoring case) means
     * landscape.
     */
    public OpenPdfPrintConfig(JSONObject param) {
        this.width = Math.round(param.getInteger("width") * MM_TO_PT_RATIO);
        this.height = Math.round(param.getInteger("height") * MM_TO_PT_RATIO);
        this.paper = param.getString("paper");
        this.isBackend = param.getBoolean("isBackend");

        // 设置页面方向
        if (!param.containsKey("layout")) {
            this.isPortrait = true;
        } else {
            this.isPortrait = "portrait".equalsIgnoreCase(param.getString("layout"));
        }

        // 设置分页参数
        if (param.containsKey("paginationShow")) {
            this.paginationShow = param.getBoolean("paginationShow");
        }
        if (param.containsKey("paginationLocation")) {
            this.paginationLocation = param.getString("paginationLocation");
        }

        // 处理边距
        if (isBackend) {
            this.marginX = 0;
            this.marginY = 0;
        } else {
            this.marginX = Math.round(OkConvertUtils.getInt(param.getInteger("marginX"), 0) * MM_TO_PT_RATIO);
            this.marginY = Math.round(OkConvertUtils.getInt(param.getInteger("marginY"), 0) * MM_TO_PT_RATIO);
        }

        if (param.containsKey("watermarkShow")){
            this.watermarkShow = param.getBoolean("watermarkShow");
        }
        if (param.containsKey("watermarkText")){
            this.watermarkText = param.getString("watermarkText");
        }
        if (param.containsKey("watermarkColor")){
            this.watermarkColor = param.getString("watermarkColor");
        }
        if (param.containsKey("fontsize")){
            this.fontsize = param.getInteger("fontsize");
        }
        if (param.containsKey("rotationAngle")){
            this.rotationAngle = param.getInteger("rotationAngle");
        }

        if (param.containsKey("paginationStart")) {
            this.paginationStart = param.getInteger("paginationStart");
        }
    }

    /**
     * Defaults are A4 in points, 595 × 842, with 10 mm (28 pt) margins and no layout or pagination
     * input.
     */
    public OpenPdfPrintConfig() {
        // 默认A4纵向
        this.width = 595;
        this.height = 842;
        this.marginX = Math.round(10 * MM_TO_PT_RATIO);
        this.marginY = Math.round(10 * MM_TO_PT_RATIO);
        this.paper = "A4";
        this.isBackend = false;
        this.isPortrait = true;
    }

    public Rectangle getPdfPageSize() {
        Rectangle pageSize = new Rectangle(this.width, this.height);
        // rotate swaps the sides, so a 595 × 842 page becomes 842 × 595.
        if (!isPortrait) {
            pageSize = pageSize.rotate();
        }
        return pageSize;
    }
}
