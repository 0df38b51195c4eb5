/*
 * Holds the parameters of one form-data list query: view id, link-field flag, excluded ids, user
 * name and raw request parameters, plus operation type and field, paging and requested fields.
 * Lombok generates the accessors, equals, hashCode and toString.
 */
package org.jeecg.modules.online.desform.vo.query.params;

import com.baomidou.mybatisplus.core.metadata.IPage;

import java.util.Map;
import java.util.Set;

import lombok.Data;
import lombok.NoArgsConstructor;
import org.jeecg.modules.online.desform.vo.DesformOperationEnum;

/**
 * 表单维护 - 查询参数封装对象
 */
@Data
@NoArgsConstructor
public class DesformExtentdParam {

    /**
     * 列表视图ID
     */
    private String listViewId;

    /**
     * 是否查询关联记录值
     */
    private Boolean queryLinkField = true;

    /**
     * 排除的主键/记录ID
     */
    private String excludeIds;

    /**
     * 当前登录用户用户名
     */
    private String username;

    /**
     * 请求参数
     */
    private Map<String, String[]> parameterMap;


    /**
     * 操作类型
     */
    private DesformOperationEnum operationType;

    /**
     * 操作针对的字段
     */
    private String operationField;


    /**
     * 分页参数
     */
    private IPage<?> page;

    /**
     * 需要查询的字段
     */
    private Set<String> needFields;

    /**
     * Sets only the five request-derived fields, so operation type, operation field, page and
     * needed fields stay null. queryLinkField takes the passed value even when it is null, which
     * replaces the default true.
     */
    public DesformExtentdParam(String listViewId, Boolean queryLinkField, String excludeIds, String username, Map<String, String[]> parameterMap) {
        this.listViewId = listViewId;
        this.queryLinkField = queryLinkField;
        this.excludeIds = excludeIds;
        this.username = username;
        this.parameterMap = parameterMap;
    }
}
