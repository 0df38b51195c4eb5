/*
 * Exposes the page copy, delete, backup, restore and cross-app relinking operations of
 * IDragBaseApi over HTTP under /drag/api. Each handler hands its parameters straight to the
 * matching API method. String results come back as the raw response body, and void handlers return
 * an empty body.
 */
package org.jeecg.modules.drag.controller;

import org.jeecg.common.api.dto.DragRelIdsDTO;
import org.jeecg.common.drag.api.IDragBaseApi;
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

/**
 * <p>
 * 拖拽数据
 * 前端控制器
 * </p>
 *
 */
@RestController("onlDragPageApiController")
@RequestMapping("/drag/api")
public class OnlDragPageApiController {

    private static final Logger log = LoggerFactory.getLogger(OnlDragPageApiController.class);

    @Autowired
    private IDragBaseApi dragBaseApi;

    /**
     * 复制数据
     *
     * @param id
     * @param tenantId
     * @return
     */
    @GetMapping("/copyDragPage")
    public String copyDragPage(@RequestParam("id") String id, @RequestParam("tenantId") Integer tenantId) {
        // Both id and tenantId are required, and a non-integer tenantId fails at binding before
        // the API is called. The returned string is whatever copyDragPage produces.
        return dragBaseApi.copyDragPage(id, tenantId);
    }

    /**
     * 删除数据
     *
     * @param id
     */
    @DeleteMapping("/deleteDragPage")
    public void deleteDragPage(@RequestParam("id") String id) {
        // Nothing is returned to the caller, so the delete's outcome shows only through an error
        // status if it throws.
        dragBaseApi.deleteDragPage(id);
    }

    /**
     * 备份数据
     *
     * @param id
     * @param backupKey
     * @return
     */
    @GetMapping("/backupsPageCrossApp")
    public String backupsPageCrossApp(@RequestParam("id") String id, @RequestParam("backupKey") String backupKey) {
        // The same backupKey is later passed to revertPageCrossApp. The string returned here comes
        // straight from the API.
        return dragBaseApi.backupsPageCrossApp(id, backupKey);
    }

    /**
     * 恢复数据
     *
     * @param id
     * @param backupKey
     */
    @GetMapping("/revertPageCrossApp")
    public void revertPageCrossApp(@RequestParam("id") String id, @RequestParam("backupKey") String backupKey) {
        // The id and backupKey are passed on as given; the endpoint returns no body.
        dragBaseApi.revertPageCrossApp(id, backupKey);
    }

    /**
     * 跨应用复制页面
     *
     * @param dto
     * @return
     */
    @PostMapping("/copyPageCrossApp")
    public String copyPageCrossApp(@RequestBody DragRelIdsDTO dto) {
        // The DTO from the request body is passed through unchanged, and the API's string result
        // is returned.
        return dragBaseApi.copyPageCrossApp(dto);
    }

    /**
     * 跨应用替换页面关联ID
     *
     * @param dto
     */
    @PostMapping("/replacePageRelIdsCrossApp")
    public void replacePageRelIdsCrossApp(@RequestBody DragRelIdsDTO dto) {
        // The DTO is passed through unchanged and nothing is returned.
        dragBaseApi.replacePageRelIdsCrossApp(dto);
    }
}
