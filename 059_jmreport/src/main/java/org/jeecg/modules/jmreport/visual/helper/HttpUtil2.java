/*
 * Thin HTTP and JDBC-result helpers. httpGet and the two httpPost methods send requests through
 * HttpClientUtil with an optional token, log failures, and return null instead of throwing. The
 * JSONObject overload copies its entries into a map and calls the Map overload. downloadFile
 * fetches a whole response body as bytes and writes it to a file. convertResultKeys normalises
 * query rows, using clobToString for CLOB values.
 */
package org.jeecg.modules.jmreport.visual.helper;

import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jeecg.modules.jmreport.desreport.util.HttpClientUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpHeaders;
import org.springframework.http.ResponseEntity;

public class HttpUtil2 {

    private static final Logger logger = LoggerFactory.getLogger(HttpUtil2.class);

    /**
     * Http Get请求
     * @param url
     * @param token
     * @return
     */
    public static String httpGet(String url, String token) {
        String result = null;
        HttpHeaders headers = new HttpHeaders();
        // 请求头
        if (token != null) {
            // The same token is sent under both header names; a null token sends neither.
            headers.add("token", token);
            headers.add("X-Access-Token", token);
        }
        ResponseEntity<String> responseEntity = null;
        try {
            responseEntity = HttpClientUtil.getWithHeaders(url, headers, String.class);
        } catch (Exception e) {
            logger.error(" GET 请求url= " + url + " , 异常 ERROR= " + e.getMessage());
            // Any exception from the request is logged with the URL and turned into null, so a
            // null result can mean either a failed request or a response without a body.
            return null;
        }
        result = responseEntity.getBody();
        return result;
    }

    /**
     * Http Post请求
     * @param url
     * @param token
     * @param params
     * @return
     */
    public static String httpPost(String url, String token, Map<String, Object> params) {
        String result = null;
        // 请求头
        HttpHeaders headers = new HttpHeaders();
        if (token != null) {
            headers.add("token", token);
            headers.add("X-Access-Token", token);
        }

        if(params == null) {
            // Replacing a null map with an empty one means HttpClientUtil never receives null
            // params.
            params = new HashMap<>();
        }

        ResponseEntity<String> responseEntity = null;
        try {
            responseEntity = HttpClientUtil.postWithHeaders(url, headers, params, String.class);
        } catch (Exception e) {
            logger.error(" POST 请求url= " + url + " , 异常 ERROR: " + e.getMessage());
            return null;
        }

        result = responseEntity.getBody();
        return result;
    }

    /**
     * Http Post请求
     * @param url
     * @param token
     * @param params
     * @return
     */
    public static String httpPost(String url, String token, JSONObject params) {
        Map<String, Object> paramsMap = new HashMap<>();
        if(params != null) {
            // Shallow copy: nested JSON values are passed on as the same objects.
            for(Map.Entry<String, Object> entry : params.entrySet()) {
                paramsMap.put(entry.getKey(), entry.getValue());
            }
        }
        return httpPost(url, token, paramsMap);
    }

    public static void downloadFile(String url, File file) {
        // The whole body is loaded into memory before writing. Exceptions from this fetch are not
        // caught here and reach the caller, unlike I/O errors while writing.
        byte[] responseEntity = HttpClientUtil.getForEntity(url, byte[].class).getBody();
        InputStream inputStream = null;
        OutputStream os = null;
        try {
            inputStream = new ByteArrayInputStream(responseEntity);
            //创建一个文件
            os = new FileOutputStream(file);
            //创建一个缓冲区
            byte buffer[] = new byte[1024];
            //判断输入流中的数据是否已经读完的标识
            int len = 0;
            //循环将输入流读入到缓冲区当中，返回-1表示数据已读完
            while ((len = inputStream.read(buffer, 0, buffer.length)) != -1) {
                //使用FileOutputStream输出流将缓冲区的数据写入到文件当中
                os.write(buffer, 0, len);
            }
            // Write errors are printed, not rethrown, so the caller gets no signal that the file
            // may be incomplete.
            os.flush();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Each stream is closed in its own try, so a failure closing one still lets the other
            // close.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // 关闭文件输出流
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 数据key值全小写
     * @param list
     * @return
     */
    public static List<Map<String, Object>> convertResultKeys(List<Map<String, Object>> list) {
        List<Map<String, Object>> resultList = new ArrayList<>();
        // Null rows are skipped, so the result can be shorter than the input.
        for(Map<String, Object> map : list) {
            if(map == null) {
                continue;
            }
            Map<String, Object> resultMap = new LinkedHashMap<>();
            for(String key : map.keySet()) {
                Object value = map.get(key);
                // Large-object values become strings: CLOB through clobToString, byte arrays with
                // the platform default charset, and BLOB as UTF-8. If reading a BLOB fails, the
                // Blob object itself is kept.
                if(value instanceof Clob) {
                    Clob clob = (Clob)value;
                    value = clobToString(clob);
                } else if(value instanceof byte[]) {
                    byte[] bytes = (byte[]) value;
                    value = new String(bytes);
                }  else if(value instanceof Blob) {
                    if(value != null) {
                        try {
                            Blob blob = (Blob) value;
                            value = new String(blob.getBytes(1, (int) blob.length()), "UTF-8");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                // Keys that differ only in case collide after lowercasing; the later value
                // replaces the earlier one, and the entry keeps its first position.
                String ky = key.toLowerCase();
                if(value != null) {
                    String sval = value.toString();
                    // Values whose text ends in a dot followed only by zeros are replaced by that
                    // text. For example, Double 5.0 becomes "5.0" and BigDecimal 1.00 becomes
                    // "1.00", while 12.50 keeps its type.
                    if(sval.matches("^[\\s\\S]*\\.0+$")) {
                        //以.0结尾的值转为字符串
                        value = value.toString();
                    }
                }
                resultMap.put(ky, value);
            }
            resultList.add(resultMap);
        }
        return resultList;
    }

    /**
     * clob转字符串
     * @param clob
     * @return
     */
    public static String clobToString(java.sql.Clob clob) {
        String reString = "";
        try {
            Reader is = clob.getCharacterStream();
            // The buffer is sized from the CLOB length cast to int. The loop keeps reading because
            // a single read may return fewer characters than requested.
            char[] str = new char[(int) clob.length()];
            int off = 0, n;
            while (off < str.length && (n = is.read(str, off, str.length - off)) != -1) {
                off += n;
            }
            // off trims the string to the characters actually read if the stream ends early; on
            // any SQL or I/O error, the method returns "".
            reString = new String(str, 0, off);
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return reString;
    }
}
