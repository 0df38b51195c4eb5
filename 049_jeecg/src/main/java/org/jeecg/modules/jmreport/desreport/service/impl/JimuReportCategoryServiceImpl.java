/*
 * Manages the report folder tree: it lists folders as tree nodes, creates and moves them,
 * soft-deletes and restores them, deletes them for good, sorts them by drag and counts the reports
 * beneath a folder. Each folder row keeps a leaf flag. Operations that add or remove children call
 * markParentNotLeaf or markParentAsLeaf so the parent's flag tracks whether it has children. Soft
 * and permanent deletion walk the descendants recursively through the category DAO, one query per
 * folder. In the saas modes, the token client's current user or tenant filters the recycle bin and
 * gates moves through checkSaasPermission.
 */
package org.jeecg.modules.jmreport.desreport.service.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import javax.servlet.http.HttpServletRequest;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.modules.jmreport.common.constant.DelFlagConstant;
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
import org.jeecg.modules.jmreport.desreport.util.JmPageConverter;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;

/**
 * @Description: 报表目录 服务实现类
 */
@Slf4j
@Service("jimuReportCategoryServiceImpl")
public class JimuReportCategoryServiceImpl implements IJimuReportCategoryService {

    /**
     * Category DAO; every tree read and write here goes through it, including purging reports by
     * category id.
     */
    @Autowired
    private JimuReportCategoryDao categoryDao;

    /**
     * Supplies the current username and tenant id, which are stamped on new folders and used for
     * saas checks and filters.
     */
    @Autowired
    private JmReportTokenClient jimuTokenClient;

    /**
     * Only its saas mode is read here: "created" scopes by creator, "tenant" by tenant id, and any
     * other value applies no scoping.
     */
    @Autowired
    private JmReportBaseConfig jmBaseConfig;

    /**
     * Report DAO, used to look up moved items and to count reports per folder.
     */
    @Autowired
    private JimuReportDao jimuReportDao;


    /**
     * Returns a flat list in DAO order. Each node carries its parent id so the caller can build
     * the hierarchy, and the folder id fills both the key and the value slot.
     */
    @Override
    public List<TreeModel> queryList(JimuReportCategory category) {
        List<JimuReportCategory> list = categoryDao.queryList(category);

        //转换成树形结构
        List<TreeModel> treeList = new ArrayList<TreeModel>();
        list.forEach(str -> {
            TreeModel treeModel = new TreeModel(str.getId(), str.getParentId(), str.getId(), str.getName(), str.getIzLeaf(), str.getSortNo());
            treeList.add(treeModel);
        });
        return treeList;
    }

    /**
     * 保存分类文件目录
     * @param category
     */
    @Override
    public void save(JimuReportCategory category) {
        // Creator and tenant come from the token client and overwrite whatever the caller set.
        String createBy = jimuTokenClient.getUsername();
        String tenantId = jimuTokenClient.getTenantId();
        category.setCreateBy(createBy);
        category.setTenantId(tenantId);
        category.setCreateTime(new Date());
        category.setDelFlag(DelFlagConstant.NO);
        // A new folder has no children yet, so it starts as a leaf.
        category.setIzLeaf(DelFlagConstant.YES);
        category.setSourceType("report");
        // The parent is flagged non-leaf only when count finds it; an empty or unmatched parent id
        // skips this and the insert still runs.
        if (OkConvertUtils.isNotEmpty(category.getParentId())) {
            String parentId = category.getParentId();
            int parentCount = categoryDao.count(parentId);
            if (parentCount > 0) {
                JimuReportCategory parentCategory = new JimuReportCategory();
                parentCategory.setId(parentId);
                parentCategory.setIzLeaf(DelFlagConstant.NO);
                //更新父级目录 为非叶子节点
                categoryDao.update(parentCategory);
            }
        }
        categoryDao.insert(category);
    }

    /**
     * 根据Id更新报表分类
     * @param category
     */
    @Override
    public void updateById(JimuReportCategory category, String formParentId){
        // The new parent is marked non-leaf first, and the old parent is rechecked only after the
        // update, so its child count no longer includes this row. Example: folder A moves from B
        // to C; C becomes non-leaf, A is updated, then B, now childless, becomes a leaf.
        this.markParentNotLeaf(category.getParentId());
        categoryDao.update(category);
        // 更新这条数据的父目录
        this.markParentAsLeaf(formParentId);
    }

