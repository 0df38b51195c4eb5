/*
 * Drives the house-class tree endpoints through MockMvc with an admin token. A root is added under
 * a fresh name, and a child is added beneath it. The test then checks the root's hasChild flag,
 * the child listing by pid, the hasQuery name search and the delete, in that order. Every step
 * after the first needs the root id read from the first rootList response, so the calls only work
 * in this sequence.
 */
package org.jeecg.modules.jobHouseClass.controller;

import static org.hamcrest.Matchers.is;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import com.jayway.jsonpath.JsonPath;

import java.util.UUID;

import org.jeecg.ServerTestBase;
import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;

/** The house classes form a tree: a parent is flagged while it has children, and deleting it takes its subtree along. */
class JobHouseClassControllerTest extends ServerTestBase {

    @Test
    void childFlagsItsParentAndDeletingTheParentRemovesTheSubtree() throws Exception {
        String token = adminToken();
        // A random 12-character suffix keeps the name unique to this run, so the name-filtered
        // rootList below can take records[0] as the root just added.
        String name = "C" + UUID.randomUUID().toString().substring(0, 12);
        add(token, "{\"name\":\"" + name + "\"}");
        // Before any child exists, the new root must report pid "0" and hasChild "0" (both as
        // strings). Its id is read with JsonPath from the same response body.
        String rootId = JsonPath.read(mockMvc.perform(get("/jobHouseClass/jobHouseClass/rootList").header("X-Access-Token", token).param("name", name))
                .andExpect(jsonPath("$.result.records[0].pid", is("0")))
                .andExpect(jsonPath("$.result.records[0].hasChild", is("0")))
                .andReturn().getResponse().getContentAsString(), "$.result.records[0].id");
        // Adding a record whose pid is the root's id is what should turn the root's flag on.
        add(token, "{\"name\":\"" + name + "-child\",\"pid\":\"" + rootId + "\"}");

        mockMvc.perform(get("/jobHouseClass/jobHouseClass/queryById").header("X-Access-Token", token).param("id", rootId))
                .andExpect(jsonPath("$.result.hasChild", is("1")));
        // Filtering rootList by pid lists the root's direct children: exactly the one child.
        mockMvc.perform(get("/jobHouseClass/jobHouseClass/rootList").header("X-Access-Token", token).param("pid", rootId))
                .andExpect(jsonPath("$.result.total", is(1)))
                .andExpect(jsonPath("$.result.records[0].name", is(name + "-child")));
        // With hasQuery set, a name that only the child carries still gives a total of 2, one more
        // than the child alone.
        mockMvc.perform(get("/jobHouseClass/jobHouseClass/rootList").header("X-Access-Token", token)
                        .param("hasQuery", "true").param("name", name + "-child"))
                .andExpect(jsonPath("$.result.total", is(2)));

        mockMvc.perform(delete("/jobHouseClass/jobHouseClass/delete").header("X-Access-Token", token).param("id", rootId))
                .andExpect(jsonPath("$.success", is(true)));
        // Asking for the children of the deleted root must give an empty records array, which
        // shows the child was removed along with its parent.
        mockMvc.perform(get("/jobHouseClass/jobHouseClass/getChildListBatch").header("X-Access-Token", token).param("parentIds", rootId))
                .andExpect(jsonPath("$.result.records.length()", is(0)));
    }

    /**
     * Posts the JSON body to the add route and fails the test unless success is true. Callers
     * build the body by concatenating strings, so a name must not contain a quote; the names here
     * hold only letters, digits and hyphens.
     */
    private void add(String token, String json) throws Exception {
        mockMvc.perform(post("/jobHouseClass/jobHouseClass/add").header("X-Access-Token", token)
                        .contentType(MediaType.APPLICATION_JSON).content(json))
                .andExpect(jsonPath("$.success", is(true)));
    }
}
