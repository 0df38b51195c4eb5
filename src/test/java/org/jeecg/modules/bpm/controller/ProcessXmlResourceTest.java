/*
 * Deploys a minimal BPMN design through the process admin routes, then reads its XML back in two
 * ways: as the deployment's resource and as a file download. The design is sent Base64 encoded.
 * Its row id is found by key in ext_act_process, and the design is deployed. The Flowable
 * repository then gives the deployment id that both read routes take, together with the resource
 * name key + ".bpmn". Each read must return exactly the XML string that was sent, byte for byte
 * after UTF-8 decoding.
 */
package org.jeecg.modules.bpm.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import com.alibaba.fastjson.JSONObject;

import org.flowable.engine.RepositoryService;
import org.jeecg.ServerTestBase;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/** A deployed design's XML read back for the designer: as the deployment's resource and as a download. */
class ProcessXmlResourceTest extends ServerTestBase {

    @Autowired
    private RepositoryService repositoryService;
    @Autowired
    private JdbcTemplate jdbcTemplate;

    /**
     * Adds the admin token header and a JSON content type, then decodes the body as UTF-8 so that
     * the routes' Chinese messages compare correctly.
     */
    private JSONObject call(MockHttpServletRequestBuilder request) throws Exception {
        request.header("X-Access-Token", adminToken()).contentType(MediaType.APPLICATION_JSON);
        return JSONObject.parseObject(mockMvc.perform(request).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8));
    }

    @Test
    void deployedXmlReadBackAndDownloaded() throws Exception {
        // The nanoTime suffix keeps the key unique per run, so the key lookup below and the
        // definition query's singleResult each see only this test's rows even when earlier runs
        // left theirs.
        String key = "xmlres" + System.nanoTime();
        // There are no tasks and no diagram part, so only the XML text itself is compared.
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><definitions xmlns=\"http://www.omg.org/spec/BPMN/20100524/MODEL\""
                + " targetNamespace=\"test\"><process id=\"" + key + "\" isExecutable=\"true\"><startEvent id=\"start\"/>"
                + "<sequenceFlow id=\"f1\" sourceRef=\"start\" targetRef=\"end\"/><endEvent id=\"end\"/></process></definitions>";
        // The add response is not checked; if no row was written, queryForObject below throws
        // because it finds no row.
        call(post("/act/process/extActProcess/add").content("{\"processKey\":\"" + key + "\",\"processName\":\"xml " + key
                + "\",\"processStatus\":0,\"processXml\":\"" + Base64.getEncoder().encodeToString(xml.getBytes(StandardCharsets.UTF_8)) + "\"}"));
        String processId = jdbcTemplate.queryForObject("SELECT id FROM ext_act_process WHERE process_key = ?", String.class, key);
        assertEquals("发布成功", call(put("/act/process/extActProcess/deployProcess").content("{\"id\":\"" + processId + "\"}")).getString("message"));
        // singleResult works here only because the unique key has exactly one deployed definition.
        String deploymentId = repositoryService.createProcessDefinitionQuery().processDefinitionKey(key).singleResult().getDeploymentId();
        // The token is read once and reused by both reads.
        String token = adminToken();

        String resource = mockMvc.perform(get("/act/process/resource").header("X-Access-Token", token)
                .param("deploymentId", deploymentId).param("resourceName", key + ".bpmn"))
                .andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8);
        assertEquals(xml, resource);

        // The download gets the token both as the header and as the "token" query parameter.
        MockHttpServletResponse download = mockMvc.perform(get("/act/process/downProcessXml").header("X-Access-Token", token)
                .param("deploymentId", deploymentId).param("resourceName", key + ".bpmn").param("token", token)).andReturn().getResponse();
        // The file name in the header must be the resource name itself, e.g. "xmlres123.bpmn",
        // with nothing after it.
        assertTrue(download.getHeader("Content-disposition").endsWith("filename=" + key + ".bpmn"));
        assertEquals(xml, download.getContentAsString(StandardCharsets.UTF_8));
    }
}
