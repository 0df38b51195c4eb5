/*
 * Maintains a tree of report folders (categories) plus the reports filed under them, covering
 * create, move, drag-sort, soft delete, hard delete, the recycle bin and recursive report counts.
 * Every parent carries an izLeaf flag, which markParentNotLeaf and updateParentLeaf keep in step
 * whenever a child is added, moved, restored or removed. Writes to an existing folder or file
 * first pass checkDataPermission, which compares the record's creator or tenant with the current
 * token depending on the configured saas mode. Soft delete and hard delete both walk the tree
 * recursively by parent id.
 */
package org.jeecg.modules.jmreport.desreport.service.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.jeecg.modules.jmreport.common.constant.CommonConstant;
import org.jeecg.modules.jmreport.common.expetion.JimuReportException;
import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.jeecg.modules.jmreport.common.vo.Result;
import org.jeecg.modules.jmreport.config.JmReportBaseConfig;
import org.jeecg.modules.jmreport.config.client.JmReportTokenClient;
import org.jeecg.modules.jmreport.desreport.dao.JimuReportCategoryDao;
import org.jeecg.modules.jmreport.desreport.dao.JimuReportDao;
import org.jeecg.modules.jmreport.desreport.entity.JimuReport;
import org.jeecg.modules.jmreport.desreport.entity.JimuReportCategory;
import org.jeecg.modules.jmreport.desreport.model.JmMoVeFilesVo;
import org.jeecg.modules.jmreport.desreport.model.JmPage;
import org.jeecg.modules.jmreport.desreport.model.TreeModel;
import org.jeecg.modules.jmreport.desreport.service.IJimuReportCategoryService;
import org.jeecg.modules.jmreport.desreport.util.PageConvertUtil;
import org.jeecgframework.minidao.pojo.MiniDaoPage;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;

@Service("jimuReportCategoryServiceImpl")
public class JimuReportCategoryServiceImpl implements IJimuReportCategoryService {

    private static final Logger log = LoggerFactory.getLogger(JimuReportCategoryServiceImpl.class);

    @Autowired
    private JimuReportCategoryDao categoryDao;

    /**
     * Supplies the current username and tenant id, used both to stamp new folders and to check
     * ownership.
     */
    @Autowired
    private JmReportTokenClient jimuTokenClient;

    /**
     * Its saas mode value ("created" or "tenant") selects the ownership rule in
     * checkDataPermission and the recycle bin filters.
     */
    @Autowired
    private JmReportBaseConfig jmBaseConfig;

    /**
     * Report (file) records, as opposed to folder records in categoryDao.
     */
    @Autowired
    private JimuReportDao jimuReportDao;


    @Override
    public List<TreeModel> queryList(JimuReportCategory reportCategory) {
        //定义返回集合
        List<TreeModel> list = new ArrayList<>();
        List<JimuReportCategory> categoryList = categoryDao.queryList(reportCategory);
        categoryList.forEach((item) -> {
            // The folder id is passed both as the node key and as its value.
            TreeModel treeModel = new TreeModel(item.getId(), item.getParentId(), item.getId(), item.getName(), item.getIzLeaf(),item.getSortNo());
            list.add(treeModel);
        });
        return list;
    }

    /**
     * 保存分组
     *
     * @param reportCategory
     */
    @Override
    public void save(JimuReportCategory reportCategory) {
        // These stamped owner fields are what checkDataPermission later compares against.
        String username = jimuTokenClient.getUsername();
        String tenantId = jimuTokenClient.getTenantId();
        reportCategory.setCreateBy(username);
        reportCategory.setTenantId(tenantId);
        reportCategory.setCreateTime(new Date());
        // A new folder starts undeleted, as a leaf, with source type "report".
        reportCategory.setDelFlag(CommonConstant.NO);
        reportCategory.setIzLeaf(CommonConstant.YES);
        reportCategory.setSourceType("report");
        //获取父节点信息
        if (OkConvertUtils.isNotEmpty(reportCategory.getParentId())) {
            String parentId = reportCategory.getParentId();
            // The parent is flipped to non-leaf only when categoryDao.count returns a positive
            // number for it.
            int count = categoryDao.count(parentId);
            if (count > 0) {
                JimuReportCategory parentCategory = new JimuReportCategory();
                parentCategory.setId(parentId);
                parentCategory.setIzLeaf(CommonConstant.NO);
                categoryDao.update(parentCategory);
            }
        }
        categoryDao.insert(reportCategory);

    }

