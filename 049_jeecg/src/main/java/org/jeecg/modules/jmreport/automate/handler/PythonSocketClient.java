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

import lombok.extern.slf4j.Slf4j;

import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.jeecg.modules.jmreport.common.vo.Result;

/**
 * 发送指令到python服务端并接收结果
 */
@Slf4j
public class PythonSocketClient {
    String host = "127.0.0.1";
    int port = 7065;

    /**
     * 为空或无效时使用默认 host/port
     * @param host
     * @param port
     */
    public PythonSocketClient(String host, Integer port) {
        if (OkConvertUtils.isNotEmpty(host)) {
            this.host = host;
        }
        if (OkConvertUtils.isNotEmpty(port) && port > 0) {
            this.port = port;
        }
    }

    /**
     * 发送socket请求
     *
     * @param message 发送内容
     * @return 服务端返回的Result
     */
    public Result<?> sendRequest(String message) {
        log.debug("发送内容(String)：" + message);
        log.info("调用远程接口:host=>" + host + ",port=>" + port);
        //try-with-resources方式
        try (Socket socket = new Socket(host, port)) {
            //从Socket建立一个输出流
            OutputStream os = socket.getOutputStream();
            //将outputstream转成printstream
            PrintStream ps = new PrintStream(os, false, StandardCharsets.UTF_8.name());
            //发送请求
            ps.print(message);
            // The literal "over" follows the message with no separator or newline and marks the
            // end of the request for the server.
            ps.print("over");
            //接收
            InputStream is = socket.getInputStream();
            BufferedReader br = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            String line = null;
            // Reading stops only when the server closes its side, so the reply is the whole
            // stream; lines are rejoined with \n.
            while ((line = br.readLine()) != null) {
                sb.append(line).append('\n');
            }
            System.out.println("接收数据：" + sb);
            Result<?> rtn = JSONObject.parseObject(sb.toString(), Result.class, Feature.OrderedField);
            log.info("远程接口调用结束");
            return rtn;
        } catch (IOException e) {
            log.error(e.getMessage(), e);
        }
        // Connection or I/O failures, such as a server that is not yet listening, return this
        // error Result, which makes connectClient keep retrying.
        return Result.error("error");
    }


}
