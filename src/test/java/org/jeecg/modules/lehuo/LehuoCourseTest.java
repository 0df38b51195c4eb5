/*
 * Drives the course, fairway, hole and caddie endpoints over HTTP and checks the JSON each one
 * answers. Each test first adds a course under a tagged name and reads its id back from the course
 * list. It then adds a fairway whose holes are nested in lehuoCourseHoleList, and the fairway list
 * returns them under holes. The first test edits a hole, trims the fairway's holes, registers a
 * caddie from a sys_user row written through JdbcTemplate, and deletes the fairway. The second
 * test shows that a fairway edit replaces the whole hole list.
 */
package org.jeecg.modules.lehuo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * A golf course: fairways saved with their holes, a hole edited, a fairway's holes replaced by an
 * edit and deleted with it, and a caddie registered on the course.
 */
class LehuoCourseTest extends LehuoTestSupport {

    @Autowired
    private JdbcTemplate jdbc;

    /**
     * Lists the course's fairways with their holes nested and returns the result array; callers
     * take index 0 because each test adds a single fairway.
     */
    private JSONArray fairways(String courseId) throws Exception {
        return ok(call(get("/lehuo/fairway/listWithHoles").param("courseId", courseId))).getJSONArray("result");
    }

    @Test
    void fairwaysHolesAndCaddies() throws Exception {
        String t = tag();
        ok(json(post("/lehuo/course/add"), obj("name", "course" + t)));
        // The add answer is not read for an id, so the course is found again by its tagged name;
        // the first record is taken, which relies on no other course having that name.
        String courseId = ok(call(get("/lehuo/course/list").param("name", "course" + t))).getJSONObject("result")
                .getJSONArray("records").getJSONObject(0).getString("id");

        ok(json(post("/lehuo/fairway/add"), obj("courseId", courseId, "seq", 1, "lehuoCourseHoleList",
                new JSONArray().fluentAdd(obj("seq", 1, "par", 4)).fluentAdd(obj("seq", 2, "par", 3)))));
        JSONObject fairway = fairways(courseId).getJSONObject(0);
        JSONArray holes = fairway.getJSONArray("holes");
        assertEquals(2, holes.size());
        assertEquals(2, holes.getJSONObject(1).getIntValue("sortNo"), "a hole without sort number takes its place in the list");
        // The second hole was sent with seq 2 and reads back with fairwaySeq 1, so fairwaySeq is
        // the fairway's seq, not the hole's own.
        assertEquals(1, holes.getJSONObject(1).getIntValue("fairwaySeq"));

        JSONObject hole = holes.getJSONObject(0);
        // The hole as read back is sent whole, id included, so only par changes, from 4 to 5.
        hole.put("par", 5);
        ok(json(put("/lehuo/hole/edit"), hole));
        assertEquals(5, ok(call(get("/lehuo/hole/queryById").param("id", hole.getString("id")))).getJSONObject("result").getIntValue("par"));

        // The fairway is sent back in its add shape: lehuoCourseHoleList keeps only the edited
        // hole, and the holes array from the list answer is dropped, so the second hole goes.
        fairway.put("lehuoCourseHoleList", new JSONArray().fluentAdd(hole));
        fairway.remove("holes");
        ok(json(put("/lehuo/fairway/edit"), fairway));
        assertEquals(1, fairways(courseId).getJSONObject(0).getJSONArray("holes").size(), "holes left out of an edit go");

        // The lowercased tag serves as both id and username of a user row inserted directly;
        // companys carries the id of the course the caddie is registered on.
        String caddieId = t.toLowerCase();
        jdbc.update("insert into sys_user (id, username, nickname) values (?, ?, ?)", caddieId, caddieId, "caddie" + t);
        ok(json(post("/lehuo/caddie/register"), obj("id", caddieId, "companys", courseId)));
        JSONObject onCourse = ok(call(get("/lehuo/caddie/getCourseCaddies").param("courseId", courseId))).getJSONObject("result");
        assertEquals("course" + t, onCourse.getJSONObject("course").getString("name"));
        assertEquals(caddieId, onCourse.getJSONArray("caddies").getJSONObject(0).getString("id"));
        // Without courseId the endpoint answers with a message instead of a result, so the answer
        // is read without ok.
        assertEquals("参数错误", call(get("/lehuo/caddie/getCourseCaddies")).getString("message"));

        ok(call(delete("/lehuo/fairway/delete").param("id", fairway.getString("id"))));
        // Once the fairway is deleted, a lookup of holes by its id finds none.
        assertEquals(0, ok(call(get("/lehuo/fairway/queryLehuoCourseHoleByMainId").param("id", fairway.getString("id"))))
                .getJSONArray("result").size());
    }

    @Test
    void fairwayEditReplacesItsHoles() throws Exception {
        String t = tag();
        ok(json(post("/lehuo/course/add"), obj("name", "course" + t)));
        String courseId = ok(call(get("/lehuo/course/list").param("name", "course" + t))).getJSONObject("result")
                .getJSONArray("records").getJSONObject(0).getString("id");
        ok(json(post("/lehuo/fairway/add"), obj("courseId", courseId, "seq", 1, "lehuoCourseHoleList",
                new JSONArray().fluentAdd(obj("seq", 1, "par", 4)))));
        JSONObject fairway = fairways(courseId).getJSONObject(0);
        fairway.remove("holes");

        fairway.put("lehuoCourseHoleList", new JSONArray().fluentAdd(obj("seq", 2, "par", 3)));
        ok(json(put("/lehuo/fairway/edit"), fairway));
        JSONArray holes = fairways(courseId).getJSONObject(0).getJSONArray("holes");
        assertEquals(1, holes.size(), "a new hole takes the place of the one left out");
        assertEquals(2, holes.getJSONObject(0).getIntValue("seq"));

        fairway.put("lehuoCourseHoleList", new JSONArray());
        ok(json(put("/lehuo/fairway/edit"), fairway));
        assertEquals(0, ok(call(get("/lehuo/fairway/queryLehuoCourseHoleByMainId").param("id", fairway.getString("id"))))
                .getJSONArray("result").size(), "an empty list removes every hole");
    }
}
