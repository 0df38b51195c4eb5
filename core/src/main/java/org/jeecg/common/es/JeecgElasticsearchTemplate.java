package org.jeecg.common.es;

import cn.hutool.http.HttpRequest;
import cn.hutool.http.HttpResponse;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * The form designer's client of the search index server: plain HTTP calls (index, document and
 * bulk requests) to the address in {@code jeecg.elasticsearch.cluster-nodes}. When the server does
 * not answer, a call logs it and reports failure (false), as its callers expect.
 */
@Slf4j
@Component
public class JeecgElasticsearchTemplate {

    private static final int TIMEOUT_MS = 3000;

    @Value("${jeecg.elasticsearch.cluster-nodes:127.0.0.1:9200}")
    private String clusterNodes;

    private String url(String path) {
        String node = clusterNodes.split(",")[0].trim();
        return (node.startsWith("http") ? node : "http://" + node) + "/" + path;
    }

    private boolean send(HttpRequest request) {
        try (HttpResponse response = request.timeout(TIMEOUT_MS).execute()) {
            if (!response.isOk()) {
                log.warn("ES request {} answered {}: {}", request.getUrl(), response.getStatus(), response.body());
            }
            return response.isOk();
        } catch (Exception e) {
            log.warn("ES server {} did not answer: {}", request.getUrl(), e.getMessage());
            return false;
        }
    }

    /** Creates the index, if it does not exist yet. */
    public boolean createIndex(String indexName) {
        return send(HttpRequest.put(url(indexName.toLowerCase())));
    }

    /** Removes the index with all its documents. */
    public boolean removeIndex(String indexName) {
        return send(HttpRequest.delete(url(indexName.toLowerCase())));
    }

    /** Saves the document under its id, replacing an earlier one. */
    public boolean saveOrUpdate(String indexName, String typeName, String dataId, JSONObject data) {
        return send(HttpRequest.put(url(indexName.toLowerCase() + "/" + typeName + "/" + dataId))
                .body(data.toJSONString(), "application/json"));
    }

    /** Saves many documents in one bulk request; each carries its id in "id". */
    public boolean saveBatch(String indexName, String typeName, JSONArray dataList) {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < dataList.size(); i++) {
            JSONObject data = dataList.getJSONObject(i);
            JSONObject action = new JSONObject();
            JSONObject meta = new JSONObject();
            meta.put("_index", indexName.toLowerCase());
            meta.put("_type", typeName);
            meta.put("_id", data.getString("id"));
            action.put("index", meta);
            body.append(action.toJSONString()).append('\n').append(data.toJSONString()).append('\n');
        }
        return send(HttpRequest.post(url("_bulk")).body(body.toString(), "application/x-ndjson"));
    }

    /** Deletes one document. */
    public boolean delete(String indexName, String typeName, String dataId) {
        return send(HttpRequest.delete(url(indexName.toLowerCase() + "/" + typeName + "/" + dataId)));
    }
}
