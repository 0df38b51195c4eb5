/*
 * Holds an image's path, size and repeat setting read from a fastjson object, plus an isBackend
 * flag; imageBase64 is set only through the Lombok-generated setter.
 */
package org.jeecg.modules.jmreport.desreport.pdf;

import com.alibaba.fastjson.JSONObject;

import lombok.Data;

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

    public Background(JSONObject object) {
        this.path = object.getString("path");
        this.width = object.getInteger("width");
        this.height = object.getInteger("height");
        this.repeat = object.getString("repeat");
        this.isBackend = false;
    }

    /**
     * Delegates to the one-argument constructor first, which sets isBackend to false, then
     * overwrites it.
     */
    public Background(JSONObject object, boolean backend) {
        this(object);
        this.isBackend = backend;
    }
}
