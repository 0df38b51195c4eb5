package org.jeecg.config;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * How the library folder is watched ({@code monitor.*}): the engine (watchservice, or jnotify
 * where its native library is present) and whether JNotify watches the whole tree.
 */
@Data
@Component
@ConfigurationProperties(prefix = "monitor")
public class FileMonitorProperties {

    private String engine = "watchservice";

    private Jnotify jnotify = new Jnotify();

    @Data
    public static class Jnotify {

        private boolean watchSubtree = true;
    }
}
