/*
 * Exercises the equipment endpoints under /sys/zbgl on a freshly inserted site and a room beneath
 * it. Three devices are added to the site: a camera with an address, a door terminal tied to the
 * room, and a host. A second host is refused. The camera is then found by paging, detail,
 * category, address and id list. Linking the door to the camera as a sub-device, finding the
 * caller's site from its forwarded address and building the site tree all rely on rows written
 * earlier, so the steps must run in this order. Deleting the camera ends the test.
 */
package org.jeecg.modules.system.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.jeecg.ServerTestBase;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

class SysZbglControllerTest extends ServerTestBase {

    @Autowired
    private JdbcTemplate jdbcTemplate;

    /**
     * Every request carries the admin token, and the body is decoded as UTF-8 so the non-ASCII
     * refusal message compares equal.
     */
    private JSONObject call(MockHttpServletRequestBuilder request) throws Exception {
        return JSON.parseObject(mockMvc.perform(request.header("X-Access-Token", adminToken()))
                .andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8));
    }

    private JSONObject add(String body) throws Exception {
        return call(post("/sys/zbgl/add").contentType(MediaType.APPLICATION_JSON).content(body));
    }

    /**
     * Writes a live department row directly with JDBC; its org_code is what the page record's
     * departCode and the tree query's departCode are later matched against.
     */
    private String depart(String id, String parentId, String orgCode) {
        jdbcTemplate.update("insert into sys_depart (id, parent_id, depart_name, org_code, del_flag) values (?, ?, ?, ?, '0')",
                id, parentId, "site " + orgCode, orgCode);
        return id;
    }

    @Test
    void equipmentOfASite() throws Exception {
        // Ten hex characters tie every device name, department id and org code in the test to this
        // run.
        String n = UUID.randomUUID().toString().replace("-", "").substring(0, 10);
        String site = depart("s" + n, "0", "Z" + n);
        String room = depart("r" + n, site, "Z" + n + "A01");
        // The address is derived from the same run key. The low byte of its hash gives the second
        // octet and the top byte (unsigned shift) the fourth. Both therefore stay within 0 to 255,
        // and the camera's address differs between runs.
        String ip = "10." + (n.hashCode() & 0xff) + ".7." + (n.hashCode() >>> 24);

        assertTrue(add("{\"departId\":\"" + site + "\",\"sbmc\":\"cam" + n + "\",\"sblb\":\"camera\",\"sbxh\":\"cam\",\"ip\":\"" + ip + "\"}").getBooleanValue("success"));
        // The door terminal names the room as parentDepId, which is what places it under the room
        // in the tree checked at the end.
        assertTrue(add("{\"departId\":\"" + site + "\",\"sbmc\":\"door" + n + "\",\"sbxh\":\"door\",\"mjZslx\":\"1\",\"parentDepId\":\"" + room + "\"}").getBooleanValue("success"));
        assertTrue(add("{\"departId\":\"" + site + "\",\"sbmc\":\"host" + n + "\",\"sbxh\":\"hk_sxzj\"}").getBooleanValue("success"));
        // a site holds one interrogation host, whatever its make
        JSONObject second = add("{\"departId\":\"" + site + "\",\"sbmc\":\"host2" + n + "\",\"sbxh\":\"gs_sxzj\"}");
        assertFalse(second.getBooleanValue("success"));
        // The refusal message is compared verbatim, so rewording it on the server breaks this
        // assertion.
        assertEquals("禁止重复添加审讯主机", second.getString("message"));

        JSONObject page = call(get("/sys/zbgl/page").param("departId", site).param("sbmc", "cam" + n)).getJSONObject("result");
        assertEquals(1, page.getIntValue("total"));
        JSONObject cam = page.getJSONArray("records").getJSONObject(0);
        // A page record's departCode is the site's org_code, not its id.
        assertEquals("Z" + n, cam.getString("departCode"));
        String camId = cam.getString("sid");
        String doorId = call(get("/sys/zbgl/detail").param("sbmc", "door" + n)).getJSONObject("result").getString("sid");

        // subDevices takes the door's sid, and the whole camera record, sid included, is posted
        // back to edit.
        cam.put("subDevices", doorId);
        assertTrue(call(post("/sys/zbgl/edit").contentType(MediaType.APPLICATION_JSON).content(cam.toJSONString())).getBooleanValue("success"));
        assertEquals("door" + n, call(get("/sys/zbgl/detail").param("sbmc", "cam" + n)).getJSONObject("result")
                .getJSONArray("subDevicesList").getJSONObject(0).getString("sbmc"));
        // Without a category, the site's three stored devices come back; the refused second host
        // was never saved.
        assertEquals(3, call(get("/sys/zbgl/query-by-sblb").param("departId", site)).getJSONArray("result").size());
        // with a category, only the site's equipment of that category
        JSONArray cameras = call(get("/sys/zbgl/query-by-sblb").param("departId", site).param("sblb", "camera")).getJSONArray("result");
        assertEquals(1, cameras.size());
        assertEquals("cam" + n, cameras.getJSONObject(0).getString("sbmc"));
        assertEquals("cam" + n, call(get("/sys/zbgl/query-by-ip/" + ip)).getJSONObject("result").getString("sbmc"));
        assertEquals("door" + n, call(get("/sys/zbgl/query-by-ids").param("subDevicesIds", doorId)).getJSONArray("result").getJSONObject(0).getString("sbmc"));
        // the device that calls is known by its address, and so is its site
        assertEquals(site, call(get("/sys/zbgl/currentCs").header("X-Forwarded-For", ip)).getJSONObject("result").getString("id"));
        // the site's tree: the room under the site, the door terminal under the room
        JSONObject tree = call(get("/sys/zbgl/queryZnmjzk").param("departCode", "Z" + n)).getJSONArray("result").getJSONObject(0);
        assertEquals(site, tree.getString("id"));
        JSONObject roomNode = tree.getJSONArray("children").getJSONObject(0);
        assertEquals("door" + n, roomNode.getJSONArray("children").getJSONObject(0).getString("title"));

        assertTrue(call(post("/sys/zbgl/delete/" + camId)).getBooleanValue("success"));
        // After the delete, looking up the camera's address yields no result.
        assertNull(call(get("/sys/zbgl/query-by-ip/" + ip)).get("result"));
    }
}
