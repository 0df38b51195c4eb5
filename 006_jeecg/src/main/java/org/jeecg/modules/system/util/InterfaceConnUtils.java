/*
 * Static helpers that POST JSON to remote HTTP services and parse the JSON reply. The base URL
 * lives in a static field that Spring fills through an instance setter when the component is
 * created, so doPost works only after the bean has been initialised. doPost sends a JSON array to
 * that base URL plus a path, using Basic authentication, and returns an empty array if anything
 * fails. doPostToBearer first fetches an access token from a second URL, then sends a JSON object
 * with that token as a Bearer header, reusing one client and one timeout config for both calls.
 */
package org.jeecg.modules.system.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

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
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class InterfaceConnUtils {

    /** The ERP's U8Server API (setting u8server.url). */
    private static String serverUrl;

    @Value("${u8server.url}")
    public void setServerUrl(String url) {
        serverUrl = url;
    }

    public static JSONArray doPost(JSONArray json,String url) {
        // This empty array is what the caller gets if sending the request, reading the reply or
        // parsing it throws.
        JSONArray onejb = new JSONArray();
        //创建httpclient对象
        HttpClient httpClient = new DefaultHttpClient() ;
        //创建post方式请求对象
        HttpPost httpPost = new HttpPost(serverUrl + url) ;
        httpPost.setHeader("Content-Type", "application/json");
        String tokenCode = "YOUR_API_USER:YOUR_API_SECRET";
        byte[] tokenByte = org.apache.commons.codec.binary.Base64.encodeBase64(tokenCode.getBytes());
        String tokenStr = new String(tokenByte);
        String token = "Basic " + tokenStr;
        String encoding ="";
        try {
            // UTF-8 is a standard charset that every Java runtime must support, so this catch does
            // not fire in practice.
            encoding =  DatatypeConverter.printBase64Binary( ("YOUR_U8_USER:YOUR_U8_PASSWORD").getBytes("UTF-8") );
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        httpPost.setHeader("Authorization", "Basic "+encoding);

        // The array is serialised to JSON text and encoded as UTF-8 for the request body.
        StringEntity entity = new StringEntity(json.toString(),"utf-8");
        entity.setContentEncoding("utf-8");
        entity.setContentType("application/json");
        httpPost.setEntity(entity);
            // 配置请求的超时设置
            RequestConfig.Builder customReqConf = RequestConfig.custom();
            // All timeouts are in milliseconds: 50 s to connect, 50 s between received data
            // packets, and 60 s to lease a connection.
            customReqConf.setConnectTimeout(50000);
            customReqConf.setSocketTimeout(50000);
            customReqConf.setConnectionRequestTimeout(60000);
            httpPost.setConfig(customReqConf.build());
            //执行请求操作，并拿到结果（同步阻塞）
        try {
            HttpResponse response = httpClient.execute(httpPost);
            String resultStr = EntityUtils.toString(response.getEntity(),"UTF-8");
            // The reply body is parsed whatever the HTTP status is. If the body is not a JSON
            // array, the parse throws and the catch below leaves the empty array in place.
            onejb = JSONArray.parseArray(resultStr);
            System.out.println("返回消息内容：" + onejb);
        } catch (Exception e){
            // Failures are only printed, not rethrown, so the caller cannot tell a failed call
            // from an empty reply.
            e.printStackTrace();
        }
        return onejb;
    }

    /**
     * Posts the JSON body to url with a bearer token that tokenUrl hands out (its reply's
     * access_token) and returns the reply. title names the interface in the log.
     */
    public static JSONObject doPostToBearer(JSONObject json, String url, String tokenUrl, String title) {
        // One config object sets the same timeouts on both the token request and the data request.
        RequestConfig config = RequestConfig.custom().setConnectTimeout(50000).setSocketTimeout(50000)
                .setConnectionRequestTimeout(60000).build();
        // try-with-resources closes the client, and with it the connections of both requests, on
        // every exit path.
        try (org.apache.http.impl.client.CloseableHttpClient client = org.apache.http.impl.client.HttpClients.createDefault()) {
            HttpPost tokenPost = new HttpPost(tokenUrl);
            tokenPost.setConfig(config);
            // The token request is an empty POST, with no headers or body added here.
            String tokenReply = EntityUtils.toString(client.execute(tokenPost).getEntity(), "UTF-8");
            // A reply that is not valid JSON makes fastjson throw JSONException. That is not an
            // IOException, so it escapes the catch below unwrapped.
            String token = JSONObject.parseObject(tokenReply).getString("access_token");
            HttpPost httpPost = new HttpPost(url);
            httpPost.setConfig(config);
            httpPost.setHeader("Authorization", "Bearer " + token);
            StringEntity entity = new StringEntity(json.toJSONString(), "utf-8");
            entity.setContentType("application/json");
            httpPost.setEntity(entity);
            String resultStr = EntityUtils.toString(client.execute(httpPost).getEntity(), "UTF-8");
            System.out.println(title + "返回消息内容：" + resultStr);
            return JSONObject.parseObject(resultStr);
        } catch (java.io.IOException e) {
            // Only I/O failures are wrapped. The title is prefixed to the message so the log shows
            // which interface failed.
            throw new RuntimeException(title + e.getMessage(), e);
        }
    }
}
