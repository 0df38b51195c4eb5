/*
 * Holds several DesformSuperQuery sets under one outer match type, AND by default. The list is
 * created by the first addSuperQuery call, hasQuery counts a null or empty list as no query, and
 * copy gives each member its own list of items.
 */
package org.jeecg.modules.online.desform.vo.query;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

import org.jeecg.common.system.query.MatchTypeEnum;
import org.springframework.beans.BeanUtils;

@Data
public class DesformSuperQueryGroup {
    private MatchTypeEnum matchType = MatchTypeEnum.AND;
    List<DesformSuperQuery> superQueryGroup;

    public boolean hasQuery() {
        return superQueryGroup != null && !superQueryGroup.isEmpty();
    }


    public void addSuperQuery(DesformSuperQuery superQuery) {
        // Created on demand, so a group built with the no-argument constructor keeps a null list
        // until something is added.
        if (this.superQueryGroup == null) {
            this.superQueryGroup = new ArrayList<>();
        }
        this.superQueryGroup.add(superQuery);
    }

    /**
     * 浅复制一份用于查询, 避免与superQuery原对象不一致
     */
    public DesformSuperQueryGroup copy() {
        DesformSuperQueryGroup group = new DesformSuperQueryGroup();
        // copyProperties shares the list reference; when a list exists it is replaced below with
        // per-member copies, and a null list stays null.
        BeanUtils.copyProperties(this, group);
        if (this.superQueryGroup != null) {
            List<DesformSuperQuery> list = new ArrayList<>();
            for (DesformSuperQuery query : this.superQueryGroup) {
                list.add(query.copy());
            }
            group.setSuperQueryGroup(list);
        }
        return group;
    }
}
