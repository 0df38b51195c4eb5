/*
 * Exposes dashboard page operations to other modules through the IDragBaseApi contract by
 * delegating to two Spring-injected services, one for pages and one for page components. Deletion,
 * backup and revert pass their arguments straight through to the page service. Copying fetches the
 * source page first and returns null when it is absent. The cross-app methods read a DragRelIdsDTO
 * whose maps pair old and new identifiers for forms, dashboards, views and processes, and hand
 * those maps to the services so copied configuration points at the new targets. No state is kept
 * between calls beyond the two services.
 */
package org.jeecg.modules.drag.service.impl;

import java.util.Map;
import java.util.Set;

import org.jeecg.common.api.dto.DragRelIdsDTO;
import org.jeecg.common.drag.api.IDragBaseApi;
import org.jeecg.modules.drag.entity.OnlDragPage;
import org.jeecg.modules.drag.entity.OnlDragPageComp;
import org.jeecg.modules.drag.exception.OnlDragException;
import org.jeecg.modules.drag.service.IOnlDragPageCompService;
import org.jeecg.modules.drag.service.IOnlDragPageService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * The bean is registered under the explicit name given here rather than a derived default.
 */
@Service("onlDragBaseApiImpl")
public class OnlDragBaseApiImpl implements IDragBaseApi {

    private static final Logger log = LoggerFactory.getLogger(OnlDragBaseApiImpl.class);

    @Autowired
    private IOnlDragPageService onlPageService;
    @Autowired
    private IOnlDragPageCompService onlPageCompService;

    /**
     * 删除 online仪表盘配置
     */
    @Override
    public void deleteDragPage(String id) {
        onlPageService.deleteOne(id);
    }

    /**
     * 快速复制仪表盘
     *
     * @param sourceId 源仪表盘id
     * @return copyId 复制后的仪表盘id，源仪表盘不存在时返回null
     */
    @Override
    public String copyDragPage(String sourceId, Integer tenantId) {
        // copyId starts as an empty string, so a caught OnlDragException makes the method return
        // "" rather than null; null comes back only when the source page does not exist.
        String copyId = "";
        try {
            OnlDragPage page = onlPageService.getById(sourceId);
            if (page == null) {
                return null;
            }
            // A non-null tenantId is set on the fetched source object before copyPage runs, so the
            // copy carries that tenant; a null tenantId leaves the source's tenant as it is.
            if (tenantId != null) {
                page.setTenantId(tenantId);

            }
            OnlDragPage copyPage = onlPageService.copyPage(page);
            copyId = copyPage.getId();
            log.info("copyDragPage复制仪表盘后的copyId:{}", copyId);
        } catch (OnlDragException e) {
            log.error(e.getMessage(), e);
        }

        return copyId;
    }

    /**
     * 跨应用复制【备份】 仪表盘
     *
     * @param pageId    仪表盘 ID
     * @param backupKey 备份标识
     * @return 新仪表盘 ID
     */
    @Override
    public String backupsPageCrossApp(String pageId, String backupKey) {
        OnlDragPage copyPage = onlPageService.backupsPage(pageId, backupKey);
        // copyPage is used without a null check, so a null result from backupsPage raises a
        // NullPointerException at this line.
        log.info("backupsPageCrossApp备份仪表盘后的copyPage:{}", copyPage.toString());
        return copyPage.getId();
    }

    /**
     * 跨应用【还原】仪表盘
     *
     * @param pageId    仪表盘 ID
     * @param backupKey 备份标识
     */
    @Override
    public void revertPageCrossApp(String pageId, String backupKey) {
        onlPageService.revertPage(pageId, backupKey);
    }

    /**
     * 跨应用 复制仪表盘
     *
     * @param dragRelIdsDTO 与外表相关id集合
     * @return 复制后组件id
     */
    @Override
    public String copyPageCrossApp(DragRelIdsDTO dragRelIdsDTO) {
        String sourceId = dragRelIdsDTO.getId();
        Map<String, String> formCodeMap = dragRelIdsDTO.getFormCodeMap();
        Map<String, String> formIdMap = dragRelIdsDTO.getFormIdMap();
        Map<String, String> pageIdMap = dragRelIdsDTO.getDragIdMap();
        Map<String, String> viewIdMap = dragRelIdsDTO.getViewIdMap();
        Map<String, String> processIdMap = dragRelIdsDTO.getBpmIdMap();
        // Despite the method name, copying works on a page component by id; a null result ends the
        // method with null before any ids are replaced.
        OnlDragPageComp pageComp = onlPageCompService.copyById(sourceId);
        if (pageComp == null) {
            return null;
        }
        // The maps are passed in a fixed order; dashboard ids come from getDragIdMap and process
        // ids from getBpmIdMap.
        onlPageCompService.replaceConfigValue(pageComp, formCodeMap, formIdMap, pageIdMap, viewIdMap, processIdMap);
        return pageComp.getId();
    }

    /**
     * 跨应用 重新配置仪表盘中的关联id
     *
     * @param dragRelIdsDTO 关系查询dto
     */
    @Override
    public void replacePageRelIdsCrossApp(DragRelIdsDTO dragRelIdsDTO) {
        Map<String, String> formCodeMap = dragRelIdsDTO.getFormCodeMap();
        Map<String, String> formIdMap = dragRelIdsDTO.getFormIdMap();
        Map<String, String> dragIdMap = dragRelIdsDTO.getDragIdMap();
        Map<String, String> viewIdMap = dragRelIdsDTO.getViewIdMap();
        Map<String, String> bpmIdMap = dragRelIdsDTO.getBpmIdMap();
        log.info("replacePageRelIdsCrossApp替换仪表盘中的数据【应用复制专用】dragRelIdsDTO:{}", dragRelIdsDTO);

        //替换仪表盘中组件关联的仪表盘ID
        for (String originalId : dragIdMap.keySet()) {
            String id = dragIdMap.get(originalId);
            log.info("需要替换的id配置项id：{}", id);
            onlPageService.replacePageValue(id, formCodeMap, formIdMap, dragIdMap, viewIdMap, bpmIdMap);
        }
    }

}