    /**
     * 报表目录逻辑删除/恢复
     *
     * @param delFlag
     * @param id
     * @return
     */
    @Override
    public JimuReportCategory updateDelFlag(Integer delFlag, String id) {
        // An unknown id throws a JimuReportException before anything is written.
        JimuReportCategory category = categoryDao.get(id);
        if (null == category) {
            throw new JimuReportException("\u4fee\u6539\u5931\u8d25,\u672a\u627e\u5230\u8be5\u6587\u4ef6\u5939\uff01");
        }
        // Partial update object: only the id, delFlag and possibly parentId are written.
        JimuReportCategory parent = new JimuReportCategory();
        parent.setId(id);
        parent.setDelFlag(delFlag);
        // 如果父级在回收站中则 将父级置为顶级
        if (OkConvertUtils.isNotEmpty(category.getParentId())) {
            // When count cannot see the parent, the folder is reattached under "0", the top-level
            // parent id.
            if (categoryDao.count(category.getParentId())==0) {
                parent.setParentId("0");
            }
        }
        categoryDao.update(parent);
        //假如被恢复 查询其父节点是否为叶子节点 并更新其父节点为非叶子节点
        if (DelFlagConstant.NO.equals(delFlag)) {
            this.markParentNotLeaf(category.getParentId());
        } else {
            //逻辑删除,更新父级目录
            this.markParentAsLeaf(category.getParentId());
        }
        //更新目录 逻辑删除/恢复
        List<String> list = categoryDao.selectIdsByParentId(category.getId());
        // Descendants are updated after the folder itself.
        updateChildrenDelFlag(delFlag, list);
        return category;
    }

    /**
     * 递归 修改报表目录删除标志
     */
    private void updateChildrenDelFlag(Integer delFlag, List<String> list) {
        // Depth-first: each child is updated, then its own children are fetched and passed to the
        // next level.
        if (!CollectionUtils.isEmpty(list)) {
            for (String id : list) {
                JimuReportCategory category = new JimuReportCategory();
                category.setId(id);
                //假如为逻辑删除 子目录删除标志置为2
                if (DelFlagConstant.YES.equals(delFlag)) {
                    // Because the parameter itself is reassigned, once YES is seen the value 2 is
                    // used for this child and every deeper level; NO passes through unchanged.
                    delFlag = 2;
                }
                category.setDelFlag(delFlag);
                categoryDao.update(category);
                // One query per child to find the next level.
                List<String> ids = categoryDao.selectIdsByParentId(id);
                if (!CollectionUtils.isEmpty(list)) {
                    this.updateChildrenDelFlag(delFlag, ids);
                }
            }
        }
    }

    /**
     * 根据Id获取报表分类
     */
    @Override
    public JimuReportCategory getById(String id) {
        // Plain lookup; the recursive delete relies on this and guards against a null result.
        return categoryDao.get(id);
    }


    /**
     * 根据Id彻底删除报表分类
     */
    @Override
    public void completelyDeleteById(String id) {
        // An unknown id throws before the parent or any rows are touched.
        JimuReportCategory category = categoryDao.get(id);
        if (null == category) {
            throw new JimuReportException("\u5220\u9664\u5931\u8d25,\u672a\u627e\u5230\u8be5\u6587\u4ef6\u5939\uff01");
        }
        //更新父级目录
        this.markParentAsLeaf(category.getParentId());
        //批量彻底删除 报表数据
        categoryDao.completelyDeleteByCategoryId(id);
        //删除文件夹
        categoryDao.delete(id);
        //递归删除 子目录 目录和数据
        deleteChildrenRecursively(category);
    }

    //递归删除
    private void deleteChildrenRecursively(JimuReportCategory category) {
        // Null guard, because getById on a child id can return null.
        if (null != category) {
            // Bottom-up: the method recurses into every child first, then batch-deletes this
            // level's folders and the reports filed under them.
            List<String> ids = categoryDao.getIdsByParentId(category.getId());
            if (!CollectionUtils.isEmpty(ids)) {
                ids.forEach(item -> {
                    // 递归删除所有子节点
                    this.deleteChildrenRecursively(getById(item));
                });
                //批量删除目录
                categoryDao.deleteBatch(ids);
                //批量彻底删除 报表数据
                categoryDao.completelyDeleteByCategoryIds(ids);
            }
        }
    }

