/*
 * Request body that holds only a list of CbaFile entities, with Lombok-generated accessors.
 */
package org.jeecg.modules.lehuo.files.version.vo;

import java.util.List;

import lombok.Data;
import org.jeecg.modules.lehuo.entity.CbaFile;

/**
 * 解析命名规则请求
 */
@Data
public class ParseNamingRuleRequest {
    private List<CbaFile> files;
}
