/*
 * Holds the extra context passed alongside a form query: the list view, drill-down switch, parent
 * link, excluded ids, user, raw request parameters, operation, paging and wanted fields. Lombok
 * generates accessors, equals, hashCode and toString over all fields.
 */
package org.jeecg.modules.online.desform.vo.query.params;

import com.baomidou.mybatisplus.core.metadata.IPage;

import java.util.Map;
import java.util.Set;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.jeecg.modules.online.desform.vo.DesformOperationEnum;

/**
 * 需要额外传递的一些参数
 *
 */
@Data
@EqualsAndHashCode
@ToString
public class DesformExtentdParam {
    /**
     * 列表ID
     */
    private String listViewId;

    /**
     * 单号是否下钻查询
     */
    private Boolean queryLinkField = true;

    /**
     * 父级java变量
     */
    private String parentField;
    /**
     * 父级数据id
     */
    private String parentId;

    /**
     * 排除的id
     */
    private String excludeIds;

    /**
     * 用户登录名
     */
    private String username;

    /**
     * 额外传递的参数
     */
    private Map<String, String[]> parameterMap;

    /**
     * 操作类型
     */
    private DesformOperationEnum operationType;

    /**
     * 操作的字段
     */
    private String operationField;

    /**
     * 数据列表的时候分页信息
     */
    private IPage<?> page;

    /**
     * 需要的字段
     */
    private Set<String> needFields;

    public DesformExtentdParam() {}

    /**
     * Sets only these five fields; the parent link, operation, page and needFields stay null until
     * their setters are called.
     */
    public DesformExtentdParam(String listViewId, Boolean queryLinkField, String excludeIds, String username, Map<String, String[]> parameterMap) {
        this.listViewId = listViewId;
        this.queryLinkField = queryLinkField;
        this.excludeIds = excludeIds;
        this.username = username;
        this.parameterMap = parameterMap;
    }
}
