/*
 * Builds the PDF page setup from a JSON object. Page size and margins arrive in millimetres and
 * are turned into points, rounded to whole numbers. Orientation, pagination and watermark settings
 * are also read. An optional key that is absent leaves the field's default in place. The
 * no-argument constructor gives A4 portrait with 10 mm margins. getPdfPageSize turns width and
 * height into an OpenPDF Rectangle and rotates it for landscape.
 */
package org.jeecg.modules.jmreport.desreport.pdf.config;

import com.alibaba.fastjson.JSONObject;
import com.lowagie.text.Rectangle;

import lombok.Data;

import org.jeecg.modules.jmreport.common.util.OkConvertUtils;

/**
 * OpenPDF 打印配置
 */
@Data
public class OpenPdfPrintConfig {
    private int height;
    private int width;
    private int marginX;
    private int marginY;
    private String paper;
    private boolean isBackend;
    private boolean isPortrait;

    /** 1毫米 = 2.8346点 (PostScript point) */
    private static final float POINTS_PER_MM = 2.8346f;

    /** 是否显示页码 */
    private Boolean paginationShow = false;
    /** 页码显示位置，默认为middle */
    private String paginationLocation = "middle";
    /** 页码起始码，默认为1 */
    private Integer paginationStart = 1;

    /** 是否打开水印 */
    private Boolean watermarkShow = false;
    /** 水印文本 */
    private String watermarkText = "积木报表";
    /** 水印颜色 */
    private String watermarkColor = "#d5d5d5";
    /** 水印大小 */
    private Integer fontsize = 28;
    /** 水印角度 */
    private Integer rotationAngle = -45;

    public OpenPdfPrintConfig(JSONObject json) {
        // 前端传入的是毫米，需要转换为点（1毫米 = 2.8346点）
        this.width = Math.round(json.getInteger("width") * POINTS_PER_MM);
        // The width and height keys must be present, because a null Integer cannot be unboxed for
        // the multiplication. For example, 210 × 297 mm gives 595.27 and 841.88, which round to
        // 595 × 842 points.
        this.height = Math.round(json.getInteger("height") * POINTS_PER_MM);
        this.paper = json.getString("paper");
        // The isBackend key must also be present, since a null Boolean cannot be unboxed into the
        // primitive field.
        this.isBackend = json.getBoolean("isBackend");
        if (!json.containsKey("layout")) {
            this.isPortrait = true;
        } else {
            // Only "portrait", in any letter case, gives portrait. Any other value, such as
            // "landscape", gives landscape.
            this.isPortrait = "portrait".equalsIgnoreCase(json.getString("layout"));
        }
        if (json.containsKey("paginationShow")) {
            this.paginationShow = json.getBoolean("paginationShow");
        }
        if (json.containsKey("paginationLocation")) {
            this.paginationLocation = json.getString("paginationLocation");
        }
        // Backend output always uses zero margins, whatever marginX and marginY say. Otherwise 15
        // mm becomes 42.52, which rounds to 43 points.
        if (this.isBackend) {
            this.marginX = 0;
            this.marginY = 0;
        } else {
            this.marginX = Math.round(OkConvertUtils.getInt(json.getInteger("marginX"), 0) * POINTS_PER_MM);
            this.marginY = Math.round(OkConvertUtils.getInt(json.getInteger("marginY"), 0) * POINTS_PER_MM);
        }
        // Each check tests only whether the key exists. A key that is present replaces the default
        // with whatever value it holds.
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
        if (json.containsKey("paginationStart")) {
            this.paginationStart = json.getInteger("paginationStart");
        }
    }

    public OpenPdfPrintConfig() {
        // 默认A4纸尺寸（595x842点）
        this.width = 595;
        this.height = 842;
        // 默认边距10毫米 = 28.346点
        this.marginX = Math.round(10 * POINTS_PER_MM);
        this.marginY = Math.round(10 * POINTS_PER_MM);
        this.paper = "A4";
        this.isBackend = false;
        this.isPortrait = true;
    }

    public Rectangle getPdfPageSize() {
        Rectangle ps = new Rectangle(this.width, this.height);
        // rotate swaps the two sides, so 595 × 842 becomes 842 × 595 for landscape.
        if (!this.isPortrait) {
            ps = ps.rotate();
        }
        return ps;
    }
}
