/*
 * Drives the generic record endpoints of many lehuo routes through one full life cycle each, and
 * also the batch linking of captions to a subject. Every CSV row names a route, a text field used
 * as a unique marker, and the extra JSON members that route needs. The test adds a row carrying
 * the marker, finds it with list, exports the matching rows to a workbook and imports that
 * workbook back over real HTTP. It then edits the marker, reads it back and deletes the row. The
 * call and json helpers attach the admin token and parse every reply, so each step checks the
 * reply's success flag or its result page.
 */
package org.jeecg.modules.lehuo.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.jeecg.ServerTestBase;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;

/**
 * The lehuo records controllers (match, team, scenic, moment, fee, file library and the others):
 * a row added, found by a query, exported and imported, edited and deleted. A group of captions is
 * linked to a subject once, however often it is added, and unlinked again.
 */
class LehuoRecordsControllersTest extends ServerTestBase {

    /**
     * Adds the admin token to any request and parses the UTF-8 body as JSON. The HTTP status is
     * not checked, so the assertions rely on the body's success flag and result.
     */
    private JSONObject call(MockHttpServletRequestBuilder request) throws Exception {
        return JSON.parseObject(mockMvc.perform(request.header("X-Access-Token", adminToken()))
                .andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8));
    }

    /**
     * JSON-body variant of call, used for add, edit and the caption batch calls.
     */
    private JSONObject json(MockHttpServletRequestBuilder request, String body) throws Exception {
        return call(request.contentType(MediaType.APPLICATION_JSON).content(body));
    }

    @ParameterizedTest
    @CsvSource({
        "/lehuo/analysisWords, words, '\"flag\":1'",
        "/lehuo/cba/court, name, '\"plaintiffName\":\"p\"'",
        "/lehuo/cbaFileAuthor, fileId, '\"subjectId\":\"s\"'",
        "/lehuo/cba/fileCaption, editorText, '\"idx\":1'",
        "/lehuo/cba/fileImages, fileId, '\"imageIndex\":1,\"path\":\"/tmp/i.jpg\"'",
        "/lehuo/cbaRecentBrowsing, objectId, '\"type\":\"file\"'",
        "/lehuo/cba/reporter, reporter, '\"createTime\":\"2026-01-02 03:04:05\",\"action\":\"say\",\"captionIds\":[\"c1\"]'",
        "/lehuo/cba/subjectCaption, subjectId, '\"idx\":1,\"captionIds\":[\"c1\"]'",
        "/lehuo/cba/subject, title, '\"sort\":1,\"deleted\":0'",
        "/lehuo/cba/subject/bak, title, '\"sort\":1,\"deleted\":0'",
        "/lehuo/video/chapter, description, '\"startTime\":\"00:00:01\"'",
        "/lehuo/ad, createBy, '\"type\":1'",
        "/lehuo/channelGuide, channel, '\"sort\":1'",
        "/lehuo/course, name, '\"latitude\":\"30.1\"'",
        "/lehuo/feeRecord, createBy, '\"updateBy\":\"t\"'",
        "/lehuo/feeUser, userId, '\"updateBy\":\"t\"'",
        "/lehuo/file/category, createBy, '\"updateBy\":\"t\"'",
        "/lehuo/file, url, '\"ext\":\"jpg\"'",
        "/lehuo/financeSubject, teamId, '\"flag\":1'",
        "/lehuo/lehuoGamePk_8421, gameId, '\"pkId\":\"p\"'",
        "/lehuo/game/pk/kick, pkId, '\"seq\":1'",
        "/lehuo/game/viewer, gameId, '\"userId\":\"u\"'",
        "/lehuo/hobby, groupName, '\"code\":1'",
        "/lehuo/match/desc, createBy, '\"updateBy\":\"t\"'",
        "/lehuo/match/group, name, '\"seq\":1'",
        "/lehuo/match/groupUser, groupId, '\"seq\":1'",
        "/lehuo/lehuoMatchPeoriaHole, matchId, '\"holeSeq\":3'",
        "/lehuo/match/pk, matchId, '\"ruleId\":\"r\",\"tempId\":\"t\"'",
        "/lehuo/match/price, typeId, '\"updateBy\":\"t\"'",
        "/lehuo/match/priceType, matchId, '\"updateBy\":\"t\"'",
        "/lehuo/match/prize, createBy, '\"updateBy\":\"t\"'",
        "/lehuo/match/round, createBy, '\"updateBy\":\"t\"'",
        "/lehuo/match/rule, createBy, '\"updateBy\":\"t\"'",
        "/lehuo/match/squad, name, '\"seq\":1'",
        "/lehuo/match/squadUser, squadId, '\"seq\":1'",
        "/lehuo/match/step, createBy, '\"updateBy\":\"t\"'",
        "/lehuo/match/teamQueue, matchId, '\"teamId\":\"t\"'",
        "/lehuo/match/type, createBy, '\"type\":1'",
        "/lehuo/match/user, matchId, '\"userId\":\"u\"'",
        "/lehuo/match/userPrice, createBy, '\"updateBy\":\"t\"'",
        "/lehuo/match/userQueue, name, '\"sex\":1'",
        "/lehuo/match/viewer, matchId, '\"userId\":\"u\"'",
        "/lehuo/movie, createBy, '\"flag\":1'",
        "/lehuo/moviePlayer, movieId, '\"sort\":1'",
        "/lehuo/party, channel, '\"sort\":1'",
        "/lehuo/pk/las, createBy, '\"seq\":1'",
        "/lehuo/pk/rule, name, '\"rule0Flag\":1'",
        "/lehuo/pk/temp, name, '\"seq\":1'",
        "/lehuo/player, createBy, '\"updateBy\":\"t\"'",
        "/lehuo/scenicBeen, scenicId, '\"userId\":\"u\"'",
        "/lehuo/scenicContent, title, '\"sort\":1'",
        "/lehuo/scenicGuide, title, '\"sort\":1'",
        "/lehuo/scenic, title, '\"channel\":1'",
        "/lehuo/scenicScore, scenicId, '\"score\":4'",
        "/lehuo/scenicWant, scenicId, '\"userId\":\"u\"'",
        "/lehuo/team, name, '\"dues\":100'",
        "/lehuo/teamFans, teamId, '\"userId\":\"u\"'",
        "/lehuo/team/group, createBy, '\"status\":1'",
        "/lehuo/team/post, teamId, '\"type\":1'",
        "/lehuo/team/user, teamId, '\"userId\":\"u\",\"type\":5'",
        "/lehuo/team/userRequest, teamId, '\"userId\":\"u\"'",
        "/lehuo/tourist, name, '\"type\":1'",
        "/lehuo/userConfig, defaultTee, '\"defaultRule\":1'",
        "/lehuo/userHobby, userId, '\"code\":1'",
        "/lehuo/userLevel, createBy, '\"level\":2'",
    })
    void addListExportImportEditDelete(String route, String field, String more) throws Exception {
        // The marker is T plus the first 12 hex digits of a dashless UUID, 13 characters in all,
        // so a list filtered by it should match only the row added here.
        String value = "T" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
        // The body is built by hand with the marker field first and the route's extra members
        // after it, e.g. {"words":"T…","flag":1} for the first CSV row.
        JSONObject added = json(post(route + "/add"), "{\"" + field + "\":\"" + value + "\"," + more + "}");
        assertTrue(added.getBooleanValue("success"), added.toJSONString());
        JSONObject listed = call(get(route + "/list").param(field, value));
        JSONObject page = listed.getJSONObject("result");
        // A missing result page becomes -1, so the assertion fails with the whole reply as its
        // message instead of a null pointer.
        assertEquals(1, page == null ? -1 : page.getIntValue("total"), listed.toJSONString());
        String id = page.getJSONArray("records").getJSONObject(0).getString("id");

        // The export takes the same filter, so the workbook holds the added row. It is read as raw
        // bytes because the reply is a spreadsheet, not JSON.
        byte[] workbook = mockMvc.perform(get(route + "/exportXls").header("X-Access-Token", adminToken()).param(field, value))
                .andReturn().getResponse().getContentAsByteArray();
        assertTrue(workbook.length > 0);
        // Importing goes through the running server rather than mockMvc. Only when some cell
        // equals the marker field's name is the imported copy also expected to be found by the
        // marker, for a total of 2.
        importOverHttp(route, workbook);
        if (exportedColumns(workbook).contains(field)) {
            // a column of the export comes back in: the imported copy is found by it too
            assertEquals(2, call(get(route + "/list").param(field, value)).getJSONObject("result").getIntValue("total"));
        }

        // The edit sends the route's extra members again beside the marker plus E, so routes that
        // need those members on update still receive them.
        JSONObject edited = json(put(route + "/edit"), "{\"id\":\"" + id + "\",\"" + field + "\":\"" + value + "E\"," + more + "}");
        assertTrue(edited.getBooleanValue("success"), edited.toJSONString());
        // Reading back by id checks that the edit landed on this row, not merely that the call
        // reported success.
        assertEquals(value + "E", call(get(route + "/queryById").param("id", id)).getJSONObject("result").getString(field));

        assertTrue(call(delete(route + "/delete").param("id", id)).getBooleanValue("success"));
        // After the delete, queryById must report failure for the same id.
        assertFalse(call(get(route + "/queryById").param("id", id)).getBooleanValue("success"));
    }

    @Test
    void captionGroupIsLinkedToASubjectOnceAndUnlinked() throws Exception {
        // The random subject id also prefixes both caption ids, so the captions belong to this run
        // alone.
        String subject = "T" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
        String group = "{\"subject\":{\"id\":\"" + subject + "\"},\"file\":{\"id\":\"f\"},\"captionText\":\"hi\","
                + "\"captions\":[{\"id\":\"" + subject + "a\",\"idx\":1},{\"id\":\"" + subject + "b\",\"idx\":2}]}";
        // Posting the identical group twice tests that a repeated addBatch does not link the group
        // a second time.
        for (int i = 0; i < 2; i++) {
            assertTrue(json(post("/lehuo/cba/subjectCaption/addBatch"), group).getBooleanValue("success"));
        }
        assertEquals(1, call(get("/lehuo/cba/subjectCaption/list").param("subjectId", subject)).getJSONObject("result").getIntValue("total"),
                "the same group is linked once");
        // The same group body is sent to undo the link, after which the subject has no linked
        // rows.
        assertTrue(json(post("/lehuo/cba/subjectCaption/deleteByCaptions"), group).getBooleanValue("success"));
        assertEquals(0, call(get("/lehuo/cba/subjectCaption/list").param("subjectId", subject)).getJSONObject("result").getIntValue("total"));
    }

    /**
     * Collects the text of every cell in the first sheet, from all rows and not only the header.
     * contains therefore reports whether any cell equals the given name. WorkbookFactory works out
     * the workbook format from the bytes themselves.
     */
    private static Set<String> exportedColumns(byte[] workbook) throws Exception {
        Set<String> names = new HashSet<>();
        // try-with-resources closes the workbook even when reading it fails.
        try (Workbook book = WorkbookFactory.create(new ByteArrayInputStream(workbook))) {
            for (Row row : book.getSheetAt(0)) {
                row.forEach(cell -> names.add(cell.toString()));
            }
        }
        return names;
    }

    /**
     * Uploads the exported bytes as a multipart file part to the route's importExcel endpoint on
     * the server at the test's port. The reply must carry a true success flag.
     */
    private void importOverHttp(String route, byte[] workbook) {
        HttpHeaders headers = new HttpHeaders();
        headers.set("X-Access-Token", adminToken());
        headers.setContentType(MediaType.MULTIPART_FORM_DATA);
        MultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        // ByteArrayResource has no filename by default, and Spring's multipart writer sends a part
        // as a file only when getFilename returns a name. The override makes the server see an
        // uploaded rows.xls.
        form.add("file", new ByteArrayResource(workbook) {
            @Override
            public String getFilename() {
                return "rows.xls";
            }
        });
        String reply = new RestTemplate().postForObject("http://127.0.0.1:" + port + route + "/importExcel",
                new HttpEntity<>(form, headers), String.class);
        assertTrue(JSON.parseObject(reply).getBooleanValue("success"), reply);
    }
}
