/*
 * Reads the whole request body once, in the constructor, into a UTF-8 byte array, then serves
 * getInputStream, getReader and getBody from that copy so the body can be read more than once. The
 * wrapper must be built before anything else consumes the original request stream, since
 * construction drains it.
 */
package org.jeecg.modules.jmreport.common.util.request;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * 把请求体流缓存起来
 */
public class BodyCachingRequestWrapper extends HttpServletRequestWrapper {

    private final byte[] body;

    public BodyCachingRequestWrapper(HttpServletRequest request) {
        super(request);
        String sessionStream = readBody(request);
        // The body is decoded as UTF-8 text and re-encoded to bytes, so every later view of it is
        // UTF-8.
        body = sessionStream.getBytes(Charset.forName("UTF-8"));
    }

    /**
     * Copies the raw stream into memory with bufferStream, then decodes it as UTF-8 in 1024-char
     * chunks; on IOException the text read so far is returned.
     */
    public String readBody(ServletRequest request) {
        StringBuilder stringBuilder = new StringBuilder();

        try (InputStream inputStream = this.bufferStream(request.getInputStream());
             BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, Charset.forName("UTF-8")))) {
            char[] chars = new char[1024];
            int len;
            while ((len = bufferedReader.read(chars)) > -1) {
                stringBuilder.append(chars, 0, len);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return stringBuilder.toString();
    }

    public InputStream bufferStream(ServletInputStream stream) {

        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        int nRead;
        byte[] data = new byte[1024];
        try {
            // read returns -1 at end of stream; for example, a 2500-byte body is copied in chunks
            // of 1024, 1024 and 452 bytes.
            while ((nRead = stream.read(data)) > -1) {
                buffer.write(data, 0, nRead);
            }
            buffer.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return new ByteArrayInputStream(buffer.toByteArray());

    }

    @Override
    public BufferedReader getReader() {
        return new BufferedReader(new InputStreamReader(getInputStream(), Charset.forName("UTF-8")));
    }

    @Override
    public ServletInputStream getInputStream() {
        // Each call builds a new stream over the same body array, so every caller starts reading
        // at byte 0.
        final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(body);

        return new ServletInputStream() {
            @Override
            public int read() {
                return byteArrayInputStream.read();
            }

            public boolean isFinished() {
                return false;
            }

            public boolean isReady() {
                return false;
            }

            public void setReadListener(ReadListener readListener) {
            }
        };
    }

    /**
     * Decodes the cached bytes again on each call; an empty body gives "".
     */
    public String getBody() {
        return new String(this.body, Charset.forName("UTF-8"));
    }

}
