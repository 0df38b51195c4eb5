/*
 * Holds a list of superqueries joined by one match type, AND unless set otherwise.
 */
package org.jeecg.modules.online.desform.vo.query;

import java.util.List;

import lombok.Data;
import org.jeecg.common.system.query.MatchTypeEnum;

@Data
public class DesformSuperQueryGroup {
    private MatchTypeEnum matchType = MatchTypeEnum.AND;
    List<DesformSuperQuery> superQueryGroup;

    public boolean hasQuery() {
        return superQueryGroup.size() > 0;
    }
}
