package org.jeecg.config.vo;

import lombok.Data;

/**
 * The settings of the MinIO object storage.
 */
@Data
public class JeecgMinio {

    private String minio_url;
}
