/*
 * Runs bundled Python scripts from the classpath folder /script and, for socket-style scripts,
 * keeps one client per script path to talk to the server that script starts. Script names resolve
 * to filesystem paths. When a script sits inside a jar, it is first copied out to a temp folder
 * under user.dir, which destroy removes at shutdown. execScript runs a script only if its name is
 * on the allow list and its content matches the bundled copy, then parses the JSON Result printed
 * between end markers. openSocketClient starts a script in a background thread and polls it until
 * it answers a connection test.
 */
package org.jeecg.modules.jmreport.automate.handler;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.jeecg.modules.jmreport.automate.conf.JimuRepAutomateConfig;
import org.jeecg.modules.jmreport.common.expetion.JimuReportException;
import org.jeecg.modules.jmreport.common.util.CommandUtil;
import org.jeecg.modules.jmreport.common.util.FileUtil;
import org.jeecg.modules.jmreport.common.vo.Result;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 *  启动外部的python脚本任务的处理类
 */
@Component("pyExecHandler")
public class PyExecHandler implements DisposableBean {
    private final static Logger logger = LoggerFactory.getLogger(PyExecHandler.class);

    /**
     * Script output between the first and last occurrence of this marker is taken as the JSON
     * result. For example, "log$JM$END${...}$JM$END$" yields "{...}".
     */
    private static final String endMarker = "$JM$END$";

    /**
     * Relative to user.dir. For user.dir "/app" and "auto_export.py", the copy lands at
     * "/app/tmp/.scr/auto_export.py".
     */
    private static final String scriptTempDir = "/tmp/.scr/";

    // 维护 socket 数组
    private static final Map<String, PySocketClient> socketClients = new ConcurrentHashMap<>();

    /**
     * File names execScript may run, checked together with a content match against the bundled
     * resource of the same name.
     */
    private static final List<String> allowedScripts = new ArrayList<>();

    static {
        allowedScripts.add("auto_export.py");
        allowedScripts.add("group_render.py");
        allowedScripts.add("group_render_socket.py");
        allowedScripts.add("linux_printer.py");
        allowedScripts.add("win_printer.py");
    }

    /**
     * Supplies the interpreter path used by execScript.
     */
    @Autowired
    JimuRepAutomateConfig automateConfigBean;

    /**
     * Maps each name to its resolved path. A null array gives an empty map, and an unknown name
     * makes the whole call throw.
     */
    public Map<String, String> resolveScriptPaths(String... scriptNames) {
        Map<String, String> resp = new HashMap<>();
        if (null == scriptNames) {
            return resp;
        }
        for (String scriptName : scriptNames) {
            resp.put(scriptName, resolveScriptPath(scriptName));
        }
        return resp;
    }

