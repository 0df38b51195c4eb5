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
        Map<String,Object> result = new HashMap<>();
        if(input==null || input.isEmpty()){
            return result;
        }
        for(String key :input.keySet()){
            Object v = input.get(key);
            if(v instanceof Clob){
                v = clobToString((Clob) v);
            }
            else if(v instanceof byte[]){
                v = new String((byte[]) v);
            }
            else if (v instanceof Blob) {
                if(v!=null){
                    try{
                        Blob f = (Blob)v;
                        int len = (int)f.length();
                        byte[] bts = f.getBytes(1,len);
                        v = new String(bts,"UTF-8");
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }

            //返回字段全部转为小写
            result.put(key.toLowerCase(),v);
        }
        return result;
    }

    /**
     * Clob类型转String类型
     */
    public static String clobToString(Clob clob) {
        String reString = "";
        try {
            Reader r = clob.getCharacterStream();
            char[] cs = new char[(int)clob.length()];
            int len = 0, n;
            while (len < cs.length && (n = r.read(cs, len, cs.length - len)) != -1) {
                len += n;
            }
            reString = new String(cs, 0, len);
            r.close();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return reString;
    }

}
