/*
 * Inserts departments directly and runs the org_num_role fill rule through FillRuleUtil, with only
 * a parentId in the form data. Each run is checked through the returned pair of new code and
 * level.
 */
package org.jeecg.modules.system.rule;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson.JSONObject;

import java.util.UUID;

import org.jeecg.ServerTestBase;
import org.jeecg.common.util.FillRuleUtil;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

/** The fill rule org_num_role gives a new department the code after its siblings' and its level. */
class OrgCodeRuleTest extends ServerTestBase {

    @Autowired
    private JdbcTemplate jdbcTemplate;

    private void depart(String id, String parentId, String orgCode, String orgType) {
        jdbcTemplate.update("insert into sys_depart (id, parent_id, depart_name, org_code, org_type, del_flag) values (?, ?, ?, ?, ?, '0')",
                id, parentId, orgCode, orgCode, orgType);
    }

    private String[] codeUnder(String parentId) {
        JSONObject formData = new JSONObject();
        formData.put("parentId", parentId);
        // The rule returns a two-element array: the new code first, the level (org_type) second.
        return (String[]) FillRuleUtil.executeRule("org_num_role", formData);
    }

    @Test
    void aChildGetsTheCodeAfterItsSiblingsAndTheLevelBelowItsParent() {
        String parentId = UUID.randomUUID().toString().replace("-", "");
        String prefix = "T" + parentId.substring(0, 5);
        depart(parentId, "0", prefix, "2");
        // With no children yet, the first code is the parent's code plus A01, and the level is the
        // parent's 2 plus one.
        assertArrayEquals(new String[]{prefix + "A01", "3"}, codeUnder(parentId));

        depart(UUID.randomUUID().toString().replace("-", ""), parentId, prefix + "A01", "3");
        depart(UUID.randomUUID().toString().replace("-", ""), parentId, prefix + "A99", "3");
        // With children A01 and A99 present, the next code is B01: after 99 the letter advances
        // and the number restarts at 01.
        assertArrayEquals(new String[]{prefix + "B01", "3"}, codeUnder(parentId));

        // An empty parentId asks for a top-level code: level 1, three characters long, and not
        // used by any existing department.
        String[] top = codeUnder("");
        assertEquals("1", top[1]);
        assertEquals(3, top[0].length());
        assertEquals(0, jdbcTemplate.queryForObject("select count(*) from sys_depart where org_code = ?", Integer.class, top[0]));
    }
}
