/*
 * Seeds two 2 x 2 plots in GD_DKXX and config rows in zyfxpzb and common_query_config, then calls
 * the analysis routes. SelectByTb lists the layers configured for a table, DrawMap overlays a
 * drawn polygon on the configured layer and answers each hit with its name, shared area and object
 * id, SelectDetails answers a plot's configured fields with their aliases, and exportShapes
 * streams one plot as a zip of shapefile parts. All seeded names carry the random run string, so
 * rows from other runs do not match.
 */
package org.jeecg.modules.geoAnalysis.controller;

import static org.hamcrest.Matchers.is;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.jeecg.ServerTestBase;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Spatial analysis over seeded plots (GD_DKXX): the configured layers of a table, the plots a
 * drawn shape overlaps with the overlapping area, a plot's details, and plots exported as a zipped
 * shapefile.
 */
class GeoAnalysisControllerTest extends ServerTestBase {

    @Autowired
    private JdbcTemplate jdbcTemplate;

    @Test
    void drawnShapeIsOverlaidWithTheConfiguredLayer() throws Exception {
        String token = adminToken();
        String run = UUID.randomUUID().toString().substring(0, 8);
        // plots of this run lie far from those of other runs
        long x = ThreadLocalRandom.current().nextInt(1, 1_000_000) * 100L;
        int a = plot("A" + run, x, 0);
        // Plot B, from x+10 to x+12, lies outside the drawn square from x+1 to x+3, so DrawMap
        // should answer only plot A.
        plot("B" + run, x + 10, 0);
        // Links table M+run to layer GD_DKXX with field DKMC; DrawMap reports atablecname as the
        // hit's type and the DKMC value as its name.
        jdbcTemplate.update("INSERT INTO zyfxpzb (id, xh, mtablename, atableename, atablecname, afieldename, afieldcname) VALUES (?, 1, ?, 'GD_DKXX', '地块', 'DKMC', '地块名称')",
                run, "M" + run);

        mockMvc.perform(get("/geoAnalysis/Analysis/SelectByTb").header("X-Access-Token", token).param("table", "M" + run))
                .andExpect(jsonPath("$.result.length()", is(1)))
                .andExpect(jsonPath("$.result[0].atableename", is("GD_DKXX")));
        // a 2 x 2 square over a corner of plot A (a 2 x 2 square itself): they share 1 x 1
        String jwd = pt(x + 1, 1) + "," + pt(x + 3, 1) + "," + pt(x + 3, 3) + "," + pt(x + 1, 3) + "," + pt(x + 1, 1);
        // The shared 1 x 1 square comes back as the string 1.0000, with four decimals.
        mockMvc.perform(get("/geoAnalysis/Analysis/DrawMap").header("X-Access-Token", token)
                        .param("table", "M" + run).param("atableename", "GD_DKXX").param("jwd", jwd))
                .andExpect(jsonPath("$.result.length()", is(1)))
                .andExpect(jsonPath("$.result[0].type", is("地块")))
                .andExpect(jsonPath("$.result[0].result.types", is("A" + run)))
                .andExpect(jsonPath("$.result[0].result.area", is("1.0000")))
                .andExpect(jsonPath("$.result[0].result.objectid", is(String.valueOf(a))));

        // Configures field DKMC with alias 地块名称 for query table Q+run; SelectDetails answers the
        // alias under fldalia and the plot's value under result.
        jdbcTemplate.update("INSERT INTO common_query_config (id, tablealias, analysistablename, fldname, fldalias, showorder) VALUES (?, ?, 'GD_DKXX', 'DKMC', '地块名称', 1)",
                run, "Q" + run);
        mockMvc.perform(get("/geoAnalysis/Analysis/SelectDetails").header("X-Access-Token", token)
                        .param("table", "Q" + run).param("objectid", String.valueOf(a)))
                .andExpect(jsonPath("$.result[0].fldalia.DKMC", is("地块名称")))
                .andExpect(jsonPath("$.result[0].result.DKMC", is("A" + run)));

        // over the server's port: the zip is streamed to the client before the route returns
        byte[] zip = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                        URI.create("http://127.0.0.1:" + port + "/geoAnalysis/Analysis/exportShapes?id=" + a))
                .header("X-Access-Token", token).build(), HttpResponse.BodyHandlers.ofByteArray()).body();
        // Parts are keyed by file extension, so the checks below do not depend on the base name
        // the server gives the shapefile.
        Map<String, byte[]> files = new HashMap<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                // readAllBytes on a ZipInputStream reads only to the end of the current entry.
                files.put(e.getName().substring(e.getName().lastIndexOf('.')), in.readAllBytes());
            }
        }
        assertTrue(files.keySet().containsAll(java.util.Arrays.asList(".shp", ".shx", ".dbf", ".prj")), files.keySet().toString());
        // Decoded as GBK, the attribute table contains plot A's name.
        assertTrue(new String(files.get(".dbf"), Charset.forName("GBK")).contains("A" + run));
        // one polygon record: 100-byte header, 8-byte record header, 44 + 4 + 5 points * 16 bytes
        assertTrue(files.get(".shp").length == 100 + 8 + 44 + 4 + 80, "shp of " + files.get(".shp").length + " bytes");
    }

    /**
     * Inserts a 2 x 2 square with its lower-left corner at (x, y) and returns the OBJECTID the
     * table gave it; looking it up by name relies on names being unique per run.
     */
    private int plot(String name, long x, long y) {
        jdbcTemplate.update("INSERT INTO GD_DKXX (DKMC, SHAPE) VALUES (?, ST_GeomFromText(?))", name,
                "POLYGON((" + pt(x, y) + "," + pt(x + 2, y) + "," + pt(x + 2, y + 2) + "," + pt(x, y + 2) + "," + pt(x, y) + "))");
        return jdbcTemplate.queryForObject("SELECT OBJECTID FROM GD_DKXX WHERE DKMC = ?", Integer.class, name);
    }

    /**
     * A point in WKT text: x and y separated by a space.
     */
    private static String pt(long x, long y) {
        return x + " " + y;
    }
}
