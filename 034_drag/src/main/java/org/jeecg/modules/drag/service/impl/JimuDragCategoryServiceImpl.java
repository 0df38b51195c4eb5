/*
 * Manages a category tree for drag pages through three DAOs: categories, pages and the components
 * bound to pages. Logical delete and restore set a flag on a category, recompute the parent's leaf
 * flag and push a flag down the whole subtree. Physical delete and recycle-bin clearing remove
 * each category, the pages typed by its id and those pages' components, and then recurse into its
 * children. The methods that write several rows run in a transaction that rolls back on any
 * Exception.
 */
package org.jeecg.modules.drag.service.impl;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.jeecg.modules.drag.config.page.DragPage;
import org.jeecg.modules.drag.constant.ApiConstants;
import org.jeecg.modules.drag.dao.JimuDragCategoryDao;
import org.jeecg.modules.drag.dao.OnlDragPageCompDao;
import org.jeecg.modules.drag.dao.OnlDragPageDao;
import org.jeecg.modules.drag.entity.JimuDragCategory;
import org.jeecg.modules.drag.entity.OnlDragPage;
import org.jeecg.modules.drag.service.IJimuDragCategoryService;
import org.jeecg.modules.drag.util.ValueUtil;
import org.jeecg.modules.drag.vo.OnlDragRecycleVo;
import org.jeecg.modules.drag.vo.TreeModel;
import org.jeecgframework.minidao.pojo.MiniDaoPage;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;

@Service("jimuDragCategoryServiceImpl")
public class JimuDragCategoryServiceImpl  implements IJimuDragCategoryService {

	@Autowired
    private JimuDragCategoryDao jimuDragCategoryDao;
	@Autowired
	private OnlDragPageDao onlDragPageDao;
	@Autowired
	private OnlDragPageCompDao onlDragPageCompDao;

	@Override
	public JimuDragCategory getById(String id) {
		return jimuDragCategoryDao.get(id);
	}

	@Override
	public List<TreeModel> queryList(JimuDragCategory jimuDragCategory) {
		// The category id is passed twice to TreeModel, in the first and third positions,
		// alongside the parent id, the name and the leaf flag.
		List<JimuDragCategory> categoryList = jimuDragCategoryDao.queryList(jimuDragCategory);
		List<TreeModel> records = new ArrayList<>();
		categoryList.forEach((item) -> {
			TreeModel treeModel = new TreeModel(item.getId(), item.getParentId(), item.getId(), item.getName(), item.getIzLeaf());
			records.add(treeModel);
		});
		return records;
	}

	@Transactional(rollbackFor = Exception.class)
	@Override
	public void save(JimuDragCategory jimuDragCategory) {
		// The parent id is read before the insert so that the parent can be flipped to non-leaf
		// afterwards.
		String parentId = jimuDragCategory.getParentId();
		// A new category has no children yet, so it always starts as a leaf (1).
		jimuDragCategory.setIzLeaf(1);
		String sourceType = jimuDragCategory.getSourceType();
		// An empty sourceType defaults to "drag"; a given value is kept.
		if (ValueUtil.isEmpty((Object) sourceType)) {
			jimuDragCategory.setSourceType("drag");
		}
		// New rows get ApiConstants.disabledFlag as their delete flag, and an update time is set.
		jimuDragCategory.setDelFlag(ApiConstants.disabledFlag);
		jimuDragCategory.setUpdateTime(new Date());
		jimuDragCategoryDao.insert(jimuDragCategory);
		//保存成功后改变上级目录的叶子节点状态
		if (StringUtils.isNotBlank(parentId) && !parentId.equals("0")) {
			// A parent id of "0" means top level, so no parent row is touched; any other parent is
			// loaded and set to 0, meaning it now has children.
			JimuDragCategory parentCategory = jimuDragCategoryDao.get(parentId);
			parentCategory.setIzLeaf(0);
			jimuDragCategoryDao.update(parentCategory);
		}
	}

	@Override
	public void updateById(JimuDragCategory jimuDragCategory) {
		jimuDragCategoryDao.update(jimuDragCategory);
	}

