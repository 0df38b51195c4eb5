/*
 * Combines several DesformSuperQuery condition sets under one matchType, AND by default.
 * addSuperQuery creates the list lazily, so it stays null until the first add, and copy duplicates
 * each member query.
 */
package org.jeecg.modules.online.desform.vo.query;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import org.jeecg.common.system.query.MatchTypeEnum;
import org.springframework.beans.BeanUtils;

@Data
public class DesformSuperQueryGroup {

    /** 匹配语句 and|or */
    private MatchTypeEnum matchType = MatchTypeEnum.AND;

    List<DesformSuperQuery> superQueryGroup;

    /**
     * True only when the list exists and holds at least one query; it does not check whether the
     * member queries have items.
     */
    public boolean hasQuery() {
        return superQueryGroup != null && (!superQueryGroup.isEmpty());
    }

    public void addSuperQuery(DesformSuperQuery superQuery) {
        if (this.superQueryGroup == null) {
            this.superQueryGroup = new ArrayList<>();
        }
        this.superQueryGroup.add(superQuery);
    }

    /**
     * copyProperties first shares the list reference, then it is replaced by a list of per-member
     * copies. The two groups therefore hold separate DesformSuperQuery objects, though the items
     * inside stay shared as described in DesformSuperQuery.copy. A null list stays null.
     */
    public DesformSuperQueryGroup copy() {
        DesformSuperQueryGroup desformSuperQueryGroup = new DesformSuperQueryGroup();
        BeanUtils.copyProperties(this, desformSuperQueryGroup);
        if (this.superQueryGroup != null) {
            List<DesformSuperQuery> desformSuperQueryList = new ArrayList<>();
            for (DesformSuperQuery desformSuperQuery : this.superQueryGroup) {
                desformSuperQueryList.add(desformSuperQuery.copy());
            }
            desformSuperQueryGroup.setSuperQueryGroup(desformSuperQueryList);
        }
        return desformSuperQueryGroup;
    }

}
