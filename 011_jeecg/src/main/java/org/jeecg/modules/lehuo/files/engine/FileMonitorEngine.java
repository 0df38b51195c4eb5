/*
 * Contract for a file-system monitor: start watches a root path, stop ends it, and getStatus and
 * getEngineName describe the engine.
 */
package org.jeecg.modules.lehuo.files.engine;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Map;

public interface FileMonitorEngine {
    /**
     * 启动监控
     */
    void start(Path rootPath) throws Exception;

    /**
     * 停止监控
     */
    void stop() throws IOException;

    /**
     * 获取状态信息
     */
    Map<String, Object> getStatus();

    /**
     * 获取引擎名称
     */
    String getEngineName();
}
