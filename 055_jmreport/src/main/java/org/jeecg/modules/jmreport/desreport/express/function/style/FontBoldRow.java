/*
 * Aviator function "rowfontbold" that takes one argument and returns a map with the stringified
 * text, fontBold "true" and colorLevel "row". It is the row-wide counterpart of the single-cell
 * bold function, which uses level "cell".
 */
package org.jeecg.modules.jmreport.desreport.express.function.style;

import com.googlecode.aviator.runtime.function.AbstractFunction;
import com.googlecode.aviator.runtime.type.AviatorObject;
import com.googlecode.aviator.runtime.type.AviatorRuntimeJavaType;

import java.util.HashMap;
import java.util.Map;

/**
 * 文字加粗，行格特定
 */
public class FontBoldRow extends AbstractFunction {
    /**
     * serial version uid
     */
    private static final long serialVersionUID = 4704374116178264267L;

    @Override
    public AviatorObject call(Map<String, Object> env, AviatorObject arg1) {

        Object content = arg1.getValue(env);

        //单元格样式
        Map map = new HashMap(5);
        map.put("text", String.valueOf(content));
        map.put("fontBold", "true");
        // With this level, bold applies to all cells of the row, not only the one holding the
        // value.
        map.put("colorLevel", "row");
        return AviatorRuntimeJavaType.valueOf(map);
    }

    @Override
    public String getName() {
        // Distinct from "fontbold", so both the cell and row versions can be registered side by
        // side.
        return "rowfontbold";
    }

}
