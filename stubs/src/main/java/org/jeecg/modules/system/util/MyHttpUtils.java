// Stands in for the JSON HTTP client of 081_system and the WeChat Work API (qyapi) it calls; WeChat
// Work is outside and not rebuilt. It keeps in memory the members it is sent (user/create,
// user/update) and answers user/get and the member lists from them; departments, check-ins,
// vacation quotas and approvals are never sent to it, so their lists answer empty. A call without
// a token of UrlData is refused (errcode 40014).
package org.jeecg.modules.system.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.web.util.UriComponents;
import org.springframework.web.util.UriComponentsBuilder;

public class MyHttpUtils {

    private static final Map<String, JSONObject> MEMBERS = new ConcurrentHashMap<>();

    /**
     * Headers are ignored and nothing is sent over the network, so a PUT and a POST to the same
     * address get the same answer from the in-memory members.
     */
    public static String httpPutRequestWithJson(String url, Map<String, Object> headers, Map<String, Object> params) throws IOException {
        return answer(url, params);
    }

    public static String httpPostRequestWithJson(String url, Map<String, Object> headers, Map<String, Object> params) throws IOException {
        return answer(url, params);
    }

    private static String answer(String url, Map<String, Object> params) {
        UriComponents uri = UriComponentsBuilder.fromHttpUrl(url).build();
        if (!UrlData.isIssued(uri.getQueryParams().getFirst("access_token"))) {
            return error(40014, "invalid access_token");
        }
        JSONObject body = new JSONObject();
        if (params != null) {
            body.putAll(params);
        }
        JSONObject answer = new JSONObject();
        switch (uri.getPath().replaceFirst("^/cgi-bin/", "")) {
            case "user/get": {
                JSONObject member = MEMBERS.get(String.valueOf(uri.getQueryParams().getFirst("userid")));
                return member == null ? error(60111, "userid not found") : ok(member);
            }
            case "user/create":
                if (MEMBERS.putIfAbsent(body.getString("userid"), body) != null) {
                    return error(60102, "userid existed");
                }
                return ok(answer);
            case "user/update": {
                JSONObject member = MEMBERS.get(body.getString("userid"));
                if (member == null) {
                    return error(60111, "userid not found");
                }
                member.putAll(body);
                return ok(answer);
            }
            // Both lists return every stored member, whatever department the request names, and
            // simplelist gives the full stored records. WeChat Work, by contrast, lists only the
            // members of the requested department_id, and its simplelist returns brief fields.
            case "user/list":
            case "user/simplelist":
                answer.put("userlist", new JSONArray(new ArrayList<>(MEMBERS.values())));
                return ok(answer);
            case "department/list":
                answer.put("department", new JSONArray());
                return ok(answer);
            case "checkin/getcheckindata":
                answer.put("checkindata", new JSONArray());
                return ok(answer);
            case "oa/vacation/getuservacationquota":
                answer.put("lists", new JSONArray());
                return ok(answer);
            case "oa/getapprovalinfo":
                answer.put("sp_no_list", new JSONArray());
                answer.put("next_cursor", "");
                return ok(answer);
            default:
                return error(301025, "no such record or route");
        }
    }

    private static String ok(JSONObject answer) {
        JSONObject result = new JSONObject();
        result.putAll(answer);
        result.put("errcode", 0);
        result.put("errmsg", "ok");
        return result.toJSONString();
    }

    private static String error(int errcode, String errmsg) {
        JSONObject result = new JSONObject();
        result.put("errcode", errcode);
        result.put("errmsg", errmsg);
        return result.toJSONString();
    }
}