    /**
     * 更新文件夹
     *
     * @param reportCategory
     */
    @Override
    public void updateById(JimuReportCategory reportCategory,String parentId) {
        //标记父节点为非叶子节点
        this.markParentNotLeaf(reportCategory.getParentId());
        // Order matters: the new parent is marked non-leaf, then the record moves, then the old
        // parent is recounted, so the moved child is no longer under the old parent when
        // updateParentLeaf counts children and a parent left without children becomes a leaf.
        categoryDao.update(reportCategory);
        //更新parentId的叶子节点状态
        this.updateParentLeaf(parentId);
    }


    /**
     * 修改删除状态
     *
     * @param delFlag
     * @param id
     */
    @Override
    public JimuReportCategory updateDelFlag(Integer delFlag, String id) {
        // A missing folder aborts before any write.
        JimuReportCategory reportCategory = categoryDao.get(id);
        if (null == reportCategory) {
            throw new JimuReportException("修改失败,未找到该文件夹！");
        }
        this.checkDataPermission(reportCategory);
            // A partial record holding only the id, the new flag and possibly a parent id.
            JimuReportCategory category = new JimuReportCategory();
            category.setId(id);
            category.setDelFlag(delFlag);

            // 检查父目录
        if (OkConvertUtils.isNotEmpty(reportCategory.getParentId())) {
            int count = categoryDao.count(reportCategory.getParentId());
            // When categoryDao.count returns 0 for the stored parent, the folder is reattached to
            // the root id "0".
            if (count == 0) {
                category.setParentId("0");
            }
        }
        categoryDao.update(category);
        // Restoring (NO) re-marks the parent as having children; deleting rechecks whether the
        // parent has any left.
        if (CommonConstant.NO.equals(delFlag)) {
            this.markParentNotLeaf(reportCategory.getParentId());
        } else {
            //更新parentId的叶子节点状态
            this.updateParentLeaf(reportCategory.getParentId());
        }
        // Children are looked up by the stored record's id, then given the same flag recursively.
        List<String> idList = categoryDao.selectIdsByParentId(reportCategory.getId());

        updateChildrenDelFlag(delFlag, idList);
        return reportCategory;
    }

    /**
     * Applies delFlag to every descendant depth-first; a YES flag is written to descendants as 2,
     * while any other value such as NO is written unchanged.
     */
    private void updateChildrenDelFlag(Integer delFlag, List<String> idList) {
        //更新当前文件夹下的所有子文件夹的删除状态
        if (!CollectionUtils.isEmpty(idList)) {

            JimuReportCategory category;
            for (String id : idList) {
                category = new JimuReportCategory();
                category.setId(id);
                if (CommonConstant.YES.equals(delFlag)) {
                    // Once converted, delFlag stays 2 for every deeper level as it is passed down.
                    delFlag = 2;
                }
                category.setDelFlag(delFlag);
                categoryDao.update(category);
                // Grandchildren of this child are fetched and handled by the recursive call.
                List<String> idLists = categoryDao.selectIdsByParentId(id);
                if (!CollectionUtils.isEmpty(idList)) {
                    updateChildrenDelFlag(delFlag, idLists);
                }
            }
        }
    }

    /**
     * 查询文件夹
     *
     * @param id
     * @return
     */
    @Override
    public JimuReportCategory getById(String id) {
        return categoryDao.get(id);
    }

