package org.jeecg.config.vo;

import lombok.Data;

/**
 * The settings of the Aliyun object storage.
 */
@Data
public class JeecgOSS {

    private String endpoint;
}
