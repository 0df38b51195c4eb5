/*
 * Finds the Python scripts bundled under /script/ on the classpath, runs them with a configured or
 * default interpreter, and turns their marker-wrapped JSON output into a Result. When the scripts
 * sit inside a jar, resolveScriptPath copies them into a working directory, and destroy deletes
 * that directory at shutdown. getSocketClient runs a script as a long-lived service on a
 * background thread, caches a PySocketClient per script path, and polls it until it answers.
 * execScript refuses any script whose file name is not in the allowlist or whose content differs
 * from the bundled resource.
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

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.jeecg.modules.jmreport.automate.conf.JimuRepAutomateConfigBean;
import org.jeecg.modules.jmreport.common.expetion.JimuReportException;
import org.jeecg.modules.jmreport.common.util.CommandExecUtils;
import org.jeecg.modules.jmreport.common.util.JimuI18nUtils;
import org.apache.commons.io.FileUtils;
import org.jeecg.modules.jmreport.common.vo.Result;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Python script exec handler
 */
@Slf4j
@Component("pyExecHandler")
public class PyExecHandler implements DisposableBean {

    /**
     * 当以jar运行时，可能无法获取到对应python脚本地址，将获取到的py脚本置换到 /tmp/.scr/ 下
     */
    private static final String SCRIPT_DIR = "/tmp/.scr/";

    /**
     * Shared by all instances and keyed by script path. An entry is added before its service is
     * confirmed up and is removed when startup or the script run fails.
     */
    private static final Map<String, PySocketClient> socketClients = new ConcurrentHashMap<>();

    /**
     * isTrustedScript accepts only these file names.
     */
    private static final List<String> ALLOWED_SCRIPTS = new ArrayList<>();

    static {
        ALLOWED_SCRIPTS.add("auto_export.py");
        ALLOWED_SCRIPTS.add("group_render.py");
        ALLOWED_SCRIPTS.add("group_render_socket.py");
        ALLOWED_SCRIPTS.add("linux_printer.py");
        ALLOWED_SCRIPTS.add("win_printer.py");
    }
    
    @Autowired
    JimuRepAutomateConfigBean automateConfigBean;

    /**
     * Return: Map<Script-Name, Script-Path>
     */
    public Map<String, String> resolveScriptPaths(String... scriptName) {
        // A null varargs array gives an empty map, and a repeated name ends up as a single key.
        final Map<String, String> resp = new HashMap<>();
        if (null == scriptName) {
            return resp;
        }
        for (String name : scriptName) {
            resp.put(name, this.resolveScriptPath(name));
        }
        return resp;
    }