	/**
	 * 逻辑删除或恢复
	 */
	@Transactional(rollbackFor = Exception.class)
	@Override
	public JimuDragCategory updateDelFlag(Integer delFlag, String id) {
		// Changes the row's own flag first, then the parent's leaf state, then the subtree, where
		// enabledFlag is handed down as pendingFlag and any other flag is handed down unchanged.
		JimuDragCategory jimuDragCategory = jimuDragCategoryDao.get(id);
		//更新删除标志
		jimuDragCategory.setDelFlag(delFlag);
		jimuDragCategoryDao.update(jimuDragCategory);
		String parentId = jimuDragCategory.getParentId();
		//更新上级目录的叶子节点标志
		if (StringUtils.isNotBlank(parentId) && !parentId.equals("0")) {
			// The count is taken after the category's own update, so it reflects the changed flag;
			// a count of 0 makes the parent a leaf (1), otherwise 0.
			int count = jimuDragCategoryDao.countByParentId(parentId);
			JimuDragCategory parent = jimuDragCategoryDao.get(parentId);
			parent.setIzLeaf(count == 0 ? 1 : 0);
			jimuDragCategoryDao.update(parent);
		}

		//1.计算子级使用的删除标志
		Integer realDelFlag = delFlag == ApiConstants.enabledFlag ? ApiConstants.pendingFlag : delFlag;
		//2.子级全部跟着状态走
		updateChildrenDelFlag(id, realDelFlag);
		return jimuDragCategory;
	}

	@Override
	public DragPage<OnlDragRecycleVo> queryRecycleList(OnlDragRecycleVo recycleVo, Integer pageNo, Integer pageSize) {
		// Paging is done by the DAO; the result is only wrapped as a DragPage.
		MiniDaoPage pageList = jimuDragCategoryDao.queryRecycleBin(recycleVo, pageNo, pageSize);
		return new DragPage(pageList);
	}

	/**
	 * Deletes the category row, then the components of its pages before the pages themselves, then
	 * the subtree through deleteChildren; a failure at any step rolls back the whole delete.
	 */
	@Transactional(rollbackFor = Exception.class)
	@Override
	public void physicalDelete(String id) {
		// 1.删除当前目录
		jimuDragCategoryDao.delete(id);
		// 1.1返回当前目录下的拖拽菜单id列表
		List<String> menuIds = onlDragPageDao.queryIdByType(id);
		// 1.2删除对应的拖拽菜单与所绑定的组件
		if (!CollectionUtils.isEmpty(menuIds)) {
			// 1.2.1删除绑定的组件
			onlDragPageCompDao.deleteByPageIds(menuIds);
			//1.2.2删除拖拽菜单
			onlDragPageDao.deleteByIds(menuIds);
		}
		// 2.删除当前目录下的子级目录
		deleteChildren(id);
	}

	@Transactional(rollbackFor = Exception.class)
	@Override
	public void clearRecovery(JimuDragCategory jimuDragCategory) {
		// Every category matching this delFlag and sourceType is removed together with its pages,
		// their components and its subtree.
		Integer delFlag = jimuDragCategory.getDelFlag();
		String sourceType = jimuDragCategory.getSourceType();
		List<String> categoryIdList = jimuDragCategoryDao.queryIdList(delFlag, sourceType);

		// 1.清空当前delFlag下的所有目录
		if (!CollectionUtils.isEmpty(categoryIdList)) {
			for (String id : categoryIdList) {
				jimuDragCategoryDao.delete(id);
				// 1.1返回当前目录下的拖拽菜单id列表
				List<String> menuIds = onlDragPageDao.queryIdByType(id);
				// 1.2删除对应的拖拽菜单
				if (!CollectionUtils.isEmpty(menuIds)) {
					onlDragPageCompDao.deleteByPageIds(menuIds);
					onlDragPageDao.deleteByIds(menuIds);
				}
				// 2.删除当前目录下的子级目录
				deleteChildren(id);
			}
		}

		// A non-empty dragType also removes pages whose delFlag is enabledFlag and whose style
		// equals dragType, with their components removed first.
		String dragType = jimuDragCategory.getDragType();
		// 当清空回收站的单个大屏时
		if (ValueUtil.isNotEmpty((Object) dragType)) {
			OnlDragPage onlDragPage = new OnlDragPage();
			onlDragPage.setDelFlag(ApiConstants.enabledFlag);
			onlDragPage.setStyle(jimuDragCategory.getDragType());
			List<String> menuIds = onlDragPageDao.queryIdList(onlDragPage);
			if (!CollectionUtils.isEmpty(menuIds)) {
				//删除绑定的组件
				onlDragPageCompDao.deleteByPageIds(menuIds);
				//删除拖拽菜单
				onlDragPageDao.deleteByIds(menuIds);
			}
		}
	}