    //更新目录 如果目录的叶子节点 没有了子节点 将其设置为叶子节点
    private void markParentAsLeaf(String parentId) {
        // The parent becomes a leaf only when countByParentId reports zero children; an empty id
        // is ignored.
        if (OkConvertUtils.isNotEmpty(parentId) && categoryDao.countByParentId(parentId) == 0) {
            JimuReportCategory parentCategory = new JimuReportCategory();
            parentCategory.setId(parentId);
            parentCategory.setIzLeaf(DelFlagConstant.YES);
            categoryDao.update(parentCategory);
        }
    }

    /**
     * saas模式使用
     * @param category
     */
    private void checkSaasPermission(JimuReportCategory category) {
        // In "created" mode the current username must equal the row's creator, and a missing
        // username also fails.
        if ("created".equals(jmBaseConfig.getSaasMode())) {
            String createBy = jimuTokenClient.getUsername();
            if (OkConvertUtils.isEmpty(createBy) || !createBy.equals(category.getCreateBy())) {
                throw new JimuReportException("\u5f00\u542f\u4e86Saas\u6a21\u5f0f\uff1a\u7528\u6237\u53ea\u80fd\u770b\u81ea\u5df1\u7684\u6570\u636e\uff01");
            }
        } else if ("tenant".equals(jmBaseConfig.getSaasMode())) {
          // In "tenant" mode the tenant id must match, and a missing tenant id fails too.
          String tenantId = jimuTokenClient.getTenantId();
            if (OkConvertUtils.isEmpty(tenantId) || !tenantId.equals(category.getTenantId())) {
                throw new JimuReportException("\u5f00\u542f\u4e86Saas\u6a21\u5f0f\uff1a\u7528\u6237\u53ea\u80fd\u770b\u81ea\u5df1\u79df\u6237\u4e0b\u7684\u6570\u636e\uff01");
            }
        }
    }


    //父级目录为叶子节点时 将其设置为非叶子节点
    private void markParentNotLeaf(String parentId) {
        // The parent is read first so it is written only when it is currently a leaf; a missing
        // parent is ignored.
        if (OkConvertUtils.isNotEmpty(parentId)) {
            JimuReportCategory parent = categoryDao.get(parentId);
            if (null != parent && DelFlagConstant.YES.equals(parent.getIzLeaf())) {
                JimuReportCategory category = new JimuReportCategory();
                category.setId(parentId);
                category.setIzLeaf(DelFlagConstant.NO);
                categoryDao.update(category);
            }
        }
    }

    /**
     * 报表目录回收站
     *
     * @param type
     * @param name
     * @param requestParam
     * @param pageNo
     * @param pageSize
     * @return
     */
    @Override
    public Result<JmPage<JimuReport>> queryRecycleBin(String type, String name, HttpServletRequest requestParam, Integer pageNo, Integer pageSize) {
        // A blank name means no name filter; otherwise the name is wrapped in % for a contains
        // match, e.g. "sales" becomes "%sales%".
        JimuReport report = new JimuReport();
        if (OkConvertUtils.isNotEmpty(name)) {
            report.setName("%" + name + "%");
        }
        if ("created".equals(jmBaseConfig.getSaasMode())) {
            // The username comes from the request, with getString supplying a fixed fallback text
            // so the creator filter is still set.
            String username = jimuTokenClient.getUsername(requestParam);
            username = OkConvertUtils.getString(username, "\u83b7\u53d6\u4e0d\u5230\u7528\u6237\u8d26\u53f7");
            report.setCreateBy(username);
        }

        if ("tenant".equals(jmBaseConfig.getSaasMode())) {
            // The tenant id comes from the token client without using the request.
            String tenantId = jimuTokenClient.getTenantId();
            tenantId = OkConvertUtils.getString(tenantId, "\u83b7\u53d6\u4e0d\u5230\u79df\u6237ID");
            report.setTenantId(tenantId);
        }
        var list = categoryDao.queryRecycleBin(report, pageNo, pageSize);
        // The DAO page is converted to JmPage; the cast fixes the converter's generic result type.
        return Result.OK((JmPage<JimuReport>) JmPageConverter.toJmPage(list));
    }

