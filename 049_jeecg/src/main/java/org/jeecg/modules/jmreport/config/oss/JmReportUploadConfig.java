package org.jeecg.modules.jmreport.config.oss;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * Where the report module stores uploaded files: the storage type (jeecg.uploadType: local,
 * minio, alioss) and the local folder (jeecg.path.upload).
 */
@Data
@Component
@ConfigurationProperties(prefix = "jeecg")
public class JmReportUploadConfig {

    private String uploadType;

    private Path path = new Path();

    @Data
    public static class Path {
        /** the local folder of uploads */
        private String upload;
    }
}
