/*
 * REST endpoints for listing, reading, creating, updating and deleting the terms of a domain.
 * Listing passes the SaaS mode, tenant id and username from the shared context to the service, and
 * the write endpoints fill audit fields from the same context. Write endpoints check required
 * fields first and return an error result instead of throwing. Edit and delete turn a zero row
 * count into a not-found error.
 */
package org.jeecg.modules.chat2bi.term.controller;

import javax.servlet.http.HttpServletRequest;

import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.modules.chat2bi.common.Chat2biSaasContext;
import org.jeecg.modules.jmreport.common.vo.Result;
import org.jeecg.modules.chat2bi.term.entity.Chat2biTerm;
import org.jeecg.modules.chat2bi.term.service.IChat2biTermService;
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
@RestController("chat2biTermController")
@RequestMapping("/jimu/chat2bi/term")
public class Chat2biTermController {

    @Autowired
    private IChat2biTermService termService;
    @Autowired
    private Chat2biSaasContext saasContext;

    @GetMapping("/list")
    public Result<List<Chat2biTerm>> list(@RequestParam String domainId, HttpServletRequest request) {
        // Mode, tenant and user come from the server-side context rather than from request
        // parameters, so only domainId is supplied by the client.
        return Result.OK(termService.listBySaas(domainId, saasContext.getSaasMode(),
                saasContext.getTenantId(request), saasContext.getUsername(request)));
    }

    @GetMapping("/get")
    public Result<Chat2biTerm> get(@RequestParam String id) {
        return Result.OK(termService.getById(id));
    }

    @PostMapping("/add")
    @RequiresRoles(value = {"chat2bi", "admin"}, logical = Logical.OR)
    public Result<?> add(@RequestBody Chat2biTerm term, HttpServletRequest request) {
        if (isBlank(term.getDomainId())) return Result.error("domainId 不能为空");
        if (isBlank(term.getName())) return Result.error("术语名称不能为空");
        String username = saasContext.getUsername(request);
        // Creator and tenant are overwritten from the context, so any values sent in the body are
        // ignored.
        term.setCreateBy(username);
        term.setTenantId(saasContext.getTenantId(request));
        return Result.OK("创建成功", termService.save(term));
    }

    @PostMapping("/edit")
    @RequiresRoles(value = {"chat2bi", "admin"}, logical = Logical.OR)
    public Result<?> edit(@RequestBody Chat2biTerm term, HttpServletRequest request) {
        if (isBlank(term.getId())) return Result.error("id 不能为空");
        // Only updateBy is stamped here; the term update statement leaves the domain, creator and
        // tenant columns untouched.
        term.setUpdateBy(saasContext.getUsername(request));
        int n = termService.edit(term);
        // n is the number of rows updated, so 0 means no term has that id.
        return n > 0 ? Result.OK("更新成功", "") : Result.error("更新失败，记录不存在");
    }

    @PostMapping("/delete")
    @RequiresRoles(value = {"chat2bi", "admin"}, logical = Logical.OR)
    public Result<?> delete(@RequestBody Map<String, Object> params, HttpServletRequest request) {
        // The id arrives as a field of a JSON object; str turns a numeric id such as 12 into "12".
        String id = str(params, "id");
        if (isBlank(id)) return Result.error("id 不能为空");
        int n = termService.removeById(id);
        return n > 0 ? Result.OK("删除成功", "") : Result.error("删除失败，记录不存在");
    }

    private static String str(Map<String, Object> m, String key) {
        // A null map or an absent key yields null, which isBlank then rejects.
        Object v = m == null ? null : m.get(key);
        return v == null ? null : String.valueOf(v);
    }

    private static boolean isBlank(String s) {
        // Whitespace-only strings such as "  " count as blank after trimming.
        return s == null || s.trim().isEmpty();
    }
}
