/*
 * Holds a PDF background image setting read from JSON: path, width, height and repeat, plus a
 * backend flag that the one-argument constructor always sets to false. Neither constructor fills
 * imageBase64.
 */
package org.jeecg.modules.jmreport.desreport.pdf;

import com.alibaba.fastjson.JSONObject;

import lombok.Data;

/**
 * PDF 背景配置
 */
@Data
public class Background {
    private String path;
    private String imageBase64;
    private Integer width;
    private Integer height;
    private boolean isBackend;
    private String repeat;

    public Background() {
    }

    public Background(JSONObject json) {
        this.path = json.getString("path");
        this.width = json.getInteger("width");
        this.height = json.getInteger("height");
        this.repeat = json.getString("repeat");
        this.isBackend = false;
    }

    public Background(JSONObject json, boolean isBackend) {
        this(json);
        // Runs after the delegated constructor has set the flag to false, so the caller's value is
        // the one that stays.
        this.isBackend = isBackend;
    }
}
