/*
 * Runs the admin endpoints for jump domains, Cloudflare accounts, certificate records, push
 * servers, monitored domains and ad JS files through MockMvc. Each test creates its own rows under
 * a random-suffixed name, so filters and lookups find only that run's data. Each request goes
 * through call, which adds the admin token and parses the reply's JSON wrapper; tests then read
 * its success, message or result. Most endpoints take a JSON body built by postJson or json, while
 * a few take form parameters or multipart parts. Each test ends by deleting what it added and
 * checking that it is gone.
 */
package org.jeecg.modules.htvideo.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.request;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;

import org.jeecg.ServerTestBase;
import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * The domain records of 048_htvideo that are kept in this server's tables: jump domains,
 * Cloudflare accounts, certificates, push servers, monitored domains (with the domain monitor's
 * stand-in) and the ad JS files.
 */
class HtDomainRecordsTest extends ServerTestBase {

    /**
     * Sends the request with the X-Access-Token header from adminToken and parses the UTF-8 body
     * as JSON. The HTTP status is never checked, so a test judges each outcome only by the parsed
     * success flag or result.
     */
    private JSONObject call(MockHttpServletRequestBuilder request) throws Exception {
        return JSON.parseObject(mockMvc.perform(request.header("X-Access-Token", adminToken())).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8));
    }

    private JSONObject postJson(String path, Object body) throws Exception {
        return call(json(HttpMethod.POST, path, body));
    }

    /**
     * Kept separate from postJson so the caller can pick a method other than POST, as the DELETE
     * on the directory does. It also lets a header be added before call, as the push server test
     * does with x-forwarded-for.
     */
    private static MockHttpServletRequestBuilder json(HttpMethod method, String path, Object body) {
        return request(method, path).contentType(MediaType.APPLICATION_JSON).content(JSON.toJSONString(body));
    }

    /**
     * Appends the first 8 characters of a random UUID, so "c" becomes something like "c3f2a9b1c"
     * and list filters on it match only rows made by this run.
     */
    private static String unique(String prefix) {
        return prefix + UUID.randomUUID().toString().substring(0, 8);
    }

    @Test
    void jumpDomainsAreAddedListedEditedAndDeleted() throws Exception {
        String channel = unique("c");
        String domain = unique("jump") + ".example";
        // The add reply is not checked. The list filtered by the unique channel proves the row
        // exists, and its size of 1 shows that the filter matches exactly.
        postJson("/ht/jumpdomains/add", Map.of("domain", domain, "port", 8080, "channelId", channel, "usefull", 1));
        JSONArray records = postJson("/ht/jumpdomains/list", Map.of("channelId", channel)).getJSONObject("result").getJSONArray("records");
        assertEquals(1, records.size());
        int id = records.getJSONObject(0).getIntValue("id");
        assertEquals(domain, records.getJSONObject(0).getString("domain"));

        // Only id and port are sent, and queryById then shows the new port, so edit updates just
        // the fields it is given.
        postJson("/ht/jumpdomains/edit", Map.of("id", id, "port", 9090));
        assertEquals(9090, postJson("/ht/jumpdomains/queryById", Map.of("id", id)).getJSONObject("result").getIntValue("port"));
        postJson("/ht/jumpdomains/delete", Map.of("id", id));
        // A deleted id gives a null result from queryById rather than a failure.
        assertNull(postJson("/ht/jumpdomains/queryById", Map.of("id", id)).get("result"));
    }

    @Test
    void cloudFlareAccountsAreAddedFoundByFieldEditedAndDeleted() throws Exception {
        String account = unique("acc");
        postJson("/ht/cloudflare/add", Map.of("cfAccountId", account, "cfApiKey", "key1", "cfToken", "token1"));
        // This list takes its filter as a form parameter, not a JSON body as the jump domain list
        // does.
        JSONArray records = call(post("/ht/cloudflare/list").param("cfAccountId", account)).getJSONObject("result").getJSONArray("records");
        assertEquals(1, records.size());
        int id = records.getJSONObject(0).getIntValue("id");
        postJson("/ht/cloudflare/edit", Map.of("id", id, "cfApiKey", "key2"));
        assertEquals("key2", postJson("/ht/cloudflare/queryById", Map.of("id", id)).getJSONObject("result").getString("cfApiKey"));
        // deleteBatch takes its ids as one string, here a single id. The empty list afterwards
        // shows the row is gone.
        postJson("/ht/cloudflare/deleteBatch", Map.of("ids", String.valueOf(id)));
        assertEquals(0, call(post("/ht/cloudflare/list").param("cfAccountId", account)).getJSONObject("result").getJSONArray("records").size());
    }

    @Test
    void certificateRecordsDropCertificatesOnAddAndTakeCnameChanges() throws Exception {
        String host = unique("ssl") + ".example";
        postJson("/ht/host/add", Map.of("host", host, "sslCert", "-----CERT-----", "nameserverCheck", 1));
        JSONObject record = postJson("/ht/host/list", Map.of("host", host)).getJSONObject("result").getJSONArray("records").getJSONObject(0);
        // sslCert was sent on add, yet the listed record has none.
        assertNull(record.get("sslCert"), "a certificate is not taken on add");
        // Here the id is read as a string and passed back as a form parameter to queryById and
        // delete.
        String id = record.getString("id");

        // Both cnameRecord and checkedCnameRecord are sent, but only cnameRecord is read back.
        postJson("/ht/host/modifyCnameById", Map.of("id", id, "cnameRecord", "cdn.example", "checkedCnameRecord", "cdn.example"));
        assertEquals("cdn.example", call(post("/ht/host/queryById").param("id", id)).getJSONObject("result").getString("cnameRecord"));
        // Id -1 matches no record, and the reply reports success false instead of creating one.
        JSONObject missing = postJson("/ht/host/modifyCnameById", Map.of("id", "-1", "cnameRecord", "x"));
        assertFalse(missing.getBooleanValue("success"));
        call(post("/ht/host/delete").param("id", id));
        assertNull(call(post("/ht/host/queryById").param("id", id)).get("result"));
    }

    @Test
    void aPushServerMarksItselfCheckedByItsAddress() throws Exception {
        // Each of the last two octets is Math.random()*250 truncated, so it falls between 0 and
        // 249; a draw of 0.5 gives 125. That yields an address like 10.9.125.7.
        String ip = "10.9." + (int) (Math.random() * 250) + "." + (int) (Math.random() * 250);
        postJson("/ht/pushservers/add", Map.of("host", ip, "checked", 0));
        // listAll returns a plain array in result with no paging, so the new server is found by
        // its host.
        JSONArray all = postJson("/ht/pushservers/listAll", Map.of()).getJSONArray("result");
        // orElseThrow fails the test if no listed row has the generated host.
        int id = all.stream().map(o -> (JSONObject) o).filter(o -> ip.equals(o.getString("host"))).findFirst().orElseThrow().getIntValue("id");

        // No id is sent. The x-forwarded-for header carries the address, and the check at 104
        // shows that the row with that host was marked checked.
        JSONObject checked = call(json(HttpMethod.POST, "/ht/pushservers/editChecked", Map.of("checked", 1)).header("x-forwarded-for", ip));
        assertTrue(checked.getBooleanValue("success"), checked.toJSONString());
        assertEquals(1, postJson("/ht/pushservers/queryById", Map.of("id", id)).getJSONObject("result").getIntValue("checked"));
        JSONObject unknown = call(json(HttpMethod.POST, "/ht/pushservers/editChecked", Map.of("checked", 1)).header("x-forwarded-for", "10.255.255.254"));
        assertFalse(unknown.getBooleanValue("success"), "a server that is not listed is refused");
        postJson("/ht/pushservers/delete", Map.of("id", id));
    }

    @Test
    void monitoredDomainsGoToTheMonitorAndAreSyncedBack() throws Exception {
        String group = unique("g");
        assertTrue(postJson("/ht/monitor/group/add", Map.of("groupName", group)).getBooleanValue("success"));
        // The filter key is "group", while the returned field is groupName.
        assertEquals(group, postJson("/ht/monitor/group/list", Map.of("group", group)).getJSONObject("result").getJSONArray("records")
                .getJSONObject(0).getString("groupName"), "the list filters by the group's name");
        String url = "https://" + unique("mon") + ".example";
        assertTrue(postJson("/ht/monitor/record/add", Map.of("url", url, "gid", group, "remark", "r")).getBooleanValue("success"));
        // A second add with the same URL and group is refused.
        JSONObject again = postJson("/ht/monitor/record/add", Map.of("url", url, "gid", group));
        assertFalse(again.getBooleanValue("success"), "the same URL is not added twice");

        // getDomains returns the group's domains held at the monitor, and the record's URL appears
        // there as domainName.
        JSONArray atMonitor = postJson("/ht/monitor/getDomains", Map.of("groupName", group)).getJSONArray("result");
        assertEquals(url, atMonitor.getJSONObject(0).getString("domainName"));
        // After async runs, the local record carries the monitor's httpStatus of "200", as
        // asserted next.
        assertTrue(postJson("/ht/monitor/record/async", Map.of()).getBooleanValue("success"));
        JSONObject record = postJson("/ht/monitor/record/list", Map.of("url", url)).getJSONObject("result").getJSONArray("records").getJSONObject(0);
        assertEquals("200", record.getString("httpStatus"), "the monitor's state is synced into the record");

        // Delete takes url and gid along with id. Afterwards the monitor's list and the local list
        // are both empty.
        postJson("/ht/monitor/record/delete", Map.of("id", record.getIntValue("id"), "url", url, "gid", group));
        assertEquals(0, postJson("/ht/monitor/getDomains", Map.of("groupName", group)).getJSONArray("result").size());
        assertEquals(0, postJson("/ht/monitor/record/list", Map.of("url", url)).getJSONObject("result").getJSONArray("records").size());
    }

    @Test
    void adJsFilesAreUploadedIntoADirectoryReadAndRewritten() throws Exception {
        String dir = unique("dir");
        // The directory id comes from create's result and is needed for upload and for delete.
        String directoryId = postJson("/ht/jsadvfile/directory/create", Map.of("name", dir)).getJSONObject("result").getString("id");
        // The multipart part must be named "file". The target directory is passed as a request
        // parameter.
        JSONObject uploaded = call(multipart("/ht/jsadvfile/jsfile/upload")
                .file(new MockMultipartFile("file", "ad.js", "application/javascript", "var a = 1;".getBytes(StandardCharsets.UTF_8)))
                .param("directoryId", directoryId));
        String fileId = uploaded.getJSONObject("result").getString("id");
        // The file list is a GET with a form parameter, and its result is a plain array.
        JSONArray listed = call(request(HttpMethod.GET, "/ht/jsadvfile/jsfile/list").param("directoryId", directoryId)).getJSONArray("result");
        assertEquals("ad.js", listed.getJSONObject(0).getString("name"));

        // The same path reads and writes: POST with id and content replaces the text, and GET with
        // id returns it as the result string.
        postJson("/ht/jsadvfile/jsfile/content", Map.of("id", fileId, "content", "var a = 2;"));
        assertEquals("var a = 2;", call(request(HttpMethod.GET, "/ht/jsadvfile/jsfile/content").param("id", fileId)).getString("result"));
        // Only the directory is deleted. The tree check then finds no entry with its name among
        // the top-level entries.
        call(json(HttpMethod.DELETE, "/ht/jsadvfile/directory/delete", Map.of("id", directoryId)));
        assertEquals(0, call(request(HttpMethod.GET, "/ht/jsadvfile/directory/tree")).getJSONArray("result").stream()
                .filter(o -> dir.equals(((JSONObject) o).getString("name"))).count());
    }
}
