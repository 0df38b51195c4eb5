/*
 * Converts a JDBC-style row map into a new map with lower-case keys, reading Clob, Blob and byte[]
 * values into Strings. normalizeResultMap calls clobToString for Clob values.
 */
package org.jeecg.modules.online.desform.export;

import java.io.IOException;
import java.io.Reader;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

public class SqlResultUtils {

    public static Map<String,Object> normalizeResultMap(Map<String,Object> input){
        // A new map is always returned, empty for null or empty input. Keys that differ only in
        // case collide, and whichever one the input iterates last wins.
        Map<String,Object> result = new HashMap<>();
        if(input==null || input.isEmpty()){
            return result;
        }
        for(String key :input.keySet()){
            Object value = input.get(key);
            if(value instanceof Clob){
                value = clobToString((Clob) value);
            }
            else if(value instanceof byte[]){
                // Raw byte arrays are decoded with the platform default charset, whereas Blobs
                // below are decoded as UTF-8.
                value = new String((byte[]) value);
            }
            else if (value instanceof Blob) {
                if(value!=null){
                    // If reading the Blob fails, the stack trace is printed and the Blob object
                    // itself is kept as the value.
                    try{
                        Blob blob = (Blob)value;
                        int len = (int)blob.length();
                        byte[] bts = blob.getBytes(1,len);
                        value = new String(bts,"UTF-8");
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }

            //返回字段全部转为小写
            result.put(key.toLowerCase(),value);
        }
        return result;
    }

    /**
     * Clob类型转String类型
     */
    public static String clobToString(Clob clob) {
        String reString = "";
        try {
            Reader reader = clob.getCharacterStream();
            // The buffer is sized to the Clob's length in characters and filled in a loop, because
            // a single read may return fewer characters than asked. The loop stops at the buffer's
            // end or at end of stream. Any IO or SQL error leaves the result as the empty string.
            char[] cs = new char[(int)clob.length()];
            int len = 0, n;
            while (len < cs.length && (n = reader.read(cs, len, cs.length - len)) != -1) {
                len += n;
            }
            reString = new String(cs, 0, len);
            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return reString;
    }

}
