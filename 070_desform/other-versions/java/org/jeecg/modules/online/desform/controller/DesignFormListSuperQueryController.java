/*
 * REST endpoints under /desform/superQuery for saved advanced-query definitions. Each handler
 * delegates to the super query service. save and copy return the id the service produces, and the
 * other writing handlers return an empty success. list returns the saved queries for a form code.
 */
package org.jeecg.modules.online.desform.controller;

import java.util.List;

import org.jeecg.common.api.vo.Result;
import org.jeecg.modules.online.desform.mongo.model.SuperQuery;
import org.jeecg.modules.online.desform.mongo.service.IDesignFormListSuperQueryService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController("designFormListSuperQueryController")
@RequestMapping("/desform/superQuery")
public class DesignFormListSuperQueryController {

    private static final Logger logger = LoggerFactory.getLogger(DesignFormListSuperQueryController.class);

    @Autowired
    private IDesignFormListSuperQueryService designFormListSuperQueryService;

    @PostMapping("/save")
    public Result<?> save(@RequestBody SuperQuery superQuery) {
    	// The id produced by the service is printed to standard output and then returned so the
    	// client can refer to the new record.
    	String id = designFormListSuperQueryService.save(superQuery);
    	System.out.println(" 保存 后ID---->"+ id);
    	return Result.ok(id);
    }

    @PostMapping("/update")
    public Result<?> update(@RequestBody SuperQuery superQuery) {
    	// The full posted object is passed on, and no id is returned.
    	designFormListSuperQueryService.update(superQuery);
    	return Result.ok();
    }

    @DeleteMapping("/remove")
    public Result<?> remove(@RequestParam String id) {
    	// The id comes from a query parameter whose name matches the method argument.
    	designFormListSuperQueryService.remove(id);
    	return Result.ok();
    }

    @PostMapping("/copy")
    public Result<?> copy(@RequestBody SuperQuery superQuery) {
        // Only the source id and the new title are read from the body; the id of the copy is
        // returned.
        String id = designFormListSuperQueryService.copy(superQuery.getId(), superQuery.getTitle());
        System.out.println("复制 后ID---->"+ id);
        return Result.ok(id);
    }

    @PostMapping("/updateSelected")
    public Result<?> updateSelected(@RequestBody SuperQuery superQuery) {
        // The whole object is forwarded, so which fields mark the selection is decided by the
        // service.
        designFormListSuperQueryService.updateSelected(superQuery);
        return Result.ok();
    }

    @PostMapping("/rename")
    public Result<?> rename(@RequestBody SuperQuery superQuery) {
        // Only the id and the title are used for renaming.
        designFormListSuperQueryService.rename(superQuery.getId(), superQuery.getTitle());
        return Result.ok();
    }

    @GetMapping("/list")
    public Result<?> list(@RequestParam(name = "code") String code) {
        // Results are filtered by the form code given in the required code parameter.
        List<SuperQuery> list = designFormListSuperQueryService.queryList(code);
        return Result.ok(list);
    }

}
