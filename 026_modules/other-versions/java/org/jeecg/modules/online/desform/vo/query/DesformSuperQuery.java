/*
 * Holds one set of filter conditions joined by matchType, which is AND unless changed, plus
 * list-view, parent-link and id filters. Items can be added at the end or the front, checked with
 * hasQuery, prefixed for sub-table fields, and duplicated with copy. DesformSuperQueryGroup
 * bundles several of these.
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

    /** 匹配语句 and|or */
    private MatchTypeEnum matchType = MatchTypeEnum.AND;
    /** 查询条件 */
    private List<SuperQueryItem> queryItems;
    /** 列表id */
    private String listViewId;
    /** 是否关联查询 */
    private boolean queryLinkField = false;
    private String parentField;
    private String parentId;
    private List<String> idList;
    private Map<String, String[]> parameterMap;

    public DesformSuperQuery() {
        this.queryItems = new ArrayList<>();
    }

    /**
     * A null array, such as an explicit (SuperQueryItem[]) null, leaves the list empty rather than
     * failing in Arrays.asList.
     */
    public DesformSuperQuery(SuperQueryItem... queryItems) {
        this.queryItems = new ArrayList<>();
        if (queryItems == null) {
            return;
        }
        this.queryItems.addAll(Arrays.asList(queryItems));
    }

    public boolean add(SuperQueryItem superQueryItem) {
        return this.queryItems.add(superQueryItem);
    }

    public boolean addAll(List<SuperQueryItem> superQueryItems) {
        return this.queryItems.addAll(superQueryItems);
    }

    /**
     * Inserting at index 0 puts this item before all existing ones in queryItems.
     */
    public void unshift(SuperQueryItem superQueryItem) {
        this.queryItems.add(0, superQueryItem);
    }

    public boolean hasQuery() {
        return this.queryItems.size() > 0 ? true : false;
    }

    /**
     * BeanUtils copies every property by reference, then queryItems is swapped for a new list.
     * Adding to or removing from the copy's list leaves this list alone, but the SuperQueryItem
     * objects, idList and parameterMap stay shared.
     */
    public DesformSuperQuery copy() {
        DesformSuperQuery desformSuperQuery = new DesformSuperQuery();
        BeanUtils.copyProperties(this, desformSuperQuery);
        desformSuperQuery.setQueryItems(new ArrayList<>(this.queryItems));
        return desformSuperQuery;
    }

    /**
     * Prefixes the field of every query item with the given sub-table key.
     *
     * @param str the prefix put before each field
     */
    public void setSubTableKey(String str) {
        // Changes the items in place, so a prefix set on a copy also shows in the original. Each
        // call prefixes again: with key t_, field name becomes t_name, then t_t_name.
        if (this.queryItems != null && this.queryItems.size() > 0) {
            for (SuperQueryItem superQueryItem : this.queryItems) {
                superQueryItem.setField(str + superQueryItem.getField());
            }
        }
    }

}