    /**
     * 根据目录Id更新积木报表类型
     *
     * @param jimuReport
     */
    @Override
    public void updateJmTypeByCategoryId(JimuReport jimuReport) {
        // Here the report's id field carries the category id whose reports get the new type.
        String categoryId = jimuReport.getId();
        String type = jimuReport.getType();
        categoryDao.updateJmTypeByCategoryId(categoryId, type);
    }

    /**
     * 批量移动文件
     *
     * @param jmMoVeFilesVo
     */
    @Override
    public void batchMoveFilesAndFolder(JmMoVeFilesVo jmMoVeFilesVo) {
        //获取前台选择文件列表
        List<JimuReport> jimuReportList = jmMoVeFilesVo.getJimuReportList();
        //定义文件List
        List<String> categoryList = new ArrayList<>();
        //定义文件夹List
        List<String> reportList
                = new ArrayList<>();
        //目标文件夹id
        String toParentId = jmMoVeFilesVo.getToParentId();
        //分类文件夹、报表数据
        for (JimuReport report : jimuReportList) {
            // Items typed "report" are moved one at a time as category rows through updateById,
            // skipping any whose id equals the target. All other items are gathered for the batch
            // move.
            if ("report".equals(report.getType())) {
                //假如移动到当前文件夹 直接不做处理
                if (!report.getId().equals(toParentId)) {
                    //添加数据
                    reportList.add(report.getId());
                }
            } else {
                categoryList.add(report.getId());
            }
        }
        //批量移动 文件
        if (!CollectionUtils.isEmpty(categoryList)) {
            for (String id : categoryList) {
                // Each id is looked up in the report DAO, and the owner check runs only when a row
                // is found; ids with no row are still moved.
                JimuReport file = jimuReportDao.get(id);
                if (null != file) {
                    JimuReportCategory owner = new JimuReportCategory();
                    owner.setCreateBy(file.getCreateBy());
                    owner.setTenantId(file.getTenantId());
                    checkSaasPermission(owner);
                }
            }
            // The batch move runs only after every found item passes; one failed check throws
            // before anything moves.
            categoryDao.batchMoveFiles(categoryList, toParentId);
        }
        //根据目标文件夹id 更新文件夹的父级
        if (!CollectionUtils.isEmpty(reportList)) {
            // The source parent is passed on so updateById can mark it as a leaf once its children
            // leave.
            String formParentId = jmMoVeFilesVo.getFormParentId();
            for (String id : reportList) {
                // The permission check here uses the stored category row's own creator and tenant.
                JimuReportCategory existing = categoryDao.get(id);
                if (null != existing) {
                    checkSaasPermission(existing);
                }
                JimuReportCategory category = new JimuReportCategory();
                category.setId(id);
                category.setParentId(toParentId);
                updateById(category,formParentId);
            }
        }
    }

    /**
     * 通过父级Id查询最小排序
     *
     * @param parentId
     * @param categoryId
     * @return
     */
    @Override
    public Integer getMinSortByParentId(String parentId, String categoryId) {
        // Page 1 with size 1, so only the first row the DAO query returns is used.
        List<JimuReportCategory> categoryList = categoryDao.getMinSortByParentId(parentId, categoryId, 1, 1).getResults();
        if (!CollectionUtils.isEmpty(categoryList)) {
            if (null!=categoryList.get(0) && null != categoryList.get(0).getSortNo()) {
                return categoryList.get(0).getSortNo();
            } else {
                //排序字段等于null 更新该目录下所有排序字段
                categoryDao.updateSort(parentId, 0);
                return 0;
            }
        } else {
            //如果该报表目录下不存在文件夹  将报表放在第一位
            return 0;
        }
    }

