/*
 * Runs bundled Python scripts and manages long-lived Python socket servers for the report module.
 * getScriptPath resolves a script from the /script/ classpath folder, copying it under user.dir
 * plus SCRIPT_DIR when running from a jar; destroy removes that folder at shutdown. execScript
 * runs a script with the configured interpreter only after isTrustedScript has matched its name
 * against ALLOWED_SCRIPTS and its content against the bundled copy. It then parses the JSON Result
 * that the script prints between END_MARKER markers. connectClient starts a socket-server script
 * on a background thread through execScript and polls it with a PythonSocketClient, caching the
 * client per script path in a static map shared by all instances.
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.jeecg.modules.jmreport.automate.conf.JimuRepAutomateConfigBean;
import org.jeecg.modules.jmreport.common.expetion.JimuReportException;
import org.jeecg.modules.jmreport.common.util.CommandRunner;
import org.jeecg.modules.jmreport.common.util.FileUtil;
import org.jeecg.modules.jmreport.common.vo.Result;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * <p>执行Python脚本帮助类</p>
 */
@Slf4j
@Component("pyExecHandler")
public class PythonExecHandler implements DisposableBean {
    /**
     * Scripts must print their JSON result between two occurrences of this marker; execScript
     * ignores anything outside them, such as log output.
     */
    private static final String END_MARKER = "$JM$END$";

    /**
     * Resolved relative to user.dir; scripts extracted from the jar are copied here, and destroy
     * deletes the whole folder.
     */
    private static final String SCRIPT_DIR = "/tmp/.scr/";

    /**
     * socket client缓存
     */
    private static final Map<String, PythonSocketClient> clients = new ConcurrentHashMap<>();

    /**
     * Supplies the Python interpreter path; when it is empty, execScript falls back to python.exe
     * or python depending on the OS.
     */
    @Autowired
    JimuRepAutomateConfigBean automateConfigBean;

    /**
     * Bare file names, without directories, that execScript may run; the static block fills the
     * list once and later code only reads it.
     */
    private static final List<String> ALLOWED_SCRIPTS = new ArrayList<>();

    static {
        ALLOWED_SCRIPTS.add("auto_export.py");
        ALLOWED_SCRIPTS.add("group_render.py");
        ALLOWED_SCRIPTS.add("group_render_socket.py");
        ALLOWED_SCRIPTS.add("linux_printer.py");
        ALLOWED_SCRIPTS.add("win_printer.py");
    }

    /**
     * 获取脚本路径
     * @param scriptNames
     * @return Map key:文件名称(带后缀) value:path
     */
    public Map<String, String> getScriptPaths(String... scriptNames) {
        Map<String, String> rtn = new HashMap<>();
        // A null varargs array yields an empty map. A name that cannot be resolved makes
        // getScriptPath throw, so the whole call fails instead of returning a partial map.
        // Duplicate names collapse into one key.
        if (null == scriptNames) {
            return rtn;
        }
        for (String scriptName : scriptNames) {
            String path = getScriptPath(scriptName);
            rtn.put(scriptName, path);
        }
        return rtn;
    }

