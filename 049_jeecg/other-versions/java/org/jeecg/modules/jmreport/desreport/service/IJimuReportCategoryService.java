/*
 * Declares operations on report categories: returning them as TreeModel nodes, saving, updating,
 * setting a delete flag or deleting outright by id, paging a recycle bin of JimuReport entries,
 * moving files and folders, ordering folders and counting a folder's reports.
 */
package org.jeecg.modules.jmreport.desreport.service;

import com.alibaba.fastjson.JSONObject;

import javax.servlet.http.HttpServletRequest;

import java.util.List;

import org.jeecg.modules.jmreport.common.vo.Result;
import org.jeecg.modules.jmreport.desreport.entity.JimuReport;
import org.jeecg.modules.jmreport.desreport.entity.JimuReportCategory;
import org.jeecg.modules.jmreport.desreport.model.JmMoVeFilesVo;
import org.jeecg.modules.jmreport.desreport.model.JmPage;
import org.jeecg.modules.jmreport.desreport.model.TreeModel;

public interface IJimuReportCategoryService {
    List<TreeModel> queryList(JimuReportCategory jimuReportCategory);

    void save(JimuReportCategory jimuReportCategory);

    void updateById(JimuReportCategory jimuReportCategory, String id);

    /**
     * Returns the JimuReportCategory instead of void, unlike save and updateById, so a caller can
     * use the record without a separate getById.
     */
    JimuReportCategory updateDelFlag(Integer delFlag, String id);

    JimuReportCategory getById(String id);

    void completelyDeleteById(String id);

    Result<JmPage<JimuReport>> queryRecycleBin(String name, String jmType, HttpServletRequest request, Integer pageNo, Integer pageSize);

    void updateJmTypeByCategoryId(JimuReport jimuReport);

    void batchMoveFilesAndFolder(JmMoVeFilesVo jmMoVeFilesVo);

    /**
     * Returns a boxed Integer, so a caller must allow for null.
     */
    Integer getMinSortByParentId(String parentId, String jmType);

    void folderSort(JSONObject params);

    Long queryReportCount(String folderId);
}
