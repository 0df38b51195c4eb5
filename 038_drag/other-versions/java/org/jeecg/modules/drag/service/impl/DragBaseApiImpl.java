/*
 * Cross-application operations on drag pages, handed to the two page services. Copy, backup and
 * revert calls pass straight through. The two cross-app copy methods then rewrite the ids that the
 * copied configs refer to. For this they use the maps in a DragRelIdsDTO: form codes, form ids,
 * drag ids, view ids and process ids.
 */
package org.jeecg.modules.drag.service.impl;

import java.util.Map;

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
 * @Description 拖拽基础API
 */
@Service("onlDragBaseApiImpl")
public class DragBaseApiImpl implements IDragBaseApi {
    private static final Logger log = LoggerFactory.getLogger(DragBaseApiImpl.class);
    @Autowired
    private IOnlDragPageService onlPageService;
    @Autowired
    private IOnlDragPageCompService onlPageCompService;

    @Override
    public void deleteDragPage(String id) {
        onlPageService.deleteOne(id);
    }

    @Override
    public String copyDragPage(String id, Integer tenantId) {
        // Stays empty when copying throws OnlDragException, so callers get "" instead of an
        // exception in that case.
        String pageId = "";
        try {
            OnlDragPage page = onlPageService.getById(id);
            // A null tenantId keeps the tenant of the source page on the copy.
            if (tenantId != null) {
                page.setTenantId(tenantId);
            }
            pageId = onlPageService.copyPage(page).getId();
        } catch (OnlDragException e) {
            log.error(e.getMessage(), e);
        }
        return pageId;
    }

    @Override
    public String backupsPageCrossApp(String id, String backupKey) {
        OnlDragPage page = onlPageService.backupsPage(id, backupKey);
        return page.getId();
    }

    @Override
    public void revertPageCrossApp(String id, String backupKey) {
        onlPageService.revertPage(id, backupKey);
    }

    /**
     * 跨应用引入组件之后，替换字段引用id的值
     *
     * @param dragRelIdsDTO
     */
    @Override
    public String  copyPageCrossApp(DragRelIdsDTO dragRelIdsDTO) {
        String pageCompId = dragRelIdsDTO.getId();
        Map<String, String> formCodeMap = dragRelIdsDTO.getFormCodeMap();
        Map<String, String> formIdMap = dragRelIdsDTO.getFormIdMap();
        Map<String, String> dragIdMap = dragRelIdsDTO.getDragIdMap();
        Map<String, String> viewIdMap = dragRelIdsDTO.getViewIdMap();
        Map<String, String> bpmIdMap = dragRelIdsDTO.getBpmIdMap();

        // The component is copied first, and the id replacement runs on that copy. The component
        // with the given id is not passed to replaceConfigValue. The copy's id is returned.
        OnlDragPageComp pageCompById = onlPageCompService.copyById(pageCompId);
        onlPageCompService.replaceConfigValue(pageCompById, formCodeMap, formIdMap, dragIdMap, viewIdMap, bpmIdMap);
        return pageCompById.getId();
    }

    /**
     * 复制页面之后，替换字段引用id的值
     *
     * @param dragRelIdsDTO
     */
    @Override
    public void replacePageRelIdsCrossApp(DragRelIdsDTO dragRelIdsDTO) {
        Map<String, String> formCodeMap = dragRelIdsDTO.getFormCodeMap();
        Map<String, String> formIdMap = dragRelIdsDTO.getFormIdMap();
        Map<String, String> dragIdMap = dragRelIdsDTO.getDragIdMap();
        Map<String, String> viewIdMap = dragRelIdsDTO.getViewIdMap();
        Map<String, String> bpmIdMap = dragRelIdsDTO.getBpmIdMap();
        // Each value in dragIdMap is treated as a page id to rewrite, and every call receives all
        // five maps. An empty dragIdMap means no page is touched.
        for (String key : dragIdMap.keySet()) {
            String configId = dragIdMap.get(key);
            log.info("需要替换的id配置项id：{}", configId);
            onlPageService.replacePageValue(configId, formCodeMap, formIdMap, dragIdMap, viewIdMap, bpmIdMap);
        }
    }

}
