/*
 * Declares page operations: create, read, edit, copy, delete, paging and counting, share info,
 * backup and revert, visit counting and bulk id rewriting. getById, getByIdForVisitsNum and
 * getPageById share one signature, so only the name tells them apart.
 */
package org.jeecg.modules.drag.service;

import java.util.Map;

import org.jeecg.modules.drag.config.page.DragPage;
import org.jeecg.modules.drag.entity.OnlDragPage;

public interface IOnlDragPageService {

    OnlDragPage addOnlPage(OnlDragPage onlDragPage);

    OnlDragPage getOneOnlPage(String id);

    void deleteOne(String id);

    boolean editOnlPageById(OnlDragPage onlDragPage);

    OnlDragPage copyPage(OnlDragPage page);

    DragPage<OnlDragPage> pageList(OnlDragPage page, Integer pageNo, Integer pageSize);

    OnlDragPage getById(String id);

    OnlDragPage getByIdForVisitsNum(String id);

    Map getShareInfo(String id, String type);

    OnlDragPage getPageById(String id);

    Integer count();

    void saveCompToPage(OnlDragPage page);

    OnlDragPage backupsPage(String id, String backupName);

    void revertPage(String pageId, String backupId);

    /**
     * The five maps follow the old-to-new convention documented on replaceConfigValue in the
     * page-component service.
     */
    void replacePageValue(String id, Map<String, String> formCodeMap, Map<String, String> formIdMap, Map<String, String> dragIdMap, Map<String, String> viewIdMap, Map<String, String> bpmIdMap);

    /**
     * 修改浏览量
     *
     * @param pageId    页面ID
     * @param visitsNum 浏览量
     */
    void updateVisitsNum(String pageId, Integer visitsNum);
}
