/*
 * Holds the inputs of a form-data query: the form code, the fields to return, whether deleted
 * records are included, and the conditions as either one condition set or a group of sets. The
 * group getter derives a group from the single set when no group is present.
 */
package org.jeecg.modules.online.desform.vo.query;

import java.util.Collection;

import lombok.Data;

import org.jeecg.modules.online.desform.util.DesformQueryUtils;

@Data
public class DesformQuery {
    String desformCode;
    Collection<String> queryFields;
    Boolean queryDeleted;
    DesformSuperQuery superQuery;
    DesformSuperQueryGroup superQueryGroup;

    public DesformQuery() {
    }

    public DesformQuery(String desformCode) {
        this.desformCode = desformCode;
    }

    /**
     * 未设置分组时, 由superQuery生成分组并缓存
     */
    public DesformSuperQueryGroup getSuperQueryGroup() {
        if (superQueryGroup != null) {
            return superQueryGroup;
        }
        if (superQuery != null) {
            // The derived group is cached, so later changes to superQuery are not picked up once
            // this getter has run.
            this.superQueryGroup = DesformQueryUtils.wrapSuperQueryGroup(superQuery);
            return this.superQueryGroup;
        }
        return null;
    }

}
