package org.jeecg.modules.online.low.controller;

import static org.hamcrest.Matchers.allOf;
import static org.hamcrest.Matchers.containsString;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.MvcResult;

/**
 * An app's export file is encrypted, its import decrypted, by the project's encrypted classes
 * (CipherHelper through ClassMethodInvoker), which are not part of this code base: both jobs stop
 * there with the invoker's error.
 */
class LowAppExportTest extends LowAppTestSupport {

    /** CipherHelper's encoded class, as ClassMethodInvoker asks its loader for it. */
    private static final String CIPHER_CLASS = "b3JnLmplZWNnLm1vZHVsZXMub25saW5lLmxvdy5kLmJKY2w=";

    @Autowired
    JdbcTemplate jdbcTemplate;

    @Test
    void exportAndImportStopAtTheEncryptedCipher() throws Exception {
        String token = adminToken();
        String app = addApp(token, "export " + UUID.randomUUID().toString().substring(0, 8));

        // the app exists and its creator is in it: the export collects the app and stops at the cipher, sending no file
        MvcResult export = mockMvc.perform(get("/online/lowApp/exportLowApp").header("X-Access-Token", token).param("id", app))
                .andExpect(jsonPath("$.success").value(false))
                .andExpect(jsonPath("$.message").value(allOf(containsString("ClassNotFoundException"), containsString(CIPHER_CLASS))))
                .andReturn();
        assertNull(export.getResponse().getHeader("Content-disposition"));

        int apps = jdbcTemplate.queryForObject("SELECT COUNT(*) FROM low_app", Integer.class);
        mockMvc.perform(multipart("/online/lowApp/importLowApp").file(new MockMultipartFile("file", "app.qqy", null, "data".getBytes()))
                        .header("X-Access-Token", token).param("importAppKey", "k" + app))
                .andExpect(jsonPath("$.success").value(false))
                .andExpect(jsonPath("$.message").value(allOf(containsString("ClassNotFoundException"), containsString(CIPHER_CLASS))));
        assertEquals(apps, jdbcTemplate.queryForObject("SELECT COUNT(*) FROM low_app", Integer.class), "the import wrote no app");
    }
}
