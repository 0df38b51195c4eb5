/*
 * Wraps a servlet request with its own parameter map, copied from the original at construction, so
 * parameters can be added or overridden before the request is passed on. All four parameter
 * getters read only from that map. putParam and addParams turn each value into a String array.
 */
package org.jeecg.modules.online.low.util;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * @Description: 扩展HttpServletRequestWrapper工具类
 * 1、动态添加Parameter到request
 * 2、提供给定Map添加到request
 * 3、扩展对Parameter的获取
 */
public class ParameterRequestWrapper extends HttpServletRequestWrapper {
    /**
     * 存储参数
     */
    private Map<String, String[]> params = new HashMap<String, String[]>(5);
    /**
     * 构造
     *
     * @param request 请求
     */
    public ParameterRequestWrapper(HttpServletRequest request) {
        // putAll copies the entries into a new HashMap, so later puts here leave the original
        // request's map unchanged, though the String arrays themselves are shared.
        super(request);
        // 将参数表，赋予给当前的Map以便于持有request中的参数
        this.params.putAll(request.getParameterMap());
    }
    /**
     * 构造
     *
     * @param request   请求
     * @param extendParams 扩展参数
     */
    public ParameterRequestWrapper(HttpServletRequest request, Map<String, Object> extendParams) {
        // Original parameters load first, so an extendParams entry with the same name replaces
        // them.
        this(request);
        addParams(extendParams);
    }

    @Override
    public Map<String, String[]> getParameterMap() {
        // The live internal map is returned, so changes made through it alter what the later
        // getters see.
        return this.params;
    }

    @Override
    public Enumeration<String> getParameterNames() {
        return new Vector<String>(this.params.keySet()).elements();
    }

    @Override
    public String getParameter(String name) {
        String[] values = params.get(name);
        // A missing name and an empty array both give null; otherwise only the first value is
        // returned.
        if (values == null || values.length == 0) {
            return null;
        }
        return values[0];
    }

    @Override
    public String[] getParameterValues(String name) {
        String[] values = params.get(name);
        if (values == null || values.length == 0) {
            return null;
        }
        return values;
    }
    /**
     * @Description 添加参数
     * @param extendParams
     */
    public void addParams(Map<String, Object> extendParams) {
        for (Map.Entry<String, Object> entry : extendParams.entrySet()) {
            this.putParam(entry.getKey(), entry.getValue());
        }
    }
    /**
     * @Description 新增请求参数
     * @param name  参数名
     * @param value  参数值
     */
    public void putParam(String name, Object value) {
        // Null values are ignored, so putParam cannot remove a parameter. A non-string such as
        // Integer 5 is stored as {"5"}, and a String[] is kept as given.
        if(value != null) {
            if(value instanceof String[]) {
                this.params.put(name, (String[])value);
            }else if(value instanceof String) {
                this.params.put(name, new String[]{(String)value});
            }else {
                this.params.put(name, new String[]{String.valueOf(value)});
            }
        }
    }
}
