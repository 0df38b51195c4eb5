/*
 * Implements IDragBaseApi by passing each call to the page service or the page component service,
 * and keeps no state beyond those two references. Delete, copy, backup and revert of pages go to
 * IOnlDragPageService. copyPageCrossApp first copies a component record through
 * IOnlDragPageCompService and then rewrites the id references inside it, using the five mapping
 * maps from the DTO. replacePageRelIdsCrossApp applies the same five maps to existing pages, one
 * page per value of the drag id map.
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
 * 对低代码平台内部提供的基础服务类
 *
 */
@Service("onlDragBaseApiImpl")
public class DragBaseApiImpl implements IDragBaseApi {

    private static final Logger logger = LoggerFactory.getLogger(DragBaseApiImpl.class);

    @Autowired
    private IOnlDragPageService onlPageService;

    @Autowired
    private IOnlDragPageCompService onlPageCompService;

    @Override
    public void deleteDragPage(String id) {
        onlPageService.deleteOne(id);
    }

    /**
     * 复制页面（跨租户调用）
     * @param id
     * @return
     */
    @Override
    public String copyDragPage(String id, Integer tenantId) {
        // The empty string is what returns if copyPage throws OnlDragException, because the error
        // is only logged. The caller therefore gets null for an unknown id and "" for a failed
        // copy.
        String newPageId = "";
        try {
            OnlDragPage onlPage = onlPageService.getById(id);
            if (onlPage == null) {
                return null;
            }
            // A null tenantId keeps the tenant of the loaded page. Otherwise the tenant is set on
            // the loaded object before it is handed to copyPage.
            if (tenantId!=null){
                onlPage.setTenantId(tenantId);
            }
            // onlPage is replaced by copyPage's result, and that object's id is what the method
            // returns.
            onlPage = onlPageService.copyPage(onlPage);
            newPageId = onlPage.getId();
        } catch (OnlDragException e) {
            logger.error(e.getMessage(), e);
        }
        return newPageId;
    }

    @Override
    public String backupsPageCrossApp(String id, String backupKey ) {
        // The id returned is that of the page object backupsPage hands back for this id and backup
        // key.
        OnlDragPage onlDragPage = onlPageService.backupsPage(id, backupKey);
        return onlDragPage.getId();
    }

    @Override
    public void revertPageCrossApp( String id, String backupKey ) {
        onlPageService.revertPage( id, backupKey );
    }

    /**
     * 1、copy拖拽应用配置到OnlDragPageComp表
     * 2、额外处理配置项中的formCode、formId、dragId、bpmId、viewId，替换为匹配之后的值
     * @param dragRelIdsDTO
     * @return 返回新增的主键id
     */
    @Override
    public String copyPageCrossApp( DragRelIdsDTO dragRelIdsDTO ) {
        String pageId = dragRelIdsDTO.getId();

        Map<String, String> formCodeMap = dragRelIdsDTO.getFormCodeMap();
        Map<String, String> formIdMap = dragRelIdsDTO.getFormIdMap();
        Map<String, String> dragIdMap = dragRelIdsDTO.getDragIdMap();
        Map<String, String> viewIdMap = dragRelIdsDTO.getViewIdMap();
        Map<String, String> bpmIdMap = dragRelIdsDTO.getBpmIdMap();

        // The copy is made before any replacement. A null result ends the method with null, and
        // replaceConfigValue is never called.
        OnlDragPageComp onlDragPageComp = onlPageCompService.copyById( pageId );
        if (onlDragPageComp == null){
            return null;
        }
        //替换formCode、formId、dragId、bpmId、viewId为匹配的新id
        onlPageCompService.replaceConfigValue( onlDragPageComp, formCodeMap, formIdMap, dragIdMap, viewIdMap, bpmIdMap );

        // This is the id of the copied component, not the source pageId.
        return onlDragPageComp.getId();
    }

    /**
     * 替换formCode、formId、dragId、bpmId、viewId为匹配的新id
     * @param dragRelIdsDTO
     */
    @Override
    public void replacePageRelIdsCrossApp( DragRelIdsDTO dragRelIdsDTO ) {
        Map<String, String> formCodeMap = dragRelIdsDTO.getFormCodeMap();
        Map<String, String> formIdMap = dragRelIdsDTO.getFormIdMap();
        Map<String, String> dragIdMap = dragRelIdsDTO.getDragIdMap();
        Map<String, String> viewIdMap = dragRelIdsDTO.getViewIdMap();
        Map<String, String> bpmIdMap = dragRelIdsDTO.getBpmIdMap();

        // Each value of dragIdMap is used as a page id, and the keys serve only for iteration. For
        // example, with {a→p1, b→p2}, replacePageValue runs for p1 and then for p2, with the same
        // five maps both times.
        for (String key : (Set<String>) dragIdMap.keySet()) {
            String pageId = dragIdMap.get( key );
            logger.info("需要替换的id配置项id：{}",pageId);
            onlPageService.replacePageValue( pageId, formCodeMap, formIdMap, dragIdMap, viewIdMap, bpmIdMap );
        }
    }

}
