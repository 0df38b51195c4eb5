/*
 * Inserts two file rows under a start-order id of its own, exports them through MockMvc, and reads
 * the workbook with Apache POI. It then deletes the rows and imports the same bytes through a real
 * HTTP call to the running server on port. The export asserts check that Content-Disposition names
 * an .xls file and that the sheet holds the header line and one line per row. The import asserts
 * check that both rows are back in sort_num order. The delete must come before the import so the
 * final query only sees imported rows.
 */
package org.jeecg.modules.projectstart.controller;

import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.containsString;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.jeecg.ServerTestBase;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;

/**
 * The Excel jobs of a records controller: exportXls writes the rows of the query as a workbook
 * (title rows, one column per @Excel field), and importExcel of that workbook stores the rows again.
 */
class BusStartOrderFileControllerTest extends ServerTestBase {

    @Autowired
    private JdbcTemplate jdbcTemplate;

    @Test
    void exportedWorkbookImportsBackIntoTheTable() throws Exception {
        // nanoTime gives a start-order id that earlier runs' rows won't share; the two file ids
        // add a or b to it.
        String order = "xls" + System.nanoTime();
        jdbcTemplate.update("INSERT INTO bus_start_order_file (id, start_order_id, file_path, file_name, sort_num) VALUES (?, ?, ?, ?, ?)",
                order + "a", order, "upload/plan.pdf", "开工令.pdf", 1);
        jdbcTemplate.update("INSERT INTO bus_start_order_file (id, start_order_id, file_path, file_name, sort_num) VALUES (?, ?, ?, ?, ?)",
                order + "b", order, "upload/map.png", "总图.png", 2);
        String token = adminToken();

        byte[] xls = mockMvc.perform(get("/busStartOrderFile/exportXls").param("startOrderId", order)
                        .header("X-Access-Token", token))
                .andExpect(status().isOk())
                .andExpect(header().string("Content-Disposition", containsString(".xls")))
                .andReturn().getResponse().getContentAsByteArray();
        // Each sheet row becomes its formatted cell texts joined by |, so the header and each data
        // row can be compared as one string. Title rows above them also land in lines, and
        // contains ignores them.
        List<String> lines = new ArrayList<>();
        try (Workbook workbook = WorkbookFactory.create(new ByteArrayInputStream(xls))) {
            Sheet sheet = workbook.getSheetAt(0);
            // DataFormatter renders each cell as the sheet shows it, so the sort number is
            // compared as 1 in the expected line.
            DataFormatter formatter = new DataFormatter();
            for (Row row : sheet) {
                List<String> cells = new ArrayList<>();
                row.forEach(cell -> cells.add(formatter.formatCellValue(cell)));
                lines.add(String.join("|", cells));
            }
        }
        assertThat(lines).contains("项目启动单id|文件路径|文件名称|排序",
                order + "|upload/plan.pdf|开工令.pdf|1", order + "|upload/map.png|总图.png|2");

        // Removing the exported rows first means only the import can put them back.
        jdbcTemplate.update("DELETE FROM bus_start_order_file WHERE start_order_id = ?", order);
        // over the running server: its multipart resolver wraps the request behind the token filter
        MultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        // ByteArrayResource has no file name of its own; supplying one makes the part go out as an
        // uploaded file named bus_start_order_file.xls.
        form.add("file", new ByteArrayResource(xls) {
            @Override
            public String getFilename() {
                return "bus_start_order_file.xls";
            }
        });
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.MULTIPART_FORM_DATA);
        headers.set("X-Access-Token", token);
        // The JSON answer is read into a Map. success must be true, and the whole answer is
        // printed when it isn't.
        Map<?, ?> answer = new RestTemplate().postForObject("http://localhost:" + port + "/busStartOrderFile/importExcel",
                new HttpEntity<>(form, headers), Map.class);
        assertThat(answer.get("success")).as(String.valueOf(answer)).isEqualTo(true);
        // Sorted by sort_num so containsExactly checks both the content and the order of the two
        // rows.
        List<Map<String, Object>> rows = jdbcTemplate.queryForList(
                "SELECT file_path, file_name, sort_num FROM bus_start_order_file WHERE start_order_id = ? ORDER BY sort_num", order);
        assertThat(rows).extracting(r -> r.get("file_name") + "@" + r.get("file_path") + "#" + r.get("sort_num"))
                .containsExactly("开工令.pdf@upload/plan.pdf#1", "总图.png@upload/map.png#2");
    }
}
