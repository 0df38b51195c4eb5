/*
 * Describes a query against the design form named by desformCode. It carries the fields to fetch,
 * whether deleted records are included, and conditions given as one DesformSuperQuery or as a
 * group.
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
     * Returns an explicitly set group if there is one. Otherwise it converts superQuery once and
     * caches the result, so later changes to superQuery are not seen. Returns null when neither is
     * set.
     */
    public DesformSuperQueryGroup getSuperQueryGroup() {
        if (superQueryGroup != null) {
            return superQueryGroup;
        }
        if (superQuery != null) {
            superQueryGroup = DesformQueryUtils.toSuperQueryGroup(this.superQuery);
            return superQueryGroup;
        }
        return null;
    }

}
