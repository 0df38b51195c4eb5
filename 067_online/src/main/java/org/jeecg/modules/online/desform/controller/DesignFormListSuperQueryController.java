/*
 * Manages saved advanced-query configurations for a form list under /desform/superQuery. Save and
 * copy return the new record's id from the service. Update, remove, default selection and rename
 * return an empty success Result. Listing is keyed by form code, and every other endpoint
 * addresses a single configuration.
 */
package org.jeecg.modules.online.desform.controller;

import java.util.List;

import lombok.extern.slf4j.Slf4j;
import org.jeecg.common.api.vo.Result;
import org.jeecg.modules.online.desform.mongo.model.SuperQuery;
import org.jeecg.modules.online.desform.mongo.service.IDesignFormListSuperQueryService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * @Description: 记录表单SuperQuery配置
 */
@Slf4j
@RestController("designFormListSuperQueryController")
@RequestMapping("/desform/superQuery")
public class DesignFormListSuperQueryController {

    /**
     * This super-query service performs every operation, and the controller only maps requests
     * onto it.
     */
    @Autowired
    private IDesignFormListSuperQueryService designFormListSuperQueryService;

    /**
     * 保存
     */
    @PostMapping("/save")
    public Result<?> save(@RequestBody SuperQuery superQuery) {
        String id = designFormListSuperQueryService.save(superQuery);
        // The id is printed to standard output, not through the Slf4j logger the class declares.
        System.out.println(" 保存 后ID---->" + id);
        // Returning the new id lets the caller address the record in later update, rename or copy
        // calls.
        return Result.ok(id);
    }

    @PostMapping("/update")
    public Result<?> update(@RequestBody SuperQuery superQuery) {
        designFormListSuperQueryService.update(superQuery);
        return Result.ok();
    }

    @DeleteMapping("/remove")
    public Result<?> remove(@RequestParam(name = "id") String id) {
        designFormListSuperQueryService.remove(id);
        return Result.ok();
    }

    /**
     * 复制
     */
    @PostMapping("/copy")
    public Result<?> copy(@RequestBody SuperQuery superQuery) {
        // The source id and the title for the copy both come from the same posted body, and the
        // copy's id is returned.
        String id = designFormListSuperQueryService.copy(superQuery.getId(), superQuery.getTitle());
        System.out.println("复制 后ID---->" + id);
        return Result.ok(id);
    }

    /**
     * 设置为默认
     */
    @PostMapping("/updateSelected")
    public Result<?> updateSelected(@RequestBody SuperQuery superQuery) {
        // The service alone decides which fields of the body mark the default.
        designFormListSuperQueryService.updateSelected(superQuery);
        return Result.ok();
    }
    
    /**
     * 名称修改
     */
    @PostMapping("/rename")
    public Result<?> rename(@RequestBody SuperQuery superQuery) {
        // Only id and title are read from the body, so rename passes just these two values and not
        // the whole object.
        String id = superQuery.getId();
        String title = superQuery.getTitle();
        designFormListSuperQueryService.rename(id, title);
        return Result.ok();
    }

    /**
     * 根据code查询SuperQuery配置列表
     */
    @GetMapping("/list")
    public Result<?> list(@RequestParam(name = "code") String code) {
        // code is required; the list comes straight from the service.
        List<SuperQuery> list = designFormListSuperQueryService.queryList(code);
        return Result.ok(list);
    }

}
