// Stands in for the maker's Excel library (org.jeecgframework.poi), written from this project's callers on Apache POI.
package org.jeecgframework.poi.handler.impl;

import java.util.Map;

/**
 * Base of the callers' handlers, which override how a read cell goes into a row map.
 */
public class ExcelDataHandlerDefaultImpl {

    public void setMapValue(Map<String, Object> map, String originKey, Object value) {
        map.put(originKey, value);
    }
}
