/*
 * Exposes dashboard copy, delete, backup, revert and cross-app copy operations over HTTP by
 * handing each request's parameters unchanged to the injected IDragBaseApi. Results come back as
 * raw bodies without a Result wrapper. The controller holds no state of its own apart from that
 * bean, so all handling of ids, tenants and backup keys happens behind the api.
 */
package org.jeecg.modules.drag.controller;

import lombok.extern.slf4j.Slf4j;
import org.jeecg.common.api.dto.DragRelIdsDTO;
import org.jeecg.common.drag.api.IDragBaseApi;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * onl仪表盘api接口 跨模块调用使用 如：多租户复制仪表盘
 *
 */
@Slf4j
@RestController("onlDragPageApiController")
@RequestMapping("/drag/api")
public class DragPageApiController {

    /**
     * Field-injected; every endpoint in this controller delegates to this single bean and does
     * nothing else.
     */
    @Autowired
    private IDragBaseApi dragBaseApi;

    /**
     * 复制仪表盘
     * @param pageOldId
     * @param tenantId
     * @return pageNewId
     */
    @GetMapping(value = "/copyDragPage")
    public String copyDragPage(@RequestParam("id") String pageOldId,@RequestParam("tenantId") Integer tenantId){
        // The new page id produced by the api is returned as a plain string body.
        return dragBaseApi.copyDragPage(pageOldId, tenantId);
    }

    /**
     * 删除仪表盘
     * @param pageNewId
     */
    @DeleteMapping(value = "/deleteDragPage")
    public void deleteDragPage(@RequestParam(name = "id", required = true) String pageNewId){
        dragBaseApi.deleteDragPage(pageNewId);
    }

    /**
     * 跨项目备份仪表盘
     * @param id
     * @param backupKey
     * @return backupId
     */
    @GetMapping(value = "/backupsPageCrossApp")
    public String backupsPageCrossApp(@RequestParam(name = "id") String id,@RequestParam(name = "backupKey") String backupKey) {
        // Both request parameters are mandatory, so Spring rejects a call missing either one
        // before the api is reached.
        return dragBaseApi.backupsPageCrossApp(id, backupKey);
    }

    /**
     * 跨项目回滚仪表盘
     * @param id
     * @param backupKey
     */

    @GetMapping(value = "/revertPageCrossApp")
    public void revertPageCrossApp(@RequestParam(name = "id") String id,@RequestParam(name = "backupKey") String backupKey) {
        dragBaseApi.revertPageCrossApp(id, backupKey);
    }

    /**
     * 跨项目复制仪表盘
     * @param dto
     * @return pageNewId
     */
    @PostMapping(value = "/copyPageCrossApp")
    public String copyPageCrossApp(@RequestBody DragRelIdsDTO dto){
        // The DTO is bound from the JSON request body; replacePageRelIdsCrossApp below takes the
        // same DTO type.
        return dragBaseApi.copyPageCrossApp(dto);
    }

    /**
     * 跨项目复制仪表盘替换被替换的关联id
     * @param dto
     */
    @PostMapping(value = "/replacePageRelIdsCrossApp")
    public void replacePageRelIdsCrossApp(@RequestBody DragRelIdsDTO dto) {
        dragBaseApi.replacePageRelIdsCrossApp(dto);
    }

}
