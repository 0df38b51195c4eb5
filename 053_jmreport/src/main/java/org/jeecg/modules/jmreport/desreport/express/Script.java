package org.jeecg.modules.jmreport.desreport.express;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import lombok.Data;

/**
 * 脚本实体
 *
 */
@Data
public class Script {

    	/**
	 * 公式文本
	 */
	private String text;
	/**
	 * 表达式
	 */
	private String expression;
	/**
	 * 是否文件
	 */
	private boolean isFile;
	/**
	 * 环境
	 */
	private Map<String, Object> env;
	/**
	 * 小数位数
	 */
	private Integer decimalPlaces;
	/**
	 * 格式化模式
	 */
	private String format;
	/**
	 * 数值类型格式
	 */
	private boolean isNumberFormat;
	/**
	 * 结果内容
	 */
	private String content;
	/**
	 * 结果值
	 */
	private Object val;
	/**
	 * 行
	 */
	private String row;
	/**
	 * 列
	 */
	private String col;
	/**
	 * 是否初始化完成
	 */
	private boolean init;
	/**
	 * 是否处理完成
	 */
	private boolean resolve;
	/**
	 * 动态行号对应key
	 */
	private String rowNumKey;
	/**
	 * 颜色
	 */
	private String color;
	/**
	 * 字体是否加粗
	 */
	private boolean isBold = false;
	/**
	 * 背景色
	 */
	private String background;
	/**
	 * 样式级别
	 */
	private String styleLevel;
	/**
	 * 函数的参数是否为纯数字形式
	 */
	private boolean argIsNumber;
	/**
	 * 报错标志
	 */
	private boolean error = false;
	/**
	 * 是否为计算开头函数
	 */
	private boolean calcFunc = false;
	
    public Script() {
        // empty
    }
    
    /**
     * 构造脚本
     * @param row 单元格行
     * @param col 单元格列
     * @param text 脚本内容
     */
    public Script(String row, String col, String text) {
        // Starts unresolved with a fresh env map. putDecimalScale and putNoHalfUp write into env,
        // so an instance from the no-arg constructor needs env set before calling them.
        this.row = row;
        this.col = col;
        this.text = text;
        this.init = false;
        this.resolve = false;
        this.env = new HashMap<String, Object>(5);
        this.argIsNumber = false;
        this.error = false;
    }
    
    /**
     * 应用格式
     * @param style 样式
     */
    public void applyStyle(JSONObject style) {
    	// Only a style that has a "format" key changes the format; otherwise the previous format
    	// stays. isNumberFormat is true only for exactly "number".
    	if(style != null && style.containsKey("format")) {
    		this.format = style.getString("format");
    		this.isNumberFormat = "number".equals(this.format);
    	}
    }
    
    /**
     * 放入小数位保留处理
     * @param scale
     */
    public void putDecimalScale(Integer scale) {
    	// A null scale leaves env unchanged, so any earlier value is kept.
    	if(scale != null) {
    		this.env.put("decimal_scale", scale);
    	}
    }
    
    /**
     * 放入 noHalfUp
     * @param noHalfUp
     */
    public void putNoHalfUp(Boolean noHalfUp) {
    	if(noHalfUp != null) {
    		this.env.put("noHalfUp", noHalfUp);
    	}
    }
}
