/*
 * Seeds one plot whose shape is a 3 by 2 rectangle, a search config on table GD_DKXX and a layer
 * catalog entry, then calls the search and identify routes. The config's DKMC field both matches
 * the search text and is shown under its label, and identify finds the table through the catalog
 * entry's name.
 */
package org.jeecg.modules.commonQueryConfig.controller;

import static org.hamcrest.Matchers.is;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import java.util.UUID;

import org.jeecg.ServerTestBase;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The map search over seeded plots (GD_DKXX): the configured search field finds the plots with
 * their shape and shown fields, a field that is not configured finds nothing, and a clicked
 * feature's fields are shown under their labels.
 */
class CommonQueryConfigControllerTest extends ServerTestBase {

    /**
     * Both routes share this prefix.
     */
    private static final String ROUTE = "/commonQueryConfig/commonQueryConfig";

    @Autowired
    private JdbcTemplate jdbcTemplate;

    @Test
    void configuredFieldFindsThePlotsAndTheirDetails() throws Exception {
        String token = adminToken();
        // An eight-character random suffix keeps this run's plot name, config id and layer name
        // apart from rows left by other runs.
        String run = UUID.randomUUID().toString().substring(0, 8);
        jdbcTemplate.update("INSERT INTO GD_DKXX (DKMC, SHAPE) VALUES (?, ST_GeomFromText('POLYGON((0 0,3 0,3 2,0 2,0 0))'))", "P" + run);
        // The database assigns OBJECTID; the search is expected to return it as the string id.
        String objectId = String.valueOf(jdbcTemplate.queryForObject("SELECT OBJECTID FROM GD_DKXX WHERE DKMC = ?", Integer.class, "P" + run));
        // DKMC is the searched field and the shown field labelled 地块名称, OBJECTID links the tables,
        // and returnarea asks for the area.
        jdbcTemplate.update("INSERT INTO common_query_config (id, tablename, reltablename, qfldname, fldname, fldalias, fromfldname, tofldname, returnarea, showorder) "
                + "VALUES (?, 'GD_DKXX', 'GD_DKXX', 'DKMC', 'DKMC', '地块名称', 'OBJECTID', 'OBJECTID', 'true', 1)", run);
        // The catalog entry ties the layer name "L" + run to GD_DKXX for identify.
        jdbcTemplate.update("INSERT INTO rescatalog (id, name, tablename, pid, has_child) VALUES (?, ?, 'GD_DKXX', '0', '0')", run, "L" + run);

        // The polygon's area is 3 × 2 = 6, shown with two decimals after " — " in otherInfo.
        mockMvc.perform(get(ROUTE + "/commonQuery").header("X-Access-Token", token).param("queryType", "GD_DKXX")
                        .param("queryList", "DKMC").param("queryInfo", "P" + run).param("returntree", "false"))
                .andExpect(jsonPath("$.result.total", is(1)))
                .andExpect(jsonPath("$.result.records[0].id", is(objectId)))
                .andExpect(jsonPath("$.result.records[0].name", is("P" + run)))
                .andExpect(jsonPath("$.result.records[0].geoinfo", is("POLYGON((0 0,3 0,3 2,0 2,0 0))")))
                .andExpect(jsonPath("$.result.records[0].otherInfo", is(" — 6.00㎡")))
                .andExpect(jsonPath("$.result.records[0].attributes['地块名称']", is("P" + run)));
        // SHAPE is not a configured search field for this table, so the same search text finds
        // nothing.
        mockMvc.perform(get(ROUTE + "/commonQuery").header("X-Access-Token", token).param("queryType", "GD_DKXX")
                        .param("queryList", "SHAPE").param("queryInfo", "P" + run).param("returntree", "false"))
                .andExpect(jsonPath("$.result.total", is(0)));

        // Identify returns the plot's fields keyed by their labels.
        mockMvc.perform(get(ROUTE + "/identifyQuery").header("X-Access-Token", token).param("layerName", "L" + run).param("objectId", objectId))
                .andExpect(jsonPath("$.result['地块名称']", is("P" + run)));
    }
}
