/*
 * Maintains categories as a parent/child tree through JimuDragCategoryDao, keeping each row's
 * izLeaf flag (1 for a leaf, 0 when it has children) in step with its children. Saving a child
 * clears the parent's leaf flag. Changing a child's delete flag re-checks the parent's child count
 * and may set the parent back to a leaf. Both of these run in one transaction, so the child and
 * parent updates commit or roll back together.
 */
package org.jeecg.modules.drag.service.a;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.jeecg.modules.drag.dao.JimuDragCategoryDao;
import org.jeecg.modules.drag.entity.JimuDragCategory;
import org.jeecg.modules.drag.service.IJimuDragCategoryService;
import org.jeecg.modules.drag.vo.TreeModel;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("jimuDragCategoryServiceImpl")
public class JimuDragCategoryServiceImpl implements IJimuDragCategoryService {

    @Autowired
    private JimuDragCategoryDao jimuDragCategoryDao;

    @Override
    public JimuDragCategory getById(String id) {
        return jimuDragCategoryDao.get(id);
    }

    @Override
    public List<TreeModel> queryList(JimuDragCategory jimuCategory) {
        List<JimuDragCategory> list = jimuDragCategoryDao.queryList(jimuCategory);
        List<TreeModel> treeList = new ArrayList<>();
        list.forEach(li -> {
            // The category id is passed in both the first and third constructor positions; rows
            // map to nodes one to one, in DAO order.
            TreeModel treeModel = new TreeModel(li.getId(),li.getParentId(),li.getId(),li.getName(),li.getIzLeaf());
            treeList.add(treeModel);
        });
        return treeList;
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void save(JimuDragCategory jimuCategory) {
        String parentId = jimuCategory.getParentId();

        // A new category has no children yet, so it starts as a leaf.
        jimuCategory.setIzLeaf(1);
        jimuCategory.setSourceType("drag");
        jimuCategory.setDelFlag(org.jeecg.modules.drag.a.a.j);
        jimuDragCategoryDao.insert(jimuCategory);

        // 存在父分类时，将父分类标记为非叶子节点
        if(StringUtils.isNotBlank(parentId) && !parentId.equals("0")){
            // A parent id of "0" or a blank one marks a top-level category, so no parent row is
            // touched.
            JimuDragCategory parentCategory = jimuDragCategoryDao.get(parentId);
            parentCategory.setIzLeaf(0);
            jimuDragCategoryDao.update(parentCategory);
        }
    }

    @Override
    public void updateById(JimuDragCategory jimuCategory) {
        jimuDragCategoryDao.update(jimuCategory);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public JimuDragCategory updateDelFlag(Integer delFlag,String id) {
        JimuDragCategory jimuCategory = jimuDragCategoryDao.get(id);
        jimuCategory.setDelFlag(delFlag);
        jimuDragCategoryDao.update(jimuCategory);

        String parentId = jimuCategory.getParentId();
        // 存在父分类时判断父分类下是否还有子分类
        if(StringUtils.isNotBlank(parentId) && !parentId.equals("0")) {
            // The child's update above runs first, so this count is taken after the new flag is
            // stored.
            int count = jimuDragCategoryDao.countByParentId(parentId);
            if(count == 0){
                // 父分类下无其他子分类
                JimuDragCategory parentCategory = jimuDragCategoryDao.get(parentId);
                parentCategory.setIzLeaf(1);
                jimuDragCategoryDao.update(parentCategory);
            }
        }
        return jimuCategory;
    }
}
