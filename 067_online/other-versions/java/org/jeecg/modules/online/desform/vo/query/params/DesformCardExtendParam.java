/*
 * Carries the same list-query parameters as its parent and adds a list of group types. The
 * five-argument constructor only passes its arguments on to the parent.
 */
package org.jeecg.modules.online.desform.vo.query.params;

import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

@Data
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
public class DesformCardExtendParam extends DesformExtentdParam {

    private List<String> groupTypes;

    public DesformCardExtendParam(String listViewId, Boolean queryLinkField, String excludeIds, String username, Map<String, String[]> parameterMap) {
        super(listViewId, queryLinkField, excludeIds, username, parameterMap);
    }
}
