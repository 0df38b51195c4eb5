package org.jeecg.stubs.airag;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;
import org.jeecg.config.shiro.IgnoreAuth;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * STAND-IN for the outside web search service (Brave's web search API), which can't be had here.
 * The setting jeecg.airag.brave-search.endpoint points at it. It answers in the service's form
 * ({"web":{"results":[{title,url,description}]}}) with one result per word of the query, up to
 * count; the addresses are under the reserved domain search.invalid, which nothing serves.
 */
@IgnoreAuth
@RestController
public class WebSearchStandIn {

    @GetMapping("/stand-in/search/res/v1/web/search")
    public JSONObject search(@RequestParam("q") String query, @RequestParam(name = "count", defaultValue = "10") int count) {
        List<Map<String, String>> results = new ArrayList<>();
        for (String word : query.trim().split("\\s+")) {
            if (results.size() < count && !word.isEmpty()) {
                results.add(Map.of("title", word, "url", "https://search.invalid/?q=" + URLEncoder.encode(word, StandardCharsets.UTF_8),
                        "description", "\"" + word + "\" in: " + query));
            }
        }
        JSONObject web = new JSONObject();
        web.put("results", results);
        JSONObject response = new JSONObject();
        response.put("query", Map.of("original", query));
        response.put("web", web);
        return response;
    }
}
