/*
 * Carries the connection settings of one data source as a serializable bean. Lombok's @Data
 * generates its accessors, equals, hashCode and toString, and @NoArgsConstructor generates the
 * empty constructor.
 */
package org.jeecg.common.system.vo;

import java.io.Serializable;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A data source that is added at run time.
 */
@Data
@NoArgsConstructor
public class DynamicDataSourceModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String code;
    private String dbType;
    private String dbDriver;
    private String dbUrl;
    private String dbUsername;
    private String dbPassword;
}
