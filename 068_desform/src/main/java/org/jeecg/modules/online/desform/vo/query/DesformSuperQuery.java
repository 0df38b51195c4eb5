/*
 * Carries one set of query conditions joined by a single match type, AND by default, along with
 * list-view, parent-link, id-list and raw request-parameter values that this class only stores.
 * Items can be appended or put at the front, checked with hasQuery, copied, or prefixed.
 */
package org.jeecg.modules.online.desform.vo.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import lombok.Data;

import org.jeecg.common.system.query.MatchTypeEnum;
import org.springframework.beans.BeanUtils;

@Data
public class DesformSuperQuery {
    private org.jeecg.common.system.query.MatchTypeEnum matchType = MatchTypeEnum.AND;
    private List<SuperQueryItem> queryItems = new ArrayList<>();
    private String listViewId;
    private boolean queryLinkField = false;
    private String parentField;
    private String parentId;
    private List<String> idList;
    private Map<String, String[]> parameterMap;

    public DesformSuperQuery() {
    }

    public DesformSuperQuery(SuperQueryItem... queryItems) {
        // A null array, from an explicit null argument, leaves the list empty instead of throwing.
        if (queryItems == null) {
            return;
        }
        this.queryItems.addAll(Arrays.asList(queryItems));
    }

    public boolean add(SuperQueryItem item) {
        return this.queryItems.add(item);
    }

    public boolean addAll(List<SuperQueryItem> items) {
        return this.queryItems.addAll(items);
    }

    /**
     * Inserts at index 0 and shifts the existing items back by one.
     */
    public void unshift(SuperQueryItem item) {
        this.queryItems.add(0, item);
    }

    public boolean hasQuery() {
        return queryItems.size() > 0;
    }

    /**
     * 浅复制一份用于查询, 避免与superQuery原对象不一致
     */
    public DesformSuperQuery copy() {
        DesformSuperQuery copy = new DesformSuperQuery();
        // copyProperties copies the queryItems reference, so the next line swaps in a new list;
        // without it, adding to the copy would also change the original.
        BeanUtils.copyProperties(this, copy);
        // Only the list is new; the SuperQueryItem objects are still shared, so setSubTableKey on
        // a copy also renames the original's fields.
        copy.setQueryItems(new ArrayList<>(queryItems));
        return copy;
    }

    /**
     * 为每个查询项的字段名加上前缀
     */
    public void setSubTableKey(String key) {
        // A null or empty list is left as it is.
        if (queryItems == null || queryItems.size() <= 0) {
            return;
        }
        for (SuperQueryItem item : queryItems) {
            // Changes items in place: key "sub." with field "name" gives "sub.name", and calling
            // it twice prefixes twice.
            item.setField(key + item.getField());
        }
    }
}
