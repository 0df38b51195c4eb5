/*
 * Sends HTTPS GET and POST requests with HttpsURLConnection and returns the whole response body as
 * bytes. openTrustedConnection builds a TLS context whose trust manager hands server-certificate
 * checks to the JDK default trust manager. Its hostname verifier likewise defers to the default
 * one. httpPost writes its body through writeBytes before readAll reads the response, and those
 * helpers close the streams they use.
 */
package org.jeecg.modules.jmreport.desreport.util;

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

/**
 * 基于 HttpsURLConnection 和 JDK 的 HTTPS 工具类
 *
 */
public class HttpsUtil {

    private static HttpsURLConnection openTrustedConnection(String url, String method) throws IOException {
        SSLContext sslContext = null;
        try {
            sslContext = SSLContext.getInstance("TLS");
            // 使用系统默认证书校验
            TrustManager[] tm = {new TrustAllManager()};
            // An empty key-manager array is passed instead of null, so no client certificate is
            // offered.
            sslContext.init(new KeyManager[0], tm, new SecureRandom());
        } catch (KeyManagementException e1) {
            e1.printStackTrace();
        } catch (NoSuchAlgorithmException e2) {
            e2.printStackTrace();
        }
        // 从上述SSLContext对象中得到SSLSocketFactory对象
        SSLSocketFactory ssf = sslContext.getSocketFactory();
        URL urlObj = new URL(url);
        HttpsURLConnection conn = (HttpsURLConnection) urlObj.openConnection();
        conn.setSSLSocketFactory(ssf);
        // The verifier only delegates to the default hostname verifier, so hostname checks match
        // the platform default.
        conn.setHostnameVerifier(new HostnameVerifier() {
            @Override
            public boolean verify(String arg0, SSLSession arg1) {
                return HttpsURLConnection.getDefaultHostnameVerifier().verify(arg0, arg1);
            }
        });
        conn.setRequestMethod(method);
        conn.setDoInput(true);
        // Output is enabled for GET as well, but only httpPost writes a body.
        conn.setDoOutput(true);
        return conn;
    }

    /**
     * Reads to end of stream in 1024-byte steps, then closes both the buffer and the given input
     * stream.
     */
    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len = 0;
        while ((len = in.read(buffer)) != -1) {
            baos.write(buffer, 0, len);
        }
        byte[] bytes = baos.toByteArray();
        baos.close();
        in.close();
        return bytes;
    }

    /**
     * Closing the output stream here completes the request body, which must happen before httpPost
     * calls getInputStream.
     */
    private static void writeBytes(OutputStream out, byte[] content) throws IOException {
        ByteArrayInputStream in = new ByteArrayInputStream(content);
        byte[] buffer = new byte[1024];
        int len = 0;
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
        out.flush();
        out.close();
        in.close();
    }

    /**
     * 通过 HTTPS GET 请求
     *
     * @param url 第三方接口地址
     * @return byte数组
     * @throws IOException
     */
    public static byte[] httpGet(String url) throws IOException {
        HttpsURLConnection conn = openTrustedConnection(url, "GET");
        return readAll(conn.getInputStream());
    }

    /**
     * 通过 HTTPS POST 请求
     *
     * @param url  第三方接口
     * @param data 传参字符串
     * @return byte数组
     * @throws IOException
     */
    public static byte[] httpPost(String url, String data) throws IOException {
        HttpsURLConnection conn = openTrustedConnection(url, "POST");
        OutputStream out = conn.getOutputStream();
        // getBytes encodes the body with the platform default charset.
        writeBytes(out, data.getBytes());
        return readAll(conn.getInputStream());
    }

    // 创建证书信任管理器类
    private static final class TrustAllManager implements X509TrustManager {
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType)
                throws CertificateException {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType)
                throws CertificateException {
            // Server chains are checked against a default trust manager rebuilt on every call.
            // Initialising the factory with a null KeyStore makes it use the JDK's default trust
            // store.
            defaultTrustManager().checkServerTrusted(chain, authType);
        }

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
            // When the factory offers no X509TrustManager or fails, CertificateException is thrown
            // and the handshake is rejected.
            throw new CertificateException("No default X509TrustManager");
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return null;
        }
    }
}
