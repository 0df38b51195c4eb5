package org.jeecg.config;

import com.alibaba.fastjson.JSONArray;

import java.io.UnsupportedEncodingException;

import javax.xml.bind.DatatypeConverter;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class InterfaceConnUtils {

    /**
     * Sends the array as a JSON body and parses the reply as a JSON array. Any exception while
     * sending, reading or parsing is printed and swallowed, so the caller gets the empty array
     * built here.
     */
    public static JSONArray doPost(JSONArray json,String url) {
        JSONArray onejb = new JSONArray();
        //创建httpclient对象
        HttpClient httpClient = new DefaultHttpClient() ;
        //创建post方式请求对象
        HttpPost httpPost = new HttpPost("http://203.0.113.10:8087/api/U8Server/" + url) ;
        httpPost.setHeader("Content-Type", "application/json");
        String tokenCode = "YOUR_API_USER:YOUR_API_SECRET";
        byte[] tokenByte = org.apache.commons.codec.binary.Base64.encodeBase64(tokenCode.getBytes());
        String tokenStr = new String(tokenByte);
        String token = "Basic " + tokenStr;
        String encoding ="";
        try {
            // UTF-8 is a charset every Java runtime must support, so this catch never runs in
            // practice.
            encoding =  DatatypeConverter.printBase64Binary( ("YOUR_U8_USER:YOUR_U8_PASSWORD").getBytes("UTF-8") );
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // The header value is "Basic " plus Base64 of "user:password"; for example "ab:cd" becomes
        // "Basic YWI6Y2Q=".
        httpPost.setHeader("Authorization", "Basic "+encoding);

        StringEntity entity = new StringEntity(json.toString(),"utf-8");
        entity.setContentEncoding("utf-8");
        entity.setContentType("application/json");
        httpPost.setEntity(entity);
            // 配置请求的超时设置
            RequestConfig.Builder customReqConf = RequestConfig.custom();
            // All values are milliseconds: 50 s to connect, 50 s of silence allowed between data
            // packets, and 60 s to obtain a pooled connection.
            customReqConf.setConnectTimeout(50000);
            customReqConf.setSocketTimeout(50000);
            customReqConf.setConnectionRequestTimeout(60000);
            httpPost.setConfig(customReqConf.build());
            //执行请求操作，并拿到结果（同步阻塞）
        try {
            HttpResponse response = httpClient.execute(httpPost);
            String resultStr = EntityUtils.toString(response.getEntity(),"UTF-8");
            onejb = JSONArray.parseArray(resultStr);
            System.out.println("返回消息内容：" + onejb);
        } catch (Exception e){
            e.printStackTrace();
        }
        return onejb;
    }
}
