/*
 * Holds one superquery: an ordered list of conditions joined by one match type, AND unless set
 * otherwise, plus the linked-field options and the raw request parameters. Items can be appended
 * or put at the front. setSubTableKey rewrites each item's field in place, so calling it twice
 * adds the prefix twice.
 */
package org.jeecg.modules.online.desform.vo.query;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.Data;
import org.jeecg.common.system.query.MatchTypeEnum;

@Data
public class DesformSuperQuery {

    private MatchTypeEnum matchType = MatchTypeEnum.AND;

    private List<SuperQueryItem> queryItems = new ArrayList<>();

    /**
     * 关联元数据视图ID
     */
    private String listViewId;

    /**
     * 查询关联字段
     */
    private boolean queryLinkField = false;

    /**
     * 用于接受关联字段的ID列表
     */
    private List<String> idList;

    /**
     * 原始参数
     */
    private Map<String, String[]> parameterMap;

    public boolean add(SuperQueryItem item){
        return queryItems.add(item);
    }

    public boolean addAll( List<SuperQueryItem> items){return  queryItems.addAll(items);}

    /**
     * Puts the item first and shifts the others back one place.
     */
    public void unshift(SuperQueryItem item){
        queryItems.add(0, item);
    }

    /**
     * 是否有查询条件
     */
    public boolean hasQuery() {
        return queryItems.size() > 0;
    }

    /**
     * 给字段添加 子表 或 软链接的别名
     */
    public void setSubTableKey(String key) {
        if (queryItems != null && queryItems.size() > 0) {
            for (SuperQueryItem item : queryItems) {
                // Example: key "sub." and field "name" give "sub.name".
                item.setField(key + item.getField());
            }
        }
    }
}
