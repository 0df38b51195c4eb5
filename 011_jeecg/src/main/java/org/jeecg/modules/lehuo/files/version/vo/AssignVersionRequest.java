/*
 * Carries a list of files together with the string settings used to number them: prefix, format,
 * start value, base name and separator.
 */
package org.jeecg.modules.lehuo.files.version.vo;

import java.util.List;

import lombok.Data;
import org.jeecg.modules.lehuo.entity.CbaFile;

/**
 * 分配版本号请求
 */
@Data
public class AssignVersionRequest {
    private List<CbaFile> files;
    private String versionPrefix;
    private String versionFormat;
    /**
     * Unlike the Integer startVersion in NamingRuleConfig, this value is a String.
     */
    private String startVersion;
    private String customBaseName;
    private String separator;
}