	@Override
	public Map<String, Integer> queryRecycleCount(OnlDragRecycleVo recycleVo) {
		List<Map<String, Object>> countList = jimuDragCategoryDao.queryRecycleCount(recycleVo);
		Map<String, Integer> map = new HashMap<>();
		if (!CollectionUtils.isEmpty(countList)) {
			// Rows are read by position: row 0 gives categoryTotal and row 1 gives dragTotal, and
			// a missing total becomes 0.
			map.put("categoryTotal", ValueUtil.getInt(countList.get(0).get("total"), 0));
			map.put("dragTotal", ValueUtil.getInt(countList.get(1).get("total"), 0));
		}
		return map;
	}

	@Override
	public Map<String, Integer> queryCountById(String id) {
		// Adds the direct children and pages to the deeper totals from countDescendants. For
		// example, A has child categories B and C and one page, and B has child D and two pages:
		// the direct counts are 2 and 1, the deeper counts are 1 and 2, so the map holds
		// categoryNum 3 and dragNum 3.
		Map<String, Integer> map = new HashMap();
		List<String> categoryIdList = jimuDragCategoryDao.getChildIds(id);
		List<String> menuIds = onlDragPageDao.queryIdByType(id);
		//子级目录与拖拽大屏数量
		Integer categoryNum = ValueUtil.getInt(categoryIdList.size(), 0);
		Integer dragNum = ValueUtil.getInt(menuIds.size(), 0);
		Integer[] result = countDescendants(categoryIdList);
		categoryNum += result[0];
		dragNum += result[1];
		map.put("categoryNum", categoryNum);
		map.put("dragNum", dragNum);
		return map;
	}

	//遍历获取子级目录与拖拽大屏数
	private Integer[] countDescendants(List<String> ids) {
		//子级目录数量与子级拖拽菜单数量
		Integer categoryNum = 0;
		Integer dragNum = 0;
		// An empty list adds nothing, and recursion goes only into ids that have children, so a
		// leaf needs just its two DAO queries.
		if (ValueUtil.isNotEmpty(ids)) {
			for (String id : ids) {
				List<String> categoryIds = jimuDragCategoryDao.getChildIds(id);
				List<String> menuIds = onlDragPageDao.queryIdByType(id);
				categoryNum += ValueUtil.getInt(categoryIds.size(), 0);
				dragNum += ValueUtil.getInt(menuIds.size(), 0);
				if (ValueUtil.isNotEmpty(categoryIds)) {
					Integer[] nums = countDescendants(categoryIds);
					categoryNum += nums[0];
					dragNum += nums[1];
				}
			}
		}
		// Returns a two-element array: index 0 is the category count and index 1 is the page
		// count.
		return new Integer[]{categoryNum, dragNum};
	}

	/**
	 * 递归更新子级目录的逻辑删除标志
	 */
	private void updateChildrenDelFlag(String id, Integer delFlag) {
		// Depth-first: each child gets the flag before its own children are visited, so every
		// level of the subtree ends up with the same value.
		List<String> ids = jimuDragCategoryDao.getChildIds(id);
		for (String childId : ids) {
			jimuDragCategoryDao.updateDelFlagById(childId, delFlag);
			updateChildrenDelFlag(childId, delFlag);
		}
	}

	/**
	 * 递归删除子级目录
	 */
	private void deleteChildren(String id) {
		// Works together with deleteCategory in mutual recursion, so the subtree is removed level
		// by level; a cycle in parent ids would recurse without end.
		List<String> ids = jimuDragCategoryDao.getChildIds(id);
		for (String childId : ids) {
			// 删除当前级与下属级
			deleteCategory(childId);
		}
	}

	/**
	 * 删除当前目录:包括当前目录/关联拖拽菜单/拖拽菜单的子级组件
	 */
	private void deleteCategory(String id) {
		// A blank id is skipped. Children are looked up by the id passed in, so deleting this row
		// first does not stop its subtree from being found.
		if (ValueUtil.isNotEmpty((Object) id)) {
			// 删除当前目录
			jimuDragCategoryDao.delete(id);
			// 返回当前目录下的拖拽菜单id列表
			List<String> menuIds = onlDragPageDao.queryIdByType(id);
			// 删除对应的拖拽菜单
			if (!CollectionUtils.isEmpty(menuIds)) {
				// 删除组件
				onlDragPageCompDao.deleteByPageIds(menuIds);
				// 删除拖拽菜单
				onlDragPageDao.deleteByIds(menuIds);
			}

			// 删除当前目录下的子级目录
			deleteChildren(id);
		}
	}
}