    /**
     * 彻底删除文件夹及其下的子文件夹和关联的报表
     *
     * @param id
     */
    @Override
    public void completelyDeleteById(String id) {

        // A missing folder aborts before any delete.
        JimuReportCategory reportCategory = categoryDao.get(id);
        if (null == reportCategory) {
            throw new JimuReportException("删除失败,未找到该文件夹！");
        }
        this.checkDataPermission(reportCategory);
        //更新parentId的叶子节点状态
        this.updateParentLeaf(reportCategory.getParentId());
        //彻底删除该文件夹下的报表
        categoryDao.completelyDeleteByCategoryId(id);
        //删除该文件夹
        categoryDao.delete(id);
        // Descendants are found through parent-id links, which remain in the table for the
        // children after this folder's own row is deleted.
        this.deleteChildrenRecursively(reportCategory);

    }
    //彻底删除其子文件夹
    private void deleteChildrenRecursively(JimuReportCategory category) {
        if (null != category) {
            // Depth-first: each child's subtree is cleared before this level's children and their
            // reports are deleted in batch.
            List<String> idList = categoryDao.getIdsByParentId(category.getId());
            if (!CollectionUtils.isEmpty(idList)) {
                for (int i = 0; i < idList.size(); i++) {
                    JimuReportCategory jimuReportCategory = this.getById(idList.get(i));
                    this.deleteChildrenRecursively(jimuReportCategory);
                }
                categoryDao.deleteBatch(idList);
                categoryDao.completelyDeleteByCategoryIds(idList);
            }
        }
    }

    //父节点下没有子节点时标记为叶子节点
    private void updateParentLeaf(String parentId) {
        if (OkConvertUtils.isNotEmpty(parentId)) {
            // A parent with zero remaining children becomes a leaf; an empty parentId is a no-op.
            int count = categoryDao.countByParentId(parentId);
            if (count == 0) {
                JimuReportCategory category = new JimuReportCategory();
                category.setId(parentId);
                category.setIzLeaf(CommonConstant.YES);
                categoryDao.update(category);
            }
        }
    }

    private void checkDataPermission(JimuReportCategory reportCategory) {
        // In "created" mode only the creator passes, and an empty username always fails; in
        // "tenant" mode the tenant id must match; any other mode passes every record.
        if ("created".equals(jmBaseConfig.getSaasMode())) {
            String username = jimuTokenClient.getUsername();
            if (OkConvertUtils.isEmpty(username) || !username.equals(reportCategory.getCreateBy())) {
                throw new JimuReportException("开启了Saas模式：用户只能看自己的数据！");
            }
        } else if ("tenant".equals(jmBaseConfig.getSaasMode())) {
            String tenantId = jimuTokenClient.getTenantId();
            if (OkConvertUtils.isEmpty(tenantId) || !tenantId.equals(reportCategory.getTenantId())) {
                throw new JimuReportException("开启了Saas模式：用户只能看自己租户下的数据！");
            }
        }
    }

    //标记父节点有子节点
    private void markParentNotLeaf(String parentId) {
        if (OkConvertUtils.isNotEmpty(parentId)) {
            // 查询父节点是否为叶子节点,如果为叶子节点则改为非叶子节点
            JimuReportCategory category = categoryDao.get(parentId);
            // Writes only when the parent exists and is currently a leaf, avoiding a redundant
            // update.
            if (null != category && CommonConstant.YES.equals(category.getIzLeaf())) {
                JimuReportCategory jimuReportCategory = new JimuReportCategory();
                jimuReportCategory.setId(parentId);
                jimuReportCategory.setIzLeaf(CommonConstant.NO);
                categoryDao.update(jimuReportCategory);
            }
        }
    }

    @Override
    public Result<JmPage<JimuReport>> queryRecycleBin(String type, String searchText, HttpServletRequest req, Integer pageNo, Integer pageSize) {
        JimuReport param = new JimuReport();
        //模糊查询文件夹
        if (OkConvertUtils.isNotEmpty(searchText)) {
            // Wrapped in % on both sides for a contains-style name match.
            param.setName("%" + searchText + "%");
        }

        // 按创建人过滤
        if ("created".equals(jmBaseConfig.getSaasMode())) {
            // If the token has no username, the placeholder text becomes the filter value instead
            // of null.
            String userName = OkConvertUtils.getString(jimuTokenClient.getUsername(req), "获取不到用户账号");
            param.setCreateBy(userName);
        }
        // 按租户过滤
        if ("tenant".equals(jmBaseConfig.getSaasMode())) {
            String tenantId = OkConvertUtils.getString(jimuTokenClient.getTenantId(), "获取不到租户ID");
            param.setTenantId(tenantId);
        }
        MiniDaoPage<JimuReport> pageList = categoryDao.queryRecycleBin(param, pageNo, pageSize);
        return Result.OK(PageConvertUtil.convert(pageList));
    }

