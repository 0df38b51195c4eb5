/*
 * REST endpoints for listing, reading, creating, updating and deleting the topics of a domain.
 * Listing passes the SaaS mode, tenant id and username from the shared context to the service.
 * Creation and editing fill audit fields from that same context before calling the service. Write
 * endpoints validate required fields up front and return an error result rather than throwing.
 * Edit and delete map a zero row count from the service to a not-found error.
 */
package org.jeecg.modules.chat2bi.topic.controller;

import javax.servlet.http.HttpServletRequest;

import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.modules.chat2bi.common.Chat2biSaasContext;
import org.jeecg.modules.jmreport.common.vo.Result;
import org.jeecg.modules.chat2bi.topic.entity.Chat2biTopic;
import org.jeecg.modules.chat2bi.topic.service.IChat2biTopicService;
import org.jeecg.modules.jmreport.common.annotation.Logical;
import org.jeecg.modules.jmreport.common.annotation.RequiresRoles;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Slf4j
@RestController("chat2biTopicController")
@RequestMapping("/jimu/chat2bi/topic")
public class Chat2biTopicController {

    @Autowired
    private IChat2biTopicService topicService;
    @Autowired
    private Chat2biSaasContext saasContext;

    @GetMapping("/list")
    public Result<List<Chat2biTopic>> list(@RequestParam String domainId, HttpServletRequest request) {
        // Only domainId comes from the client; mode, tenant and user are resolved on the server
        // from the context and the request.
        return Result.OK(topicService.listBySaas(domainId, saasContext.getSaasMode(),
                saasContext.getTenantId(request), saasContext.getUsername(request)));
    }

    @GetMapping("/get")
    public Result<Chat2biTopic> get(@RequestParam String id) {
        return Result.OK(topicService.getById(id));
    }

    @PostMapping("/add")
    @RequiresRoles(value = {"chat2bi", "admin"}, logical = Logical.OR)
    public Result<?> add(@RequestBody Chat2biTopic topic, HttpServletRequest request) {
        if (isBlank(topic.getDomainId())) return Result.error("domainId 不能为空");
        if (isBlank(topic.getName())) return Result.error("主题名称不能为空");
        String username = saasContext.getUsername(request);
        // Creator and tenant are always replaced by context values, so a body that carries them
        // has no effect.
        topic.setCreateBy(username);
        topic.setTenantId(saasContext.getTenantId(request));
        return Result.OK("创建成功", topicService.save(topic));
    }

    @PostMapping("/edit")
    @RequiresRoles(value = {"chat2bi", "admin"}, logical = Logical.OR)
    public Result<?> edit(@RequestBody Chat2biTopic topic, HttpServletRequest request) {
        if (isBlank(topic.getId())) return Result.error("id 不能为空");
        // Only updateBy is stamped here, and the service sets the remaining audit fields.
        topic.setUpdateBy(saasContext.getUsername(request));
        int n = topicService.edit(topic);
        // n counts the updated rows, so 0 means no topic has that id.
        return n > 0 ? Result.OK("更新成功", "") : Result.error("更新失败，记录不存在");
    }

    @PostMapping("/delete")
    @RequiresRoles(value = {"chat2bi", "admin"}, logical = Logical.OR)
    public Result<?> delete(@RequestBody Map<String, Object> params, HttpServletRequest request) {
        // The id is read from a JSON object, and str converts a numeric value such as 7 to "7".
        String id = str(params, "id");
        if (isBlank(id)) return Result.error("id 不能为空");
        int n = topicService.removeById(id);
        return n > 0 ? Result.OK("删除成功", "") : Result.error("删除失败，记录不存在");
    }

    private static String str(Map<String, Object> m, String key) {
        // Yields null for a null map or a missing key, and the caller then rejects that null as
        // blank.
        Object v = m == null ? null : m.get(key);
        return v == null ? null : String.valueOf(v);
    }

    private static boolean isBlank(String s) {
        // Trimming makes whitespace-only input such as "   " count as blank.
        return s == null || s.trim().isEmpty();
    }
}