    /**
     * resolve script path
     *
     * @return script path
     */
    public String resolveScriptPath(String scriptName) {
        final URL scriptFileURL = this.getClass().getResource("/script/" + scriptName);
        if (null == scriptFileURL) {
            throw new RuntimeException(JimuI18nUtils.get("jm.api.job.featureUnavailable", "您目前无法使用该功能"));
        }

        String scriptPath = Objects.requireNonNull(scriptFileURL).getPath();
        if (null == scriptPath || scriptPath.isEmpty()) {
            throw new RuntimeException(JimuI18nUtils.get("jm.api.job.featureUnavailable", "您目前无法使用该功能"));
        }
        // Inside a jar the path looks like "file:/app/app.jar!/script/x.py", which Python cannot
        // open. The script is copied to user.dir plus "/tmp/.scr/", e.g. "/opt/app/tmp/.scr/x.py".
        // An existing copy is reused, not overwritten.
        if (scriptPath.trim().startsWith("file:") && scriptPath.contains("jar!")) {
            scriptPath = System.getProperty("user.dir") + SCRIPT_DIR + scriptName;
            final File scriptFile = new File(scriptPath);
            if (!scriptFile.exists()) {
                final InputStream scriptIs = this.getClass().getResourceAsStream("/script/" + scriptName);
                try {
                    // FileUtils creates the missing parent directories of the target file.
                    FileUtils.copyInputStreamToFile(scriptIs, scriptFile);
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
        } else {
            try {
                // Going through the URI decodes escapes such as %20. If the resulting file does
                // not exist, the raw URL path is kept.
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
     * 关闭，删除python脚本
     */
    @Override
    public void destroy() {
        // Removes the whole copy directory recursively; deletion errors are ignored.
        String tempScriptDir = System.getProperty("user.dir") + SCRIPT_DIR;
        FileUtils.deleteQuietly(new File(tempScriptDir));
    }

    /**
     * 获取指定端口Socket连接
     * 如果不存在这个Socket连接则会异步启动对应端口服务
     */
    public PySocketClient getSocketClient(String scriptPath, String host, int port) {
        PySocketClient pySocketClient;
        // A cached client is returned without checking that its service still responds.
        if (socketClients.containsKey(scriptPath)) {
            pySocketClient = socketClients.get(scriptPath);
        } else {
            // The script runs on its own thread because execScript blocks until the script process
            // exits, which for a socket service lasts as long as it serves.
            new Thread(() -> {
                List<String> args = new ArrayList<>(Arrays.asList("-h", host, "-p", port + ""));
                Result result = this.execScript(scriptPath, args.toArray(new String[0]));
                // Once the script exits, its cache entry is kept only if the result succeeded or
                // its code is 0x30 or 0x62.
                if (!result.isSuccess()
                        && result.getCode() != 0x30
                        && result.getCode() != 0x62) {
                    socketClients.remove(scriptPath);
                }
            }).start();
            // The client is registered before the readiness poll, so the next call finds it in the
            // map.
            pySocketClient = new PySocketClient(host, port);
            socketClients.put(scriptPath, pySocketClient);
            try {
                Result<?> testConnectionResp;
                int tryTimes = 0;
                do {
                    // The check comes before each send, so there are at most 11 attempts 500 ms
                    // apart, about 5.5 s, before startup is reported as failed. An interrupt ends
                    // the wait and returns the client unverified.
                    if (tryTimes > 10) {
                        socketClients.remove(scriptPath);
                        throw new JimuReportException(JimuI18nUtils.get("jm.api.job.pyInitFail", "初始化python服务失败，请检查python环境。"));
                    }
                    Thread.sleep(500);
                    testConnectionResp = pySocketClient.sendRequest("ConnTest");
                    tryTimes++;
                } while (!testConnectionResp.isSuccess());
            } catch (InterruptedException e) {
                //ignore
            }
        }
        return pySocketClient;
    }

    /************************** 控制台脚本 **************************/

    /**
     * 屏幕打印：Key:Result-End
     */
    private static final String END_MARKER = "$JM$END$";

    /**
     * exec py script
     *
     * @param scriptPath script file
     * @param args       script exec args
     */
    public Result<?> execScript(String scriptPath, String[] args) {
        // With no configured interpreter, "python.exe" on Windows or "python" elsewhere is
        // resolved through the PATH.
        String pyPath = automateConfigBean.getPyPath();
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
        // The check runs before anything is launched, so a rejected path never reaches the command
        // line.
        if (!this.isTrustedScript(scriptPath)) {
            throw new RuntimeException("脚本文件不可信");
        }
        // The interpreter and script form the base command; CommandExecUtils appends args after
        // them.
        String[] command = new String[]{pyPath, scriptPath};

        try {
            String result = CommandExecUtils.exec(command, args);
            // The JSON is taken from between the first and last marker, dropping any other printed
            // text. For example "warn$JM$END${...}$JM$END$" yields "{...}".
            if (result.contains(END_MARKER)) {
                result = result.substring(result.indexOf(END_MARKER) + END_MARKER.length(), result.lastIndexOf(END_MARKER));
                Result execResp = JSONObject.parseObject(result, Result.class, Feature.OrderedField);
                // Both branches return the parsed Result; a failure is only logged in addition.
                if (execResp.isSuccess()) {
                    return execResp;
                } else {
                    log.error("执行脚本失败:" + result);
                    return execResp;
                }
            } else {
                log.error("执行脚本失败:" + result);
                return Result.error("script exec fail");
            }
        } catch (IOException e) {
            log.error(e.getMessage(), e);
            // An IOException here means the interpreter could not be run, so a localized setup
            // hint is returned instead of the raw error.
            return Result.error(JimuI18nUtils.get("jm.api.job.pyStartFail", "启动Python引擎失败,请确保python环境正确安装。"));
        }
    }

    /**
     * 是否是可信脚本
     */
    private boolean isTrustedScript(String scriptPath) {
        try {
            // Only the file name is used for the allowlist and for finding the bundled copy. Both
            // contents pass through readStream, so files that differ only in line endings compare
            // equal.
            String name = FilenameUtils.getName(scriptPath);
            String originFileContent = readResource("/script/" + name);
            String willExecFileContent = readStream(Files.newInputStream(new File(scriptPath).toPath()));
            return ALLOWED_SCRIPTS.contains(name) && originFileContent.equals(willExecFileContent);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Throws when the resource is absent. A read failure is logged and returns "", which then
     * fails any comparison against a non-empty file.
     */
    public static String readResource(String resourcePath) {
        final URL scriptFileURL = PyExecHandler.class.getResource(resourcePath);
        if (null == scriptFileURL) {
            throw new RuntimeException(JimuI18nUtils.get("jm.api.job.featureUnavailable", "您目前无法使用该功能"));
        }

        try (InputStream inputStream = PyExecHandler.class.getResourceAsStream(resourcePath)) {
            return readStream(inputStream);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return "";
        }
    }

    /**
     * Each line is re-terminated with the platform separator, so "a\r\nb" becomes "a\nb\n" on
     * Linux. The stream is always closed, and read errors return "".
     */
    private static String readStream(InputStream inputStream) throws IOException {
        StringBuilder content = new StringBuilder();
        // Reading the file line by line
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Appending each line to the content
                content.append(line).append(System.lineSeparator());
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return "";
        }
        return content.toString();
    }
}
