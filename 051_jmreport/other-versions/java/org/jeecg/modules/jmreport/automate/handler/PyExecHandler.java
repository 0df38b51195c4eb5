/*
 * Runs Python scripts packaged on the classpath under /script/ and hands their parsed result to a
 * callback. resolveScript turns a script name into a file path, copying it out of the jar into a
 * directory under the working directory when needed. exec then starts the configured interpreter
 * with that path and extra arguments, collects stderr and stdout, and parses the JSON Result the
 * script prints between two end markers. destroy removes the copied scripts when the Spring
 * context shuts down.
 */
package org.jeecg.modules.jmreport.automate.handler;

import com.alibaba.fastjson.JSONObject;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.Objects;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.jeecg.modules.jmreport.automate.conf.AutomateConfigBean;
import org.jeecg.modules.jmreport.common.util.FileUtil;
import org.jeecg.modules.jmreport.common.vo.Result;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 执行python<br>
 *
 */
@Component("pyExecHandler")
public class PyExecHandler implements DisposableBean {

    private static final Logger logger = LoggerFactory.getLogger(PyExecHandler.class);

    /**
     * 结果标记
     */
    private static final String END_MARKER = "$JM$END$";

    /**
     * 脚本存放处
     */
    private static final String SCRIPT_DIR = "/tmp/.scr/";

    @Autowired
    AutomateConfigBean automateConfigBean;

    /**
     * 根据脚本获取本地存放路径
     *
     * @param origin script 脚本
     * @return 路径
     */
    public String resolveScript(String origin) {
        // A missing resource means the script is not packaged, so the feature is refused.
        URL url = this.getClass().getResource("/script/" + origin);
        if (null == url) {
            throw new RuntimeException("您目前无法使用该功能");
        }
        String scriptPath = Objects.requireNonNull(url).getPath();
        if (null == scriptPath || scriptPath.isEmpty()) {
            throw new RuntimeException("您目前无法使用该功能");
        }
        // Inside a jar the resource has no file path the interpreter can open, so the script is
        // copied to user.dir plus /tmp/.scr/ and that copy's path is returned.
        if (scriptPath.trim().startsWith("file:") && scriptPath.contains("jar!")) {
            //动态读取jar中的脚本文件
            scriptPath = System.getProperty("user.dir") + PyExecHandler.SCRIPT_DIR + origin;
            File temp = new File(scriptPath);
            // An existing copy is reused as is, so each script is extracted once until destroy
            // deletes the directory.
            if (!temp.exists()) {
                InputStream inputStream = this.getClass().getResourceAsStream("/script/" + origin);
                try {
                    FileUtil.writeToFile(inputStream, scriptPath);
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
        }
        return scriptPath;
    }

    /**
     * Deletes the whole extraction directory, so scripts are copied again on the next start.
     */
    @Override
    public void destroy() {
        FileUtil.deleteDirectory(System.getProperty("user.dir") + PyExecHandler.SCRIPT_DIR);
    }

    public void exec(String script, String[] args, ScriptCallback callback) {
        String pyPath = this.automateConfigBean.getPyPath();
        if (StringUtils.isEmpty(pyPath)) {
            throw new RuntimeException("请先配置python目录(绝对路径)");
        }
        if (StringUtils.isEmpty(script)) {
            throw new RuntimeException("脚本目录不能为空");
        }
        // Interpreter first, then script, then any arguments; Runtime.exec passes each element as
        // one argument without a shell.
        String[] scripts = new String[]{pyPath, script};
        if (null != args && args.length != 0) {
            scripts = (String[]) ArrayUtils.addAll(scripts, args);
        } else {
            args = new String[0];
        }
        PyExecHandler.logger.debug("开始执行脚本:" + Arrays.toString(scripts));
        Process proc = null;
        try {
            proc = Runtime.getRuntime().exec(scripts);
            try (
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    InputStream error = new BufferedInputStream(proc.getErrorStream());
                    InputStream input = new BufferedInputStream(proc.getInputStream())
            ) {
                byte[] buff = new byte[1024];
                int n;
                // Stderr is drained on its own thread while stdout is read here, so neither pipe
                // can fill up and stall the child process.
                Thread errReader = new Thread(() -> {
                    byte[] errBuff = new byte[1024];
                    int k;
                    try {
                        while ((k = error.read(errBuff)) != -1) {
                            out.write(errBuff, 0, k);
                        }
                    } catch (IOException ignored) {
                    }
                });
                // Daemon so a stuck reader cannot keep the JVM alive.
                errReader.setDaemon(true);
                errReader.start();
                ByteArrayOutputStream stdOut = new ByteArrayOutputStream();
                while ((n = input.read(buff)) != -1) {
                    stdOut.write(buff, 0, n);
                }
                try {
                    // Waiting here makes sure all stderr is in out before stdout is appended, so
                    // the combined text is stderr first, stdout last.
                    errReader.join();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new RuntimeException(e);
                }
                stdOut.writeTo(out);
                String result = out.toString();
                PyExecHandler.logger.debug("执行脚本完成:" + result);
                if (result.contains(PyExecHandler.END_MARKER)) {
                    // Takes the text between the end of the first marker and the start of the
                    // last; for log $JM$END${"success":true}$JM$END$ that is the JSON object. The
                    // marker must appear at least twice.
                    result = result.substring(result.indexOf(PyExecHandler.END_MARKER) + PyExecHandler.END_MARKER.length(), result.lastIndexOf(PyExecHandler.END_MARKER));
                    Result<?> r = JSONObject.parseObject(result, Result.class);
                    // Success and failure both reach the callback with the script's own Result;
                    // only the log level differs.
                    if (r.isSuccess()) {
                        PyExecHandler.logger.debug("执行脚本成功:" + result);
                        if (null != callback) {
                            callback.call(r);
                        }
                    } else {
                        // 记录脚本执行异常细节和状态
                        PyExecHandler.logger.error("执行脚本失败:" + result);
                        if (null != callback) {
                            callback.call(r);
                        }
                    }
                } else {
                    // Output with no marker is reported as a generic failure.
                    PyExecHandler.logger.error("执行脚本失败:" + result);
                    if (null != callback) {
                        callback.call(Result.error("script exec fail"));
                    }
                }
            } catch (IOException e) {
                // Read errors leave as unchecked exceptions, bypassing the outer catch and the
                // callback.
                throw new RuntimeException(e);
            }
        } catch (IOException e) {
            // Here the process could not be started, so the callback gets the start error.
            PyExecHandler.logger.error(e.getMessage(), e);
            if (null != callback) {
                callback.call(Result.error(e.getMessage()));
            }
        } finally {
            if (null != proc) {
                // Kills the child if it is still running after a result or an exception.
                proc.destroy();
            }
        }
    }
}
