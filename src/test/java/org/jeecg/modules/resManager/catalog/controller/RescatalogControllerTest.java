/*
 * Drives the catalog controller over MockMvc. Entries are added as JSON, read back through
 * queryById and loadTreeChildren, and removed through delete or deleteBatch. The add helper finds
 * each new entry's id in the rescatalog table by name, so every name carries a fragment of a fresh
 * UUID. The first test follows how layer numbers shift on insert and delete, then the parent flag
 * and subtree removal. The second test makes the same removals in one batch call.
 */
package org.jeecg.modules.resManager.catalog.controller;

import static org.hamcrest.Matchers.is;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import org.jeecg.ServerTestBase;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The resource catalog: a tree of layers (a parent is flagged while it has children, deleting it
 * takes the subtree), whose map-service layer numbers (sublayerid) stay without gaps or doubles.
 */
class RescatalogControllerTest extends ServerTestBase {

    /**
     * Base path shared by every request in both tests.
     */
    private static final String ROUTE = "/resManager.catalog/rescatalog";

    @Autowired
    private JdbcTemplate jdbcTemplate;

    @Test
    void catalogTreeAndLayerNumbers() throws Exception {
        String token = adminToken();
        String run = UUID.randomUUID().toString().substring(0, 8);
        // A random base between 1,000,000 and 2,000,000,000 keeps the numbers clear of other rows,
        // and sub + 1 still fits below Integer.MAX_VALUE (2,147,483,647).
        int sub = ThreadLocalRandom.current().nextInt(1_000_000, 2_000_000_000);
        String a = add(token, "{\"name\":\"A" + run + "\",\"alias\":\"A\",\"sublayerid\":" + sub + "}", "A" + run);
        // B asks for the number A already holds, so A is expected to move up to sub + 1 rather
        // than share it.
        String b = add(token, "{\"name\":\"B" + run + "\",\"alias\":\"B\",\"sublayerid\":" + sub + "}", "B" + run);
        mockMvc.perform(get(ROUTE + "/queryById").header("X-Access-Token", token).param("id", a))
                .andExpect(jsonPath("$.result.sublayerid", is(sub + 1)));
        // Removing B frees sub, and A is expected to close the gap by dropping back to it.
        mockMvc.perform(delete(ROUTE + "/delete").header("X-Access-Token", token).param("id", b))
                .andExpect(jsonPath("$.success", is(true)));
        mockMvc.perform(get(ROUTE + "/queryById").header("X-Access-Token", token).param("id", a))
                .andExpect(jsonPath("$.result.sublayerid", is(sub)));

        // The child gives pid a and no sublayerid; adding it flips the parent's hasChild to "1".
        String child = add(token, "{\"name\":\"C" + run + "\",\"alias\":\"C\",\"pid\":\"" + a + "\"}", "C" + run);
        mockMvc.perform(get(ROUTE + "/queryById").header("X-Access-Token", token).param("id", a))
                .andExpect(jsonPath("$.result.hasChild", is("1")));
        // loadTreeChildren lists the parent's direct children, each under its id as key.
        mockMvc.perform(get(ROUTE + "/loadTreeChildren").header("X-Access-Token", token).param("pid", a))
                .andExpect(jsonPath("$.result.length()", is(1)))
                .andExpect(jsonPath("$.result[0].key", is(child)));
        // Deleting the parent also removes the child, so the child's queryById must report
        // failure.
        mockMvc.perform(delete(ROUTE + "/delete").header("X-Access-Token", token).param("id", a))
                .andExpect(jsonPath("$.success", is(true)));
        mockMvc.perform(get(ROUTE + "/queryById").header("X-Access-Token", token).param("id", child))
                .andExpect(jsonPath("$.success", is(false)));
    }

    @Test
    void batchDeleteKeepsLayerNumbersAndTakesSubtrees() throws Exception {
        String token = adminToken();
        String run = UUID.randomUUID().toString().substring(0, 8);
        int sub = ThreadLocalRandom.current().nextInt(1_000_000, 2_000_000_000);
        String a = add(token, "{\"name\":\"A" + run + "\",\"alias\":\"A\",\"sublayerid\":" + sub + "}", "A" + run);
        String b = add(token, "{\"name\":\"B" + run + "\",\"alias\":\"B\",\"sublayerid\":" + sub + "}", "B" + run);
        String child = add(token, "{\"name\":\"C" + run + "\",\"alias\":\"C\",\"pid\":\"" + b + "\"}", "C" + run);
        // The batch names B and its child together. A must end up back on sub, as after a single
        // delete of B, and the child must be gone.
        mockMvc.perform(delete(ROUTE + "/deleteBatch").header("X-Access-Token", token).param("ids", b + "," + child))
                .andExpect(jsonPath("$.success", is(true)));
        mockMvc.perform(get(ROUTE + "/queryById").header("X-Access-Token", token).param("id", a))
                .andExpect(jsonPath("$.result.sublayerid", is(sub)));
        mockMvc.perform(get(ROUTE + "/queryById").header("X-Access-Token", token).param("id", child))
                .andExpect(jsonPath("$.success", is(false)));
    }

    /**
     * Posts the JSON, requires success, then reads the id by name. queryForObject throws if the
     * name matches no row or several rows, which is why every name carries the run fragment.
     */
    private String add(String token, String json, String name) throws Exception {
        mockMvc.perform(post(ROUTE + "/add").header("X-Access-Token", token).contentType(MediaType.APPLICATION_JSON).content(json))
                .andExpect(jsonPath("$.success", is(true)));
        return jdbcTemplate.queryForObject("SELECT id FROM rescatalog WHERE name = ?", String.class, name);
    }
}