    @Override
    public void updateJmTypeByCategoryId(JimuReport jimuReport) {
        String id = jimuReport.getId();
        String type = jimuReport.getType();
        categoryDao.updateJmTypeByCategoryId(id, type);
    }

    @Override
    public void batchMoveFilesAndFolder(JmMoVeFilesVo jmMoVeFilesVo) {
        // Items typed "report" are treated as folders and everything else as files.
        List<JimuReport> jimuReportList = jmMoVeFilesVo.getJimuReportList();
        List<String> fileIds = new ArrayList<>();
        List<String> folderIds = new ArrayList<>();
        String categoryId = jmMoVeFilesVo.getToParentId();
        //分离出文件和文件夹
        for (JimuReport jimuReport : jimuReportList) {
            if ("report".equals(jimuReport.getType())) {
                // The target folder is skipped so it can never become its own parent.
                if (!jimuReport.getId().equals(categoryId)) {
                    folderIds.add(jimuReport.getId());
                }
            } else {
                fileIds.add(jimuReport.getId());
            }
        }
        //批量移动文件到文件夹id
        if (!CollectionUtils.isEmpty(fileIds)) {
            for (String fileId : fileIds) {
                JimuReport file = jimuReportDao.get(fileId);
                if (null != file) {
                    // A throwaway category carrying the file's owner fields lets the folder
                    // permission check be reused for files.
                    JimuReportCategory owner = new JimuReportCategory();
                    owner.setCreateBy(file.getCreateBy());
                    owner.setTenantId(file.getTenantId());
                    this.checkDataPermission(owner);
                }
            }
            // Runs only after every found file passed its check; one failed check throws before
            // any file is moved.
            categoryDao.batchMoveFiles(fileIds, categoryId);
        }
        if (!CollectionUtils.isEmpty(folderIds)) {
            String formParentId = jmMoVeFilesVo.getFormParentId();
            for (String folderId : folderIds) {
                JimuReportCategory existing = categoryDao.get(folderId);
                if (null != existing) {
                    this.checkDataPermission(existing);
                }
                JimuReportCategory category = new JimuReportCategory();
                category.setId(folderId);
                category.setParentId(categoryId);
                // formParentId is passed as the old parent so it can turn back into a leaf once
                // the folder leaves.
                this.updateById(category,formParentId);
            }
        }
    }


    /**
     * 通过parentId查询最小的sortNo值
     * @Return:Integer
     */
    @Override
    public Integer getMinSortByParentId(String parentId, String categoryId) {
        //查询同级目录下最小的sort
        MiniDaoPage<JimuReportCategory> maxSortPage = categoryDao.getMinSortByParentId(parentId,categoryId,1, 1);
        // A one-row page from the DAO, whose first row holds the sortNo that is returned.
        List<JimuReportCategory> results = maxSortPage.getResults();
        if (!CollectionUtils.isEmpty(results)) {
            // A null row or null sortNo triggers categoryDao.updateSort with parentId and 0, and 0
            // is returned; an empty page returns 0 without writing.
            if (null == results.get(0) || null == results.get(0).getSortNo()) {
                categoryDao.updateSort(parentId,0);
                return 0;
            }
            return results.get(0).getSortNo();
        }
        return 0;
    }

