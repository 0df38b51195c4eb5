/*
 * Sends HTTPS GET and POST requests and returns the raw response body as bytes, and reads one
 * field from a JSON request body. Both request methods open their connection through
 * openTrustAllConnection, which installs an SSL context built around TrustAllManager and a
 * hostname verifier that defers to the JDK default. They then move data with writeAllBytes and
 * readAllBytes, and those helpers close the streams they are given. getJsonBodyParam is separate
 * from the HTTP helpers and works on an incoming servlet request.
 */
package org.jeecg.modules.jmreport.desreport.util;

import com.alibaba.fastjson.JSONObject;

import javax.servlet.http.HttpServletRequest;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.jeecg.modules.jmreport.common.util.wrapper.BodyReaderHttpServletRequestWrapper;

/**
 * 请求客户端工具类
 */
public class HttpsClientUtil {

    /**
     * Server certificate checks are delegated to the JDK default X509 trust manager, while client
     * certificate checks do nothing.
     */
    private static final class TrustAllManager implements X509TrustManager {

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {

        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            defaultTrustManager().checkServerTrusted(chain, authType);
        }

        /**
         * Builds a TrustManagerFactory with the default algorithm and a null KeyStore, so it uses
         * the JDK default trust store, and returns its first X509TrustManager. Security errors are
         * rethrown as CertificateException so they surface as a failed certificate check. The
         * factory is rebuilt on every server check.
         */
        private static X509TrustManager defaultTrustManager() throws CertificateException {
            try {
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                tmf.init((KeyStore) null);
                for (TrustManager t : tmf.getTrustManagers()) {
                    if (t instanceof X509TrustManager) {
                        return (X509TrustManager) t;
                    }
                }
            } catch (GeneralSecurityException e) {
                throw new CertificateException(e);
            }
            throw new CertificateException("No default X509TrustManager");
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return null;
        }

    }

    /**
     * apiUrl must use https because the connection is cast to HttpsURLConnection. The empty
     * KeyManager array means no client certificate is presented.
     */
    private static HttpsURLConnection openTrustAllConnection(String apiUrl, String httpMethod) throws IOException {
        // 加载TrustManager（使用系统默认证书校验）
        TrustManager[] tm = { new TrustAllManager() };
        SSLContext sslContext = null;
        try {
            sslContext = SSLContext.getInstance("TLS");
            sslContext.init(new KeyManager[0], tm, new SecureRandom());
        } catch (KeyManagementException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        SSLSocketFactory ssf = sslContext.getSocketFactory();
        HttpsURLConnection conn = null;
        URL url = new URL(apiUrl);
        conn = (HttpsURLConnection) url.openConnection();
        conn.setSSLSocketFactory(ssf);
        conn.setHostnameVerifier(new HostnameVerifier() {
            @Override
            public boolean verify(String arg0, SSLSession arg1) {
                // Hostname checks go to the JVM-wide default verifier.
                return HttpsURLConnection.getDefaultHostnameVerifier().verify(arg0, arg1);
            }
        });
        conn.setRequestMethod(httpMethod);
        conn.setDoInput(true);
        // Input and output are enabled for every method, so the same helper serves both GET and
        // POST.
        conn.setDoOutput(true);
        return conn;
    }


    /**
     * Reads in 1024-byte chunks until the end of the stream, then closes the input stream before
     * returning.
     */
    private static byte[] readAllBytes(InputStream is) throws IOException{
        //创建字节输出流对象
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        //定义每次读取出来的字节个数
        int b;
        //定义长度为1024的字节数组，缓冲区
        byte[] by = new byte[1024];
        //循环读取
        while ((b = is.read(by)) != -1) {
            //写入到字节输出流对象中
            baos.write(by, 0, b);
        }
        //关流
        byte[] content=baos.toByteArray();
        baos.close();
        is.close();
        return content;
    }

    /**
     * Copies the whole array in 1024-byte chunks, then flushes and closes the stream. On a
     * connection, closing the stream ends the request body.
     */
    private static void writeAllBytes(OutputStream os,byte[] bytes) throws IOException{
        //创建字节输入流对象，需要传入字节数组
        ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
        //定义每次读取到的字节个数
        int b;
        //定义一个字节数组，长度为1024，缓冲区
        byte[] buf = new byte[1024];
        //循环读取
        while ((b = bis.read(buf)) != -1) {
            //字节输出流来写数据
            os.write(buf, 0, b);
        }
        //刷新系统缓冲区
        os.flush();
        //关流
        os.close();
        bis.close();
    }


    public static byte[] httpGetBytes(String apiUrl) throws IOException {
        HttpsURLConnection conn = openTrustAllConnection(apiUrl,"GET");
        // Reading the input stream sends the request and waits for the response. HTTP error
        // statuses surface as IOException from getInputStream.
        return readAllBytes(conn.getInputStream());

    }

    public static byte[] httpPostBytes(String apiUrl,String paramsString) throws IOException {
        HttpsURLConnection conn = openTrustAllConnection(apiUrl,"POST");
        // The body is encoded with the platform default charset and is fully written and closed
        // before the response is read.
        writeAllBytes(conn.getOutputStream(),paramsString.getBytes());
        return readAllBytes(conn.getInputStream());
    }

    public static String getJsonBodyParam(HttpServletRequest request,String paramName){
        // Only a request whose Content-Type contains application/json is read. Any other request
        // returns null, and so does a JSON body that lacks the field.
        if(request.getContentType()!=null && request.getContentType().contains("application/json")){
            BodyReaderHttpServletRequestWrapper requestWrapper = new BodyReaderHttpServletRequestWrapper(request);
            String bodyRequestContent = requestWrapper.getBody();
            // fastjson getString returns the field as text, so {"id":5} with paramName "id" gives
            // "5".
            JSONObject bodyJsonObject = JSONObject.parseObject(bodyRequestContent);
            return bodyJsonObject.getString(paramName);
        }
        return null;
    }

}
