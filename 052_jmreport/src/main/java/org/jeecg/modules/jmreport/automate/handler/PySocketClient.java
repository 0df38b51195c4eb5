/*
 * A minimal client for the Python socket servers started by the exec handler. Each request opens a
 * new connection, writes the text followed by a terminator, reads the whole reply until the server
 * closes the connection, and parses it as a JSON Result.
 */
package org.jeecg.modules.jmreport.automate.handler;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.jeecg.modules.jmreport.common.vo.Result;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * socket 客户端, 用于交互python socket 服务
 */
public class PySocketClient {
    private final static Logger logger = LoggerFactory.getLogger(PySocketClient.class);

    // 地址
    String host = "127.0.0.1";
    // 端口
    int port = 7065;
    public PySocketClient(String host, Integer port) {
        if (OkConvertUtils.isNotEmpty(host)) {
            this.host = host;
        }
        if (OkConvertUtils.isNotEmpty(port) && port > 0) {
            this.port = port;
        }
    }
    public Result<?> sendRequest(String content){
        logger.debug("调用远程接口:content={}, host=>{}, port:{}", content, this.host, this.port);
        // A new socket is used per request, and it closes when the reply has been read.
        try (Socket socket = new Socket(this.host, this.port)) {

            OutputStream os = socket.getOutputStream();//字节输出流
            PrintStream out = new PrintStream(os, false, StandardCharsets.UTF_8.name());//打印流
            out.print(content);
            // "over" is appended as the end-of-request marker that the server waits for.
            out.print("over");


            InputStream is = socket.getInputStream();
            BufferedReader br = new BufferedReader(new InputStreamReader(is,
                    StandardCharsets.UTF_8));
            StringBuilder result = new StringBuilder();
            String line;
            // Reading stops only when the server closes its side, so the server must close after
            // replying.
            while ((line = br.readLine()) != null) {
                result.append(line).append('\n');
            }
            logger.debug("接收数据："+result);
            return JSONObject.parseObject(result.toString(), Result.class, Feature.OrderedField);

        } catch (IOException e) {
            logger.error(e.getMessage(), e);
        }
        // Connection or I/O failures are logged and reported as a generic error Result. This is
        // what the startup polling sees while the server is not listening yet.
        return Result.error("error");
    }
}