    /**
     * 报表目录拖动排序
     *
     * @param params
     */
    @Transactional(rollbackFor = Exception.class)
    @Override
    public void folderSort(JSONObject params) {
        /**
         * 获取前台拖动数据
         */
        //拖动数据
        String dragstartData = params.getString("dragstartData");
        //拖动后 排序的数组数据 目录/文件夹
        String updateSort = params.getString("updateSort");
        //参数说明   0 移入目录下  其它值按排序数组更新
        Object type = params.get("type");
        // All three inputs must be present; otherwise the method returns without doing anything.
        if (null != type && OkConvertUtils.isNotEmpty(updateSort) && OkConvertUtils.isNotEmpty(dragstartData)) {
            // A non-numeric type throws NumberFormatException.
            int paramType = Integer.parseInt(type.toString());
            JSONObject jsonObject = JSONObject.parseObject(dragstartData);
            //被拖动目录 的id
            String dragId = jsonObject.getString("id");
            JimuReportCategory jimuReportCategory = categoryDao.get(dragId);
            if (null == jimuReportCategory) {
                throw new JimuReportException("\u79fb\u52a8\u7684\u6570\u636e\u4e0d\u5b58\u5728\uff01");
            }
            int sort = 0;
            //被拖动目录 的父级目录 id  默认放到顶级目录
            String parentId = "0";
            // A missing or empty parentId in the drag data falls back to the top level "0".
            if (jsonObject.containsKey("parentId")) {
                //父级为空时 放到顶级目录
                parentId = OkConvertUtils.getString(jsonObject.getString("parentId"), "0");
            }
            //设置需要的保存数据
            JimuReportCategory dragJimuReportCategory = new JimuReportCategory();
            dragJimuReportCategory.setId(dragId);
            dragJimuReportCategory.setUpdateTime(new Date());
            int i = 0;
            //被移动目录 移入目录下
            if (0 == paramType) {
                i = getMinSortByParentId(parentId, "");
            } else {
                i = updateSortsAndGetSort(updateSort, dragId);
            }
            dragJimuReportCategory.setParentId(parentId);
            dragJimuReportCategory.setSortNo(i);
            //更新数据
            updateById(dragJimuReportCategory,jimuReportCategory.getParentId());
        }
    }

    /**
     * @param updateSort  json 字符串
     * @param categoryId  被拖动节点id
     * @return
     */
    private int updateSortsAndGetSort(String updateSort, String categoryId) {
        // Each element needs "id" and "sortNo". Sibling rows are written immediately and the
        // dragged row's sortNo is returned. Example: [{a,0},{b,1}] with b dragged writes a=0 and
        // returns 1. If the dragged id is absent, 0 is returned.
        JSONArray sorts = JSONArray.parseArray(updateSort);
        int sort = 0;
        for (int j = 0; j < sorts.size(); j++) {
            String id = sorts.getJSONObject(j).getString("id");
            Integer sortNo = sorts.getJSONObject(j).getInteger("sortNo");
            if (id.equals(categoryId)) {
                sort = sortNo;
            } else {
                //更新其它非被拖动数据 de排序
                categoryDao.updateSort(id, sortNo);
            }
        }
        return sort;
    }


    /**
     * 查询报表数量
     *
     * @param id
     * @return
     */
    @Override
    public Long queryReportCount(String id) {
        //根据父级Id 查询报表数据
        Long count = jimuReportDao.selectCountByCategoryId(id);
        //查询该目录下所有子目录
        List<String> list = categoryDao.selectIdsByParentId(id);
        //创建map集合
        Map<String, Long> res = new HashMap<>();
        // The map holds one running total that the recursive helper adds to in place.
        res.put("reportCount", count);
        getReportCountByCategoryId(list, res);
        return res.get("reportCount");
    }

    /**
     * 方法加递归 查询所有文件夹下报表数量
     *
     * @param list
     */
    private void getReportCountByCategoryId(List<String> list, Map<String, Long> res) {
        if (!CollectionUtils.isEmpty(list)) {
            for (String id : list) {
                // Each subfolder's count is added, and null counts are skipped. Example: root 3,
                // child 2, grandchild 4 gives 9.
                Long count = jimuReportDao.selectCountByCategoryId(id);
                if (res.containsKey("reportCount")) {
                    if (null != count) {
                        res.put("reportCount", res.get("reportCount") + count);
                    }
                } else {
                    res.put("reportCount", null!=count ? count : 0L);
                }
                // Depth-first: a child's whole subtree is counted before its next sibling.
                List<String> childIds = categoryDao.selectIdsByParentId(id);
                if (!CollectionUtils.isEmpty(childIds)) {
                    this.getReportCountByCategoryId(childIds, res);
                }
            }
        }
    }
}