    /**
     * 根据脚本名称获取脚本文件路径
     * @param scriptName
     * @return
     */
    public String getScriptPath(String scriptName) {
        // Scripts are looked up by file name under /script/ on the classpath; a missing resource
        // throws with a generic message.
        URL resource = getClass().getResource("/script/" + scriptName);
        if (null == resource) {
            throw new RuntimeException("您目前无法使用该功能");
        }
        String path = Objects.requireNonNull(resource).getPath();
        if (null == path || path.isEmpty()) {
            throw new RuntimeException("您目前无法使用该功能");
        }
        // For a resource inside a jar, the URL path has the form file:<jar path>!/script/<name>,
        // which the interpreter cannot open as a file.
        if (path.trim().startsWith("file:") && path.contains("jar!")) {
            //从jar包运行，无法获取正确的py文件路径，需要复制到运行目录
            path = System.getProperty("user.dir") + SCRIPT_DIR + scriptName;
            //已存在则直接使用
            if (!new File(path).exists()) {
                // The copy is made only when the file is absent, so an existing file is reused as
                // is; execScript still compares its content with the bundled resource before each
                // run.
                InputStream inputStream = getClass()
                        .getResourceAsStream("/script/" + scriptName);
                try {
                    FileUtil.saveStream(inputStream, path);
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
        } else {
            //非jar包运行，则可以直接获取正确路径
            try {
                // toURI turns the URL into a platform file path, decoding escapes such as %20 that
                // getPath leaves in. If that file does not exist, the raw URL path is returned
                // unchanged.
                File file = new File(resource.toURI());
                if (file.exists()) {
                    path = file.getAbsolutePath();
                }
            } catch (URISyntaxException e) {
                throw new RuntimeException(e);
            }
        }
        return path;
    }

    /**
     * 在javaBean销毁时
     * 删除执行脚本目录（jar包执行时存在）
     */
    @Override
    public void destroy() {
        // Removes the scripts extracted from the jar, so the next start copies fresh ones from it.
        FileUtil.deleteRecursive(
                System.getProperty("user.dir") + SCRIPT_DIR
        );
    }

    /**
     * 启动并连接client
     * 每个filePath,对应一个运行中的py文件,存在则不需要重复启动
     *
     * @param scriptPath   加载文件路径
     * @param host
     * @param port
     * @return 已缓存或新建的client
     */
    public PythonSocketClient connectClient(String scriptPath, String host, int port) {
        // The cache key is the script path alone, so a later call for the same script with another
        // host or port gets the first client back.
        if (clients.containsKey(scriptPath)) {
            return clients.get(scriptPath);
        }
        //启动py线程
        new Thread(() -> {
            // The server script runs on its own thread and its outcome is checked there, while
            // this thread polls the socket below. Arguments follow the form -h host -p port.
            List<String> argList = new ArrayList<>();
            argList.add("-h");
            argList.add(host);
            argList.add("-p");
            argList.add("" + port);
            Result<?> result = execScript(scriptPath, argList.toArray(new String[0]));
            // A failed run removes the cached client, so a later connectClient starts the script
            // again; the two codes below are exempt and leave the cached client in place.
            if (!result.isSuccess()) {
                //48，98:python socket服务端端口占用
                if (result.getCode() != 48 && result.getCode() != 98) {
                    //其他情况移除缓存的client
                    clients.remove(scriptPath);
                }
            }
        }).start();
        // The client is cached before the server is confirmed up, so callers that arrive during
        // the wait below receive it at once.
        PythonSocketClient client = new PythonSocketClient(host, port);
        //缓存client
        clients.put(scriptPath,client);
        //测试client发送连接测试并 等待python socket服务端启动
        try {
            // count is checked before each attempt, so at most 11 ConnTest requests are sent, each
            // after a 500 ms sleep. That gives about 5.5 s before the client is removed from the
            // cache and an exception is thrown. A failed send comes back as an error Result, which
            // keeps the loop going; an interrupt ends the wait and returns the client unconfirmed.
            int count = 0;
            Result<?> result = null;
            do {
                if (count > 10) {
                    clients.remove(scriptPath);
                    throw new JimuReportException("初始化python服务失败，请检查python环境。");
                }
                Thread.sleep(500);
                result = client.sendRequest("ConnTest");
                count++;
            } while (!result.isSuccess());
        } catch (InterruptedException ignore) {
        }
        return client;
    }

    /**
     * 执行脚本
     * @param scriptPath 脚本路径
     * @param args 数组 ["-h","127.0.0.1","-p","7800"]
     * @return
     */
    public Result<?> execScript(String scriptPath, String[] args) {
        //获取python路径
        String pyPath = automateConfigBean.getPyPath();
        // An empty configured path falls back to the bare interpreter name, chosen from os.name.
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

        // This check runs on every call, including for paths returned by getScriptPath, so a
        // modified copy under SCRIPT_DIR is refused.
        if (!isTrustedScript(scriptPath)) {
            throw new RuntimeException("脚本文件不可信");
        }

        //拼接命令 ["python.exe","test.py"]
        String[] command = new String[]{
                pyPath,
                scriptPath
        };

        try {
            log.info("java执行Python脚本");
            String execResult = CommandRunner.execute(command, args);
            // Output without the marker counts as a failure and is logged in full.
            if (execResult.contains(END_MARKER)) {
                // Example: output log...$JM$END${json}$JM$END$ puts beginIdx just past the first
                // marker and endIdx at the last one, so content is {json}. The marker must
                // therefore appear at least twice, before and after the JSON.
                int beginIdx = execResult.indexOf(END_MARKER) + END_MARKER.length();
                int endIdx = execResult.lastIndexOf(END_MARKER);
                String content = execResult.substring(beginIdx, endIdx);
                // The parsed Result keeps the script's own success flag and code, which
                // connectClient inspects.
                Result<?> result = JSONObject.parseObject(
                        content, Result.class, Feature.OrderedField
                );
                if (result.isSuccess()) {
                    log.info("执行脚本成功:" + content);
                } else {
                    log.error("执行脚本失败:" + content);
                }
                return result;
            } else {
                log.error("执行脚本失败:" + execResult);
                return Result.error("script exec fail");
            }
        } catch (IOException e) {
            log.error(e.getMessage(), e);
            // An IOException while starting or reading the process becomes an error Result instead
            // of propagating.
            return Result.error("启动Python引擎失败,请确保python环境正确安装。");
        }
    }

    /**
     * 只允许执行白名单内且内容与内置脚本一致的脚本文件
     * @param scriptPath 配置的脚本文件路径
     * @return false 不安全脚本,不运行执行
     */
    private boolean isTrustedScript(String scriptPath) {
        try {
            // Only the final name segment is used, both for the whitelist check and to pick the
            // bundled copy to compare against.
            String name = FilenameUtils.getName(scriptPath);
            // readResource throws for a name with no bundled resource, so such a script fails here
            // before the whitelist is consulted.
            String resScript = readResource("/script/" + name);
            // readStream closes this stream through its try-with-resources on the wrapping reader.
            InputStream inputStream = Files.newInputStream(new File(scriptPath).toPath());
            String inputScript = readStream(inputStream);
            // Both texts are rebuilt line by line with the system line separator, so files that
            // differ only in line endings still compare equal.
            return ALLOWED_SCRIPTS.contains(name) && resScript.equals(inputScript);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 根据文件名读取stream
     * @param name 资源路径
     * @return
     */
    public static String readResource(String name) {
        // A missing resource is an error; a read failure, by contrast, is logged and yields an
        // empty string.
        if (null == PythonExecHandler.class.getResource(name)) {
            throw new RuntimeException("您目前无法使用该功能");
        }
        try (InputStream inputStream = PythonExecHandler.class.getResourceAsStream(name)) {
            return readStream(inputStream);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
        return "";
    }

    /**
     * 将InputStream读取为字符串
     * @param inputStream
     * @return 读取失败时为空
     * @throws IOException
     */
    private static String readStream(InputStream inputStream) throws IOException {
        StringBuilder sb = new StringBuilder();
        // readLine strips \n, \r\n or \r, and System.lineSeparator is appended after every line,
        // including the last one.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line).append(System.lineSeparator());
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            // Read errors are logged and reported as an empty string rather than thrown.
            return "";
        }
        return sb.toString();
    }

}
