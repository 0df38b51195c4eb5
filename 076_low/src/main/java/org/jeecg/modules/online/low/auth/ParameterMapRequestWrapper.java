/*
 * Wraps a servlet request so its parameters can be read from, and added to, a private mutable
 * copy. The constructors copy the original parameter map and optionally merge extra values. All
 * four parameter getters answer from that copy. addParameter turns a single value into a String
 * array and replaces any existing entry under that name.
 */
package org.jeecg.modules.online.low.auth;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * 修改请求参数
 */
public class ParameterMapRequestWrapper extends HttpServletRequestWrapper {
    /**
     * Initial capacity 5 only sizes the HashMap; it grows as needed.
     */
    private Map<String,String[]> params = new HashMap<String,String[]>(5);

    public ParameterMapRequestWrapper(HttpServletRequest request) {
        super(request);
        // putAll copies the entries, but the String arrays are the same objects as in the original
        // request.
        this.params.putAll(request.getParameterMap());
    }

    public ParameterMapRequestWrapper(HttpServletRequest request, Map<String, Object> extendParams) {
        // Extra values are applied after the originals, so a shared name takes the extra value.
        this(request);
        addParameters(extendParams);
    }

    @Override
    public Map<String, String[]> getParameterMap() {
        // The live internal map is returned, so a caller's changes to it show up in later
        // getParameter calls.
        return params;
    }

    @Override
    public Enumeration<String> getParameterNames() {
        // The key set is copied into a Vector, whose elements() provides the Enumeration the
        // servlet API expects.
        Vector<String> names = new Vector<String>(params.keySet());
        return names.elements();
    }

    @Override
    public String getParameter(String name) {
        String[] values = params.get(name);
        // An absent name and a zero-length array both read as null.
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

    public void addParameters(Map<String, Object> extendParams) {
        for (Map.Entry<String, Object> entry : extendParams.entrySet()) {
            addParameter(entry.getKey(), entry.getValue());
        }
    }

    public void addParameter(String name, Object value) {
        // A null value is ignored and leaves any existing entry unchanged. A String[] is stored as
        // is, a String is wrapped, and anything else goes through String.valueOf, e.g. Integer 5
        // becomes {"5"}.
        if (value != null) {
            if (value instanceof String[]) {
                params.put(name, (String[]) value);
            } else if (value instanceof String) {
                params.put(name, new String[] { (String) value });
            } else {
                params.put(name, new String[] { String.valueOf(value) });
            }
        }
    }
}
