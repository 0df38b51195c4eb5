/*
 * Holds one advanced query: condition items combined by a single match type, which defaults to
 * AND, together with a list-view id and a request parameter map. Callers build the item list with
 * add, addAll or unshift, and check hasQuery before using it.
 */
package org.jeecg.modules.online.desform.vo.query;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.Data;
import org.jeecg.common.system.query.MatchTypeEnum;

/**
 * 高级查询数据
 */
@Data
public class DesformSuperQuery {

    private MatchTypeEnum matchType = MatchTypeEnum.AND;
    private List<SuperQueryItem> queryItems = new ArrayList<>();
    private String listViewId;
    private Map<String, String[]> parameterMap;

    public boolean add(SuperQueryItem queryItem) {
        return this.queryItems.add(queryItem);
    }

    public boolean addAll(List<SuperQueryItem> queryItems) {
        return this.queryItems.addAll(queryItems);
    }

    /**
     * 插入到数组头部
     */
    public void unshift(SuperQueryItem queryItem) {
        // Index 0 puts the item ahead of all the existing conditions, so it comes first when the
        // list is walked.
        this.queryItems.add(0, queryItem);
    }

    public boolean hasQuery() {
        return this.queryItems.size() > 0;
    }
}