    public String resolveScriptPath(String scriptName) {
        // The lookup is done on the classpath, so only scripts packaged under /script can be
        // resolved.
        URL scriptFileURL = this.getClass().getResource("/script/" + scriptName);
        if (null == scriptFileURL) {
            throw new RuntimeException("您目前无法使用该功能");
        }
        // 从 jar 包中解析来的path可能出现问题，要特殊解决一下
        String scriptPath = Objects.requireNonNull(scriptFileURL).getPath();
        if (null == scriptPath || scriptPath.isEmpty()) {
            throw new RuntimeException("您目前无法使用该功能");
        }
        // 对从jar中加载的文件要特殊处理
        if (scriptPath.trim().startsWith("file:") && scriptPath.contains("jar!")) {
            scriptPath = System.getProperty("user.dir") + (scriptTempDir + scriptName);
            File scriptFile = new File(scriptPath);
            if (!scriptFile.exists()) {
                // 把文件 copy 出来
                InputStream scriptIs = this.getClass().getResourceAsStream("/script/" + scriptName);
                try {
                    FileUtil.writeToFile(scriptIs, scriptPath);
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
        } else {
            // For a plain file resource, the URL is turned into an absolute path. The URL's own
            // path is kept if that file does not exist.
            try {
                File file = new File(scriptFileURL.toURI());
                if (file.exists()) {
                    scriptPath = file.getAbsolutePath();
                }
            } catch (URISyntaxException e) {
                throw new RuntimeException(e);
            }
        }
        return scriptPath;
    }

    /**
     * 当系统停止时触发, 删除临时文件
     */
    @Override
    public void destroy() {
        // 删除创建的临时文件路径
        String tempScriptDir = System.getProperty("user.dir") + (scriptTempDir);
        // Removing the copies means the next start writes fresh ones from the jar.
        FileUtil.deleteDir(tempScriptDir);
    }

    /**
     * 打开 socket 客户端， 如果已打开则直接返回
     *
     * @param scriptPath 脚本路径
     * @param host       socket 监听地址
     * @param port       监听端口
     * @return socket客户端
     */
    public PySocketClient openSocketClient(String scriptPath, String host, int port) {
        // Clients are keyed by script path, so one script path maps to one host and port for as
        // long as it stays registered.
        PySocketClient pySocketClient;
        if (socketClients.containsKey(scriptPath)) {
            // socket 服务已开启
            pySocketClient = socketClients.get(scriptPath);
        } else {
            // 异步启动脚本
            new Thread(() -> {
                // The server script receives its listen address as -h and -p. The thread lives
                // until execScript returns, and then the client is unregistered unless the result
                // allows it to stay.
                List<String> args = new ArrayList<>(Arrays.asList("-h", host, "-p", port + ""));
                Result result = execScript(scriptPath, args.toArray(new String[0]));
                // code 为 48、98 时保留已登记的客户端
                if (!(result.isSuccess() || result.getCode() == 48 || result.getCode() == 98)) {
                    socketClients.remove(scriptPath);
                }
            }).start();

            // 绑定客户端 socket地址
            pySocketClient = new PySocketClient(host, port);
            // The client is registered before the server is up, so a caller arriving after this
            // put reuses it instead of starting the script again.
            socketClients.put(scriptPath, pySocketClient);

            // 轮询等待服务启动
            try {
                // The limit is checked before each attempt, so there are at most 11 probes 500 ms
                // apart (about 5.5 s) before the client is unregistered and an exception is
                // thrown.
                int tryTimes = 0;
                Result testConnectionResp;
                do {
                    if (tryTimes > 10) {
                        socketClients.remove(scriptPath);
                        throw new JimuReportException("初始化python服务失败，请检查python环境。");
                    }
                    // 休眠时间片 等待启动
                    Thread.sleep(500);
                    // sendRequest returns an error Result while nothing is listening yet, which
                    // keeps the loop polling.
                    testConnectionResp = pySocketClient.sendRequest("ConnTest");
                    tryTimes++;
                } while (!testConnectionResp.isSuccess());
            } catch (InterruptedException ignored) {
            }
        }
        // If the thread is interrupted during polling, the client is returned without a confirmed
        // connection.
        return pySocketClient;
    }

    /**
     * 运行脚本
     *
     * @param scriptPath 脚本路径
     * @param args       参数列表
     * @return 执行结果
     */
    public Result<?> execScript(String scriptPath, String[] args) {
        //执行python命令
        String pyPath = automateConfigBean.getPyPath();
        // An empty configured path falls back to the interpreter on PATH: python.exe when os.name
        // starts with "windows" (case-insensitive), python otherwise.
        if (StringUtils.isEmpty(pyPath)) {
            if (System.getProperty("os.name").toLowerCase().startsWith("windows")) {
                pyPath = "python.exe";
            } else {
                pyPath = "python";
            }
        }
        if (StringUtils.isEmpty(scriptPath)) {
            throw new RuntimeException("脚本目录不能为空");
        }
        // The trust check runs before any process is started.
        if (!isScriptTrusted(scriptPath)) {
            throw new RuntimeException("脚本文件不可信");
        }
        String[] command = new String[]{pyPath, scriptPath};
        try {
            // The interpreter and script form the command, and args are passed to CommandUtil
            // separately.
            String result = CommandUtil.execute(command, args);
            if (result.contains(PyExecHandler.endMarker)) {
                result = result.substring(result.indexOf(PyExecHandler.endMarker) + PyExecHandler.endMarker.length(), result.lastIndexOf(PyExecHandler.endMarker));
                // OrderedField keeps the JSON key order. Success and failure results are both
                // returned as parsed, and a failure is also logged.
                Result execResp = JSONObject.parseObject(result, Result.class, Feature.OrderedField);
                if (execResp.isSuccess()) {
                    return execResp;
                } else {
                    logger.error("执行脚本失败:" + result);
                    return execResp;
                }
            } else {
                // Output without the marker is treated as failure whatever it contains.
                logger.error("执行脚本失败:" + result);
                return Result.error("script exec fail");
            }
        } catch (IOException e) {
            logger.error(e.getMessage(), e);
            // An IOException from running the command is reported as a Python environment problem.
            return Result.error("启动Python引擎失败,请确保python环境正确安装。");
        }
    }


    /**
     * 只允许执行系统中指定文件内容，防止被替换
     *
     * @param scriptPath 脚本路径
     * @return 是否执行
     */
    private boolean isScriptTrusted(String scriptPath) {
        try {
            // Only the file name picks the bundled resource to compare against, so the file's
            // directory does not matter. An unbundled name makes readResource throw.
            String name = FilenameUtils.getName(scriptPath);
            // 获取内容比对
            String originFileContent = readResource("/script/" + name);
            // Both sides are read line by line with the system separator appended, so LF and CRLF
            // copies of the same script compare equal.
            String willExecFileContent = readStream(Files.newInputStream(new File(scriptPath).toPath()));
            return allowedScripts.contains(name) && originFileContent.equals(willExecFileContent);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public static String readResource(String resourcePath) {
        // Throws when the resource is not bundled. A read failure is logged and yields "".
        URL scriptFileURL = PyExecHandler.class.getResource(resourcePath);
        if (null == scriptFileURL) {
            throw new RuntimeException("您目前无法使用该功能");
        }
        try (InputStream inputStream = PyExecHandler.class.getResourceAsStream(resourcePath)) {
            return readStream(inputStream);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
        return "";
    }

    /**
     * Reads UTF-8 text line by line and closes the stream itself. Any read error is logged and
     * yields "".
     */
    private static String readStream(InputStream inputStream) throws IOException {
        StringBuilder content = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                content.append(line).append(System.lineSeparator());
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            return "";
        }
        return content.toString();
    }
}
