/*
 * Wraps a servlet request around its own mutable copy of the parameter map, so parameters can be
 * added or replaced before the request is passed on. The copy is taken in the constructor. Every
 * parameter getter reads only the copy, so changes made through addParameter are what downstream
 * code sees.
 */
package org.jeecg.modules.online.low.crypto;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class ParameterMapRequestWrapper extends HttpServletRequestWrapper {
    /**
     * Holds all parameters, both original and added, with each value kept as an array as in the
     * servlet API.
     */
    private Map<String, String[]> extraParameters = new HashMap(5);

    public ParameterMapRequestWrapper(HttpServletRequest request) {
        super(request);
        // putAll copies the entries but not the arrays, so the original String[] values stay
        // shared with the wrapped request's map.
        this.extraParameters.putAll(request.getParameterMap());
    }

    public ParameterMapRequestWrapper(HttpServletRequest request, Map<String, Object> extraParams) {
        this(request);
        this.addParameters(extraParams);
    }

    public Map<String, String[]> getParameterMap() {
        return this.extraParameters;
    }

    public Enumeration<String> getParameterNames() {
        // Returns a snapshot of the current names, so parameters added later do not appear in an
        // enumeration that was already returned.
        return (new Vector(this.extraParameters.keySet())).elements();
    }

    public String getParameter(String name) {
        String[] values = (String[]) this.extraParameters.get(name);
        // An empty array is treated the same as a missing parameter.
        if (values != null && values.length != 0) {
            return values[0];
        } else {
            return null;
        }
    }

    public String[] getParameterValues(String name) {
        String[] values = (String[]) this.extraParameters.get(name);
        if (values != null && values.length != 0) {
            return values;
        } else {
            return null;
        }
    }

    public void addParameters(Map<String, Object> extraParams) {
        for (Map.Entry<String, Object> entry : extraParams.entrySet()) {
            this.addParameter(entry.getKey(), entry.getValue());
        }

    }

    public void addParameter(String name, Object value) {
        // Null values are skipped, so passing null never clears an existing parameter.
        if (value != null) {
            if (value instanceof String[]) {
                this.extraParameters.put(name, (String[]) value);
            } else if (value instanceof String) {
                this.extraParameters.put(name, new String[]{(String) value});
            } else {
                // Any other object is stored as its String.valueOf text; for example, Integer 5
                // becomes {"5"}. An existing entry with the same name is replaced, not appended
                // to.
                this.extraParameters.put(name, new String[]{String.valueOf(value)});
            }
        }

    }
}
