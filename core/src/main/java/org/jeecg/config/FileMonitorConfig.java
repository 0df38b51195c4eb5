package org.jeecg.config;

import lombok.Getter;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * The folder that the file monitor watches ({@code jeecg.path.scanFiles}).
 */
@Getter
@Component
public class FileMonitorConfig {

    @Value("${jeecg.path.scanFiles}")
    private String scanFiles;
}
