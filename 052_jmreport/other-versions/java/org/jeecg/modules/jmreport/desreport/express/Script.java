/*
 * Holds the state of one report cell expression: its source text and position, the cell variables
 * bound into env, and display settings such as number format, colour, bold and background.
 * Lombok's @Data generates the accessors, and the two put methods pass rounding options to later
 * steps through env.
 */
package org.jeecg.modules.jmreport.desreport.express;

import com.alibaba.fastjson.JSONObject;
import lombok.Data;

import java.util.HashMap;
import java.util.Map;

@Data
public class Script {
    private String text;

    private String expression;

    private boolean isFile;

    private Map<String, Object> env;

    private Integer decimalPlaces;

    private String format;

    private boolean isNumberFormat;

    private String content;

    private Object val;

    private String row;

    private String col;

    private boolean init;

    private boolean resolve;

    private String rowNumKey;

    private String color;

    private boolean isBold=false;

    private String background;

    private String styleLevel;

    private boolean argIsNumber;

    private boolean error=false;

    private boolean calcFunc=false;

    public Script() {
    }

    /**
     * Starts a cell that is neither bound nor resolved. This is the only place env is created, so
     * an object from the no-argument constructor needs setEnv before either put method is called.
     */
    public Script(String row, String col, String text) {
        this.row = row;
        this.col = col;
        this.text = text;
        this.init = false;
        this.resolve = false;
        this.env = new HashMap<>(5);
        this.argIsNumber=false;
        this.error=false;
    }

    /**
     * 提取样式
     * @param style
     */
    public void applyStyle(JSONObject style){
        // A style without a format key leaves both fields unchanged. isNumberFormat is true only
        // for the exact lower-case value number.
        if(style!=null && style.containsKey("format")){
            this.format = style.getString("format");
            this.isNumberFormat = "number".equals(format);
        }
    }

    /**
     * 放入小数点位数，供下游使用
     * @param decimalPlaces
     */
    public void putDecimalScale(Integer decimalPlaces) {
        // Only env is written, not the decimalPlaces field, and a null argument leaves env
        // unchanged.
        if(decimalPlaces!=null) {
            env.put("decimal_scale", decimalPlaces);
        }
    }

    /**
     * 放入noHalfUp，供下游使用
     * @param noHalfUp
     */
    public void putNoHalfUp(Boolean noHalfUp) {
        if(noHalfUp!=null) {
            env.put("noHalfUp", noHalfUp);
        }
    }
}
