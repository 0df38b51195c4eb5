package org.jeecg.modules.system.rule;

import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.jeecg.common.handler.IFillRuleHandler;
import org.jeecg.common.util.SpringContextUtils;
import org.jeecg.modules.system.entity.SysDepart;
import org.jeecg.modules.system.service.ISysDepartService;

/**
 * Fill rule org_num_role: the org code and org type of a new department under formData.parentId
 * (none for a top-level one). A code is its parent's code followed by three characters, a letter
 * and two digits, one after the largest such code of its siblings (A01, A02 ... A99, B01); the type
 * is the level, 1 for a top-level department, else one more than the parent's. Answers
 * {orgCode, orgType}.
 */
public class OrgCodeRule implements IFillRuleHandler {

    @Override
    public Object execute(JSONObject params, JSONObject formData) {
        ISysDepartService departService = SpringContextUtils.getBean(ISysDepartService.class);
        String parentId = formData.getString("parentId");
        SysDepart parent = StringUtils.isEmpty(parentId) ? null : departService.getById(parentId);
        LambdaQueryWrapper<SysDepart> siblings = new LambdaQueryWrapper<>();
        if (parent == null) {
            siblings.and(q -> q.isNull(SysDepart::getParentId).or().in(SysDepart::getParentId, "", "0"));
        } else {
            siblings.eq(SysDepart::getParentId, parentId);
        }
        String prefix = parent == null || parent.getOrgCode() == null ? "" : parent.getOrgCode();
        siblings.likeRight(SysDepart::getOrgCode, prefix).apply("CHAR_LENGTH(org_code) = {0}", prefix.length() + 3)
                .orderByDesc(SysDepart::getOrgCode).last("limit 1");
        SysDepart last = departService.getOne(siblings, false);
        String orgCode = prefix + next(last == null ? null : last.getOrgCode().substring(prefix.length()));
        String orgType = parent == null ? "1" : String.valueOf(NumberUtils.toInt(parent.getOrgType(), prefix.length() / 3) + 1);
        return new String[]{orgCode, orgType};
    }

    /** The segment after the given one: A01 for none, A99 to B01. */
    private static String next(String segment) {
        if (segment == null || segment.length() != 3) {
            return "A01";
        }
        char letter = segment.charAt(0);
        int number = Integer.parseInt(segment.substring(1)) + 1;
        if (number > 99) {
            letter++;
            number = 1;
        }
        return letter + String.format("%02d", number);
    }
}
