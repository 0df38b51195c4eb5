package org.jeecg.common.system.base.controller;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import org.jeecg.ServerTestBase;
import org.jeecg.common.fixture.SysLogRow;
import org.jeecg.common.fixture.mapper.SysLogRowMapper;
import org.jeecg.common.util.UUIDGenerator;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockMultipartFile;

import java.util.List;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

/**
 * exportXls writes the selected rows as a workbook; importExcel of that workbook saves the same rows.
 */
class JeecgControllerTest extends ServerTestBase {

    @Autowired
    private SysLogRowMapper sysLogRowMapper;

    @Test
    void exportThenImportTheSameRows() throws Exception {
        String marker = UUIDGenerator.generate();
        for (long cost : new long[]{7, 9}) {
            SysLogRow row = new SysLogRow();
            row.setId(UUIDGenerator.generate());
            row.setLogType(1);
            row.setLogContent("excel-" + marker + "-" + cost);
            row.setCostTime(cost);
            sysLogRowMapper.insert(row);
        }

        byte[] workbook = mockMvc.perform(get("/test/base/excel/exportXls").param("logContent", "*" + marker + "*")
                        .header("X-Access-Token", adminToken()))
                .andReturn().getResponse().getContentAsByteArray();
        mockMvc.perform(multipart("/test/base/excel/importExcel")
                        .file(new MockMultipartFile("file", "rows.xls", "application/vnd.ms-excel", workbook))
                        .header("X-Access-Token", adminToken()))
                .andExpect(jsonPath("$.success").value(true));

        List<SysLogRow> rows = sysLogRowMapper.selectList(new QueryWrapper<SysLogRow>()
                .like("log_content", marker).orderByAsc("cost_time"));
        assertEquals(List.of(7L, 7L, 9L, 9L), rows.stream().map(SysLogRow::getCostTime).collect(Collectors.toList()));
        assertEquals(List.of("excel-" + marker + "-7", "excel-" + marker + "-7", "excel-" + marker + "-9", "excel-" + marker + "-9"),
                rows.stream().map(SysLogRow::getLogContent).collect(Collectors.toList()));
    }
}
