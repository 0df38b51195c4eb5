package org.jeecg.modules.drag.service;

import java.util.Map;

import org.jeecg.modules.drag.config.page.DragPage;
import org.jeecg.modules.drag.entity.OnlDragPage;
import org.springframework.web.multipart.MultipartFile;

/**
 * Large-screen page service covering CRUD, sharing, backups, recycle-bin restore and JSON import,
 * with every page addressed by a String id.
 */
public interface IOnlDragPageService {

    OnlDragPage addOnlPage(OnlDragPage onlDragPage);

    OnlDragPage getOneOnlPage(String id);

    void deleteOne(String id);

    OnlDragPage copyPage(OnlDragPage dragPage);

    /**
     * 编辑大屏
     * @param onlDragPage
     */
    boolean editOnlPageById(OnlDragPage onlDragPage);

    /**
     * 查询所有的可用的大屏（未被删除）
     * @param onlDragPage
     * @param pageNo
     * @param pageSize
     * @return
     */
    DragPage<OnlDragPage> pageList(OnlDragPage onlDragPage, Integer pageNo, Integer pageSize);

    /**
     * 查询DragConfig json字符串
     */
    String getDragConfigJsonString(String id);
    /**
     * 通过id获取DragConfig json对象
     * @param dragId
     * @return
     */
    OnlDragPage getById(String dragId);

    /**
     * 根据id获取全部数据 - 返回给前端
     * @param id
     */
    OnlDragPage getByIdForVisitsNum(String id);

    /**
     * 查询分享链接数据
     * @param dragId
     * @param shareToken
     * @return
     */
    Map getShareInfo(String dragId, String shareToken);

    /**
     * 根据id获取全部数据
     * @param id
     */
    OnlDragPage getPageById(String id);

    /**
     * Counts every page with no filter, while getCount splits the total into published and
     * unpublished.
     */
    Integer count();

    /**
     * 保存页面组件
     * @param dragPage
     */
    void saveCompToPage(OnlDragPage dragPage);


    /**
     * 备份即另存为整个大屏
     * @param dragId
     * @param dragName
     * @return
     */
    OnlDragPage backupsPage(String dragId, String dragName);

    /**
     * 恢复备份的数据
     * @param originId
     * @param backupsId
     */
    void revertPage(String originId, String backupsId);

    /**
     * 替换复制组件数据
     * @param id
     * @param dictVoMap
     * @param sqlVoMap
     * @param apiVoMap
     * @param jsonVoMap
     * @param remoteVoMap
     */
    void replacePageValue(String id,
                                 Map<String, String> dictVoMap,
                                 Map<String, String> sqlVoMap,
                                 Map<String, String> apiVoMap,
                                 Map<String, String> jsonVoMap,
                                 Map<String, String> remoteVoMap);

    /**
     * 更新接口访问次数
     * @param componentId
     */
    void updateVisitsNum(String componentId, Integer visitsNum);

    /**
     * Takes only an id, as deleteOne does, so the two cannot be told apart by signature alone.
     */
    void removeOne(String id);

    /**
     * 将大屏恢复
     * @param id
     */
    void recoveryDelete(String id);

    /**
     * 清空回收站（物理删除）
     * @param dragPage
     */
    void clearRecovery(OnlDragPage dragPage);

    /**
     * 查询大屏count
     * 已发布和未发布量
     */
    Map<String, Integer> getCount();

    /**
     * Declares throws Exception, so callers must handle failures in reading or applying the
     * uploaded file.
     */
    void importDragJson(MultipartFile file) throws Exception;
}
