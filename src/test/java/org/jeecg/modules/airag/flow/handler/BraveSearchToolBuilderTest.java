/*
 * Builds the web search tool from the search settings and runs it, with JSON arguments, against
 * the endpoint those settings name, which the tests' own server answers. It checks the shape of
 * the results, the answer to a missing query, the error text when the endpoint cannot be reached,
 * and that a config with no API key yields no tool at all.
 */
package org.jeecg.modules.airag.flow.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import dev.langchain4j.agent.tool.ToolExecutionRequest;
import dev.langchain4j.agent.tool.ToolSpecification;
import dev.langchain4j.service.tool.ToolExecutor;
import org.jeecg.ServerTestBase;
import org.jeecg.config.AiRagConfigBean;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** The web search tool a model is given, against the search service the settings name (here the local stand-in). */
class BraveSearchToolBuilderTest extends ServerTestBase {

    @Autowired
    private AiRagConfigBean aiRagConfigBean;

    /**
     * Takes the first entry of the built map and expects it to be the single brave_web_search
     * tool. It then executes that tool with the raw argument JSON and no memory id, returning the
     * tool's text answer.
     */
    private String search(AiRagConfigBean.BraveSearchConfig config, String arguments) {
        Map.Entry<ToolSpecification, ToolExecutor> tool = BraveSearchToolBuilder.buildTools(config).entrySet().iterator().next();
        assertEquals("brave_web_search", tool.getKey().name());
        return tool.getValue().execute(ToolExecutionRequest.builder().arguments(arguments).build(), null);
    }

    @Test
    void theSearchToolAsksTheServiceAndAnswersWithTitlesAddressesAndDescriptions() {
        AiRagConfigBean.BraveSearchConfig config = aiRagConfigBean.getBraveSearch();
        // the tests' server runs on a random port: the setting's port 0 is that one
        config.setEndpoint(config.getEndpoint().replace(":0/", ":" + port + "/"));

        // count 2 yields two results. The titles, descriptions and addresses asserted below come
        // from what the endpoint answers for this query.
        JSONArray results = JSONObject.parseArray(search(config, "{\"query\":\"最新 liteflow release\",\"count\":2,\"country\":\"CN\"}"));
        assertEquals(2, results.size());
        assertEquals("最新", results.getJSONObject(0).getString("title"));
        assertEquals("\"liteflow\" in: 最新 liteflow release", results.getJSONObject(1).getString("description"));
        assertTrue(results.getJSONObject(1).getString("url").endsWith("liteflow"));

        // Arguments without a query give an error object instead of results.
        assertEquals("{\"error\":\"query is required\"}", search(config, "{}"));
        AiRagConfigBean.BraveSearchConfig down = new AiRagConfigBean.BraveSearchConfig();
        down.setApiKey("k");
        // Nothing listens on port 1, so the request fails and the tool wraps the failure into an
        // error object with a fixed prefix.
        down.setEndpoint("http://localhost:1/res/v1/web/search");
        assertTrue(search(down, "{\"query\":\"x\"}").startsWith("{\"error\":\"brave search failed: "));
        // With no API key, buildTools returns an empty map, so no search tool is offered.
        down.setApiKey(null);
        assertTrue(BraveSearchToolBuilder.buildTools(down).isEmpty());
    }
}
