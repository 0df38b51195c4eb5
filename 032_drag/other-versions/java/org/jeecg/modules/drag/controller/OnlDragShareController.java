/*
 * Exposes endpoints under /drag/onlDragShare that save, update, delete and read a page's share
 * settings, each a thin call into IOnlDragShareService wrapped in a Result. Updates and reads go
 * by page id, while deletion goes by the share record's own id, so callers need both.
 */
package org.jeecg.modules.drag.controller;

import lombok.extern.slf4j.Slf4j;
import org.jeecg.modules.drag.config.common.Result;
import org.jeecg.modules.drag.entity.OnlDragShare;
import org.jeecg.modules.drag.service.IOnlDragShareService;
import org.jeecg.modules.jmreport.common.annotation.Logical;
import org.jeecg.modules.jmreport.common.annotation.RequiresRoles;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Slf4j
@RestController("onlDragShareController")
@RequestMapping("/drag/onlDragShare")
public class OnlDragShareController {

    @Autowired
    private IOnlDragShareService onlDragShareService;

    /**
     * 添加
     */
    @PostMapping(value = "/add")
    public Result<Object> addShare(@RequestBody OnlDragShare onlDragShare){
        // The return value of save is ignored, and the response echoes the object that was sent.
        onlDragShareService.save(onlDragShare);
        return Result.ok(onlDragShare);
    }

    /**
     * 编辑
     */
    @RequestMapping(value = "/edit",method = { RequestMethod.PUT,RequestMethod.POST })
    public Result<Object> editShare(@RequestBody OnlDragShare onlDragShare){
        // Matches the record by page id rather than by its own id, accepts both PUT and POST, and
        // echoes the request body instead of the stored record.
        onlDragShareService.updateByPageId(onlDragShare);
        return Result.ok(onlDragShare);
    }

    /**
     * 删除
     */
    @DeleteMapping("/delete")
    public Result<String> deleteShare(@RequestParam(name="id",required=true) String id){
        // Removes by the share record's id, and reports success whatever removeById returns.
        onlDragShareService.removeById(id);
        return Result.OK("删除成功!");
    }

    /**
     * 查询
     */
    @RequiresRoles(value = {"admin","lowdeveloper","dbadeveloper"}, logical = Logical.OR)
    @GetMapping("/getByPageId")
    public Result<OnlDragShare> getShareByPageId(@RequestParam(name="id",required=true) String id) {
        // Reading requires any one of the roles admin, lowdeveloper or dbadeveloper, because
        // Logical.OR is set; the other endpoints here carry no role check.
        OnlDragShare onlDragShare = onlDragShareService.getByPageId(id);
        return Result.OK(onlDragShare);
    }
}
