package org.jeecg.modules.drag.service;

import org.springframework.web.multipart.MultipartFile;

import java.util.Map;

import org.jeecg.modules.drag.config.page.DragPage;
import org.jeecg.modules.drag.entity.OnlDragPage;

/**
 * 描述：在线开发NoCode页面Service
 */
public interface IOnlDragPageService {
    /**
     * Returns the saved page, so the caller can read values assigned on insert.
     */
    OnlDragPage addOnlPage(OnlDragPage onlPage);

    OnlDragPage getOneOnlPage(OnlDragPage onlPage);

    void deleteOne(String id);

    /**
     * The boolean reports whether the edit took effect.
     */
    boolean editOnlPageById(OnlDragPage onlPage);

    /**
     * Returns the new page. DragBaseApiImpl returns its id to cross-app callers.
     */
    OnlDragPage copyPage(OnlDragPage dragPage);

    /**
     * 描述：在线页面分页查询
     * @param onlPage
     * @return
     */
    DragPage<OnlDragPage> pageList(OnlDragPage onlPage,Integer pageNo,Integer pageSize);

    /**
     * Plain lookup by id. DragBaseApiImpl copies the page it returns.
     */
    OnlDragPage getById(String id);

    /** 
    * @Description: 获取分享页面url 
    * @Param: [id] 
    * @return: java.util.Map
    */
    Map getShareInfo(String Id,String token);
    /**
     * A second lookup by id, kept apart from getById.
     */
    OnlDragPage getPageById(String id);

    /**
     * 查询列表总数
     * @return
     */
    Integer count();

    /**
     * Persists the components carried on onlPage.
     */
    void saveCompToPage(OnlDragPage onlPage);

    /**
     * 备份页面，跨应用调用
     *
     * @param id
     * @param backupKey
     */
    OnlDragPage backupsPage(String id, String backupKey);

    /**
     * 导入页面，跨应用调用
     *
     * @param id
     * @param backupKey
     */
    void revertPage(String id, String backupKey);

    /**
     * 复制页面之后，替换字段引用id的值
     * @param id
     * @param formCodeMap
     * @param formIdMap
     * @param dragIdMap
     * @param viewIdMap
     * @param bpmIdMap
     */
    void replacePageValue(String id, Map<String, String> formCodeMap, Map<String, String> formIdMap, Map<String, String> dragIdMap, Map<String, String> viewIdMap, Map<String, String> bpmIdMap);

    /**
     * 跟新浏览次数
     * @param onlPage
     */
    void updateVisitsNum(OnlDragPage onlPage);

    /** The page of the id with its components' configs, or null. */
    OnlDragPage getOneOnlPage(String id);

    /** Adds the given number of visits to the page's count. */
    void updateVisitsNum(String id, Integer increaseCount);

    OnlDragPage getByIdForVisitsNum(String id);

    /** Moves the page to the recycle bin (its del_flag). */
    void removeOne(String id);

    /** Takes the page back out of the recycle bin. */
    void recoveryDelete(String id);

    /** Deletes for good the pages that the filter (the bin's del_flag) finds. */
    void clearRecovery(OnlDragPage onlDragPage);

    /** The numbers of dashboards (pageNum) and big screens (bigScreenNum). */
    Map<String, Integer> getCount();

    /** The page, its components, data sets and dictionaries as one exported text. */
    String getDragConfigJsonString(String id);

    /** Imports a page exported by getDragConfigJsonString. */
    void importDragJson(MultipartFile file) throws Exception;
}
