/*
 * Copies each JDBC result row into a new map whose keys are lower-cased and whose large values
 * become strings. Clob values are read through their character stream. Byte arrays are decoded
 * with the platform default charset, and Blob values as UTF-8. Null rows are skipped and every
 * other value is copied unchanged.
 */
package org.jeecg.modules.jmreport.desreport.b;

import java.io.IOException;
import java.io.Reader;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 将查询结果中的Clob、Blob、byte[]值转换成字符串，并将列名转为小写
 */
public class ResultConverter {
    private static final Logger LOG = LoggerFactory.getLogger(ResultConverter.class);


    /**
     * 转换查询结果的每一行
     * @param results 查询结果行
     * @return 转换后的行，null行被跳过
     */
    public static List<Map<String, Object>> convertRows(List<Map<String, Object>> results){
        List<Map<String, Object>> convRet = new ArrayList<>();
        for (Map<String, Object> item : results) {
            if(item == null) continue;
            // LinkedHashMap keeps the source map's column order.
            Map<String, Object> subItem = new LinkedHashMap();
            Set<String> keys = item.keySet();
            Object val = null;
            Object convertedVal = null;
            for (String key : keys) {
                val = item.get(key);
                convertedVal = val;
                if (val instanceof java.sql.Clob) {
                    convertedVal = clobToString((java.sql.Clob) val);
                } else if (val instanceof byte[]) {
                    // No charset is given, so the JVM default decodes the bytes.
                    convertedVal = new String((byte[])val);
                } else if (val instanceof java.sql.Blob) {
                    if(val!=null) {
                        try {
                            Blob blob = (Blob) val;
                            // Blob positions start at 1, and the length is cast to int. If reading
                            // fails, convertedVal stays the Blob object itself.
                            convertedVal = new String(blob.getBytes(1, (int) blob.length()), "UTF-8");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                // Columns that differ only by case collapse into one entry, and the later one
                // wins; for example, "Name" and "NAME" both end up under "name".
                subItem.put(key.toLowerCase(), convertedVal);
            }
            convRet.add(subItem);
        }
        return convRet;
    }

    /**
     * 将java.sql.Clob类转换成String类
     * @param clob 待转换的Clob
     * @return String
     */
    public static String clobToString(java.sql.Clob clob) {

        // Returned unchanged when reading throws before the string is built.
        String reString = "";
        try {
            Reader is = clob.getCharacterStream();// 得到流
            // The buffer is sized from the Clob's length in characters, cast to int.
            char[] chars = new char[(int) clob.length()];
            int len = 0, n;
            // read may return fewer chars than asked, so the loop continues until the buffer is
            // full or the stream ends.
            while (len < chars.length && (n = is.read(chars, len, chars.length - len)) != -1) {
                len += n;
            }
            reString = new String(chars, 0, len);
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return reString;

    }


}