    /**
     * 拖拽文件夹到空白处或者移动文件
     * @Param  jsonObject
     * dragstartData : string 拖拽的文件夹NOde
     * updateSort : Array<{id:string,sortNo:integer}> 需要更新的文件夹数据
     * type : 0为拖拽到空白出 1为拖拽到同级文件夹
     * @Return:void
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void folderSort(JSONObject jsonObject) {
        String dragstartData = jsonObject.getString("dragstartData");
        String updateSort = jsonObject.getString("updateSort");
        Object type = jsonObject.get("type");
        if (type != null) {
            // Nothing happens unless type is present and both strings are non-empty.
            if (OkConvertUtils.isNotEmpty(updateSort) && OkConvertUtils.isNotEmpty(dragstartData)) {
                int sortNoInt = 0;
                // A non-numeric type throws, and rollbackFor rolls back any writes made so far.
                int sortType = Integer.parseInt(type.toString());
                JSONObject dragstartDataObject = JSONObject.parseObject(dragstartData);
                //被拖拽的文件夹id
                String startId = dragstartDataObject.getString("id");
                //被拖拽的文件夹信息
                JimuReportCategory jimuReportCategory = categoryDao.get(startId);
                if (null == jimuReportCategory) {
                    throw new JimuReportException("移动的数据不存在！");
                }
                // Ownership is checked against the stored record, not the client payload.
                this.checkDataPermission(jimuReportCategory);
                //parentId 为空时设置为0或移动的目标文件夹id
                String parentId = "0";
                // A missing, null or empty parentId falls back to the root "0".
                if (dragstartDataObject.containsKey("parentId")) {
                    parentId = OkConvertUtils.getString(dragstartDataObject.getString("parentId"),"0");
                }
                JimuReportCategory reportCategory = new JimuReportCategory();
                reportCategory.setId(startId);
                reportCategory.setUpdateTime(new Date());
                // 拖拽到空白处时取同级目录中最小的sortNo
                if (sortType == 0) {
                    // Type 0 (dropped on blank space) takes the smallest sortNo among siblings
                    // under the new parent.
                    sortNoInt = getMinSortByParentId(parentId,"");
                } else {
                    //批量操作更新同级数据的sortNo
                    sortNoInt = updateSortNos(updateSort, startId);
                }
                reportCategory.setParentId(parentId);
                reportCategory.setSortNo(sortNoInt);
                // The stored parent id is passed as the old parent so its leaf flag is rechecked
                // after the move.
                this.updateById(reportCategory,jimuReportCategory.getParentId());
            }
        }

    }

    /**
     * 更新同级目录下的数据的sort
     * @Return:被拖拽文件夹的sortNo
     */
    private int updateSortNos(String updateSort,String startId) {

        // Stays 0 when startId is not in the array.
        int sort = 0;
        JSONArray sortArray = JSONArray.parseArray(updateSort);
        for (int i = 0; i < sortArray.size(); i++) {
            String id = sortArray.getJSONObject(i).getString("id");
            Integer sortNo = sortArray.getJSONObject(i).getInteger("sortNo");
            // The dragged folder's sortNo is returned for the caller to save with its move, not
            // written here; e.g. [{id:a,sortNo:1},{id:b,sortNo:2}] with startId b writes 1 to a
            // and returns 2.
            if (id.equals(startId)) {
                sort = sortNo;
            } else {
                categoryDao.updateSort(id, sortNo);
            }
        }
        return sort;
    }

    /**
     * 查询分类及其子分类下的报表数量
     * @Return:Long
     */
    @Override
    public Long queryReportCount(String id) {
        Long reportCount = jimuReportDao.selectCountByCategoryId(id);
        List<String> idsList = categoryDao.selectIdsByParentId(id);
        // A one-entry map serves as a mutable running total shared across the recursive calls.
        Map<String, Long> reportCountMap = new HashMap<>();
        reportCountMap.put("reportCount", reportCount);
        this.countReportsRecursively(idsList, reportCountMap);
        return reportCountMap.get("reportCount");
    }

    /**
     * 递归查询子目录下所有报表的数量
     */
    private void countReportsRecursively(List<String> idsList, Map<String, Long> reportCountMap) {
        //处理子目录
        if (!CollectionUtils.isEmpty(idsList)) {
            for (String id: idsList
            ) {
                Long count = jimuReportDao.selectCountByCategoryId(id);
                // Null counts are skipped; if the key were absent it is seeded with the count or
                // 0.
                if (reportCountMap.containsKey("reportCount")) {
                    if (null != count) {
                        long reportCount = reportCountMap.get("reportCount") + count;
                        reportCountMap.put("reportCount", reportCount);
                    }
                } else {
                    reportCountMap.put("reportCount", null != count ? count : 0L);
                }
                // Recurses into grandchildren so every level of the subtree is summed.
                List<String> listsIds = categoryDao.selectIdsByParentId(id);
                if (!CollectionUtils.isEmpty(listsIds)) {
                    countReportsRecursively(listsIds, reportCountMap);
                }
            }
        }
    }

}
