/*
 * Walks a team's membership in one ordered test, each step reading the member list the previous
 * one left. A user row is inserted straight into sys_user, the admin creates a team and leads it,
 * and a duplicate request and a quit by the only leader are both refused with fixed messages. An
 * approved join request adds the user, whose coat size then shows up in the uniform analysis; the
 * user is put in a group carrying handicap data and finally quits.
 */
package org.jeecg.modules.lehuo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * A team's members: the creator leads it, a join request waits until it is agreed, the only
 * leader cannot quit, members are grouped with their handicaps and counted by uniform size.
 */
class LehuoTeamTest extends LehuoTestSupport {

    /**
     * Writes the test user straight to the table, so no registration route is involved.
     */
    @Autowired
    private JdbcTemplate jdbc;

    /**
     * Member records of the team, in the order the list route returns them.
     */
    private JSONArray members(String teamId) throws Exception {
        return ok(call(get("/lehuo/team/user/list").param("teamId", teamId))).getJSONObject("result").getJSONArray("records");
    }

    @Test
    void joinRequestGroupsUniformsAndQuitting() throws Exception {
        String t = tag();
        String adminId = sysBaseAPI.getUserByName(ADMIN).getId();
        // The lowercased tag serves as both id and username; its nickname "nick"+tag is later
        // expected as the member's remarkName.
        String userId = t.toLowerCase();
        jdbc.update("insert into sys_user (id, username, nickname, sex) values (?, ?, ?, 1)", userId, userId, "nick" + t);

        // With joinFlag 2 the test expects a join request to wait at status 0 until it is
        // processed.
        String teamId = ok(json(post("/lehuo/team/add"), obj("name", "team" + t, "joinFlag", 2))).getJSONObject("result").getString("id");
        assertEquals(1, members(teamId).getJSONObject(0).getIntValue("type"), "the creator leads the team");
        // Without a userId the request is refused with this exact text, which says the caller is
        // already a member; changing the server message breaks the assertion.
        assertEquals("您已是球队成员，无需再申请加入", json(post("/lehuo/team/userRequest/add"), obj("teamId", teamId)).getString("message"));
        // The admin is the team's only leader, and the answer asks for a team secretary to be set
        // before quitting.
        assertEquals("请设置一名队秘后再退出球队",
                json(post("/lehuo/team/quit"), obj("teamId", teamId, "userId", adminId)).getString("message"));

        ok(json(post("/lehuo/team/userRequest/add"), obj("teamId", teamId, "userId", userId)));
        // The pending request is read as it is stored, so its id and fields can be sent back
        // unchanged.
        JSONObject request = call(get("/lehuo/team/userRequest/list").param("teamId", teamId)).getJSONObject("result")
                .getJSONArray("records").getJSONObject(0);
        assertEquals(0, request.getIntValue("status"), "the team asks for approval");
        assertEquals(1, members(teamId).size());
        // Only the status changes to 1 (agreed) before the record goes to the process route.
        request.put("status", 1);
        ok(json(put("/lehuo/team/userRequest/process"), request));
        JSONArray members = members(teamId);
        assertEquals(2, members.size(), "an agreed request makes a member");

        // The list order is not fixed, so the new member is picked by its userId.
        JSONObject member = userId.equals(members.getJSONObject(0).getString("userId")) ? members.getJSONObject(0) : members.getJSONObject(1);
        assertEquals("nick" + t, member.getString("remarkName"));
        member.put("sizeCoat", "L");
        ok(json(put("/lehuo/team/user/edit"), member));
        // mapSizeCoat groups members by coat size: the new member under "L", the admin, who has no
        // size, under the "未设定" (not set) key.
        JSONObject coats = ok(call(get("/lehuo/analysis/team/uniforms").param("teamId", teamId))).getJSONObject("result").getJSONObject("mapSizeCoat");
        assertEquals(1, coats.getJSONArray("L").size());
        assertEquals(1, coats.getJSONArray("未设定").size());

        // The group carries the tag as createBy, so listing by createBy finds only this group.
        ok(json(post("/lehuo/team/group/add"), obj("status", 1, "createBy", t)));
        String groupId = call(get("/lehuo/team/group/list").param("createBy", t)).getJSONObject("result").getJSONArray("records")
                .getJSONObject(0).getString("id");
        ok(json(post("/lehuo/team/groupUser/add"), obj("groupId", groupId, "teamId", teamId, "userId", userId)));
        JSONObject grouped = ok(call(get("/lehuo/team/groupUser/list").param("groupId", groupId))).getJSONObject("result")
                .getJSONArray("records").getJSONObject(0);
        // The user has no handicap settings of its own, yet the grouped record still carries a
        // userHandicap object.
        assertNotNull(grouped.getJSONObject("userHandicap"), "a user without own settings plays with the default tee");

        // After the member quits only the creator remains.
        ok(json(post("/lehuo/team/quit"), obj("teamId", teamId, "userId", userId)));
        assertEquals(1, members(teamId).size());
    }
}
