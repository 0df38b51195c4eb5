/*
 * Card-view variant of the extra query parameters: it reuses every field of DesformExtentdParam
 * and adds the list of grouping field names. Equality also compares the inherited fields.
 */
package org.jeecg.modules.online.desform.vo.query.params;

import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 需要额外传递的一些参数
 *
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class DesformCardExtendParam extends DesformExtentdParam {


    public DesformCardExtendParam() {
        super();
    }

    public DesformCardExtendParam(String listViewId, Boolean queryLinkField, String excludeIds, String username, Map<String, String[]> parameterMap) {
        super(listViewId, queryLinkField, excludeIds, username, parameterMap);
    }
    /**
     * 分类分组的字段名称
     */
    private List<String> groupTypes;
}
