package org.jeecg.modules.htvideo.dto;

import io.swagger.annotations.ApiModel;
import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Query of advertisements: a keyword needs the field it searches in.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@ApiModel("QueryAdvDTO")
@org.jeecg.modules.htvideo.annotation.RequiredIfKeywordNotNull(keywordField = "keyword", requiredField = "keywordType", message = "请选择搜索类型")
public class QueryAdvDTO extends QueryBaseDTO {
    private Integer groupId;
    private String keyword;
    private Integer keywordType;
}
