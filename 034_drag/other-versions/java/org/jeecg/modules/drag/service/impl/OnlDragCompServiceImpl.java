/*
 * Serves the drag component catalogue on top of OnlDragCompDao: paging, insert, update with a
 * name-duplicate check, single and batch delete, and tree views. treeList builds a whole tree in
 * memory from parent ids rooted at "0", while queryTreeListByPid loads one level at a time and
 * marks each node as leaf or not with one extra child-count query per node. Lazy loading and
 * keyword search both drop components whose id is in DragConstants.allowedAppIds. The injected DAO
 * is the only state.
 */
package org.jeecg.modules.drag.service.impl;

import cn.hutool.core.lang.tree.Tree;
import cn.hutool.core.lang.tree.TreeNodeConfig;
import cn.hutool.core.lang.tree.TreeUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.jeecg.modules.drag.config.common.Result;
import org.jeecg.modules.drag.config.page.DragPage;
import org.jeecg.modules.drag.constant.DragConstants;
import org.jeecg.modules.drag.dao.OnlDragCompDao;
import org.jeecg.modules.drag.entity.OnlDragComp;
import org.jeecg.modules.drag.service.IOnlDragCompService;
import org.jeecg.modules.drag.vo.OnlDragCompTreeVo;
import org.jeecgframework.minidao.pojo.MiniDaoPage;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service("onlDragCompServiceImpl")
public class OnlDragCompServiceImpl implements IOnlDragCompService {


	@Autowired
	private OnlDragCompDao onlDragCompDao;

	@Override
	public DragPage<OnlDragComp> pageList(OnlDragComp onlComp, Integer pageNo, Integer pageSize) {
		// The MiniDaoPage from the DAO is wrapped as is into the module's DragPage type.
		MiniDaoPage pageList = onlDragCompDao.getPageList(onlComp, pageNo, pageSize);
		DragPage list = new DragPage(pageList);
		return list;
	}

	@Override
	public void addOnlComp(OnlDragComp onlComp) {
		onlDragCompDao.insert(onlComp);
	}

	@Override
	public Result deleteOnlComp(String id) {
		// A group that still has children is refused before any delete is attempted, so no
		// orphaned child rows are left.
		boolean hasChild = hasChildComp(id);
		if (hasChild) {
			return Result.error("删除失败,该分组包含子组件");
		}
		// Success depends on the affected-row count; an id that matches nothing gives 0 and ends
		// in the error result.
		int result = onlDragCompDao.deleteById(id);
		if (result > 0) {
			return Result.OK("删除成功");
		}
		return Result.error("删除失败");
	}

	@Override
	public Result updateOnlComp(OnlDragComp onlComp) {
		// The DAO count runs with the name selector set and the type selector off; any match
		// blocks the update before it is written.
		boolean checkCompName = hasDuplicateCompName(onlComp, true);
		if (checkCompName) {
			return Result.error("组件名称已存在");
		}
		int result = onlDragCompDao.update(onlComp);
		if (result > 0) {
			return Result.OK("修改成功");
		}
		return Result.error("更新失败");
	}

	@Override
	public List<Tree<String>> treeList(String excludeComp) {
		// With no exclusions an empty array is passed, so the DAO gets no exclusion values; "a,b"
		// becomes ["a","b"].
		String[] serach = new String[0];
		if (ObjectUtils.isNotEmpty(excludeComp)) {
			serach = excludeComp.split(",");
		}
		List<OnlDragComp> onlCompList = onlDragCompDao.getTreeList(serach, "1");
		TreeNodeConfig treeNodeConfig = new TreeNodeConfig();
		// Nodes whose parentId is "0" become roots; the lambda copies id, parent and name, and
		// adds compType, compConfig and icon as extra keys on each node.
		List<Tree<String>> build = TreeUtil.build(onlCompList, "0", treeNodeConfig,
				(treeNode, tree) -> {
					tree.setId(treeNode.getId());
					tree.setParentId(treeNode.getParentId());
					tree.setName(treeNode.getCompName());
					tree.put("compType", treeNode.getCompType());
					tree.put("compConfig", treeNode.getCompConfig());
					tree.put("icon", treeNode.getIcon());
				});
		return build;
	}

	@Override
	public List<OnlDragCompTreeVo> queryTreeListByPid(String pid, String ids) {
		List<OnlDragComp> list = null;
		// A non-empty ids list wins over pid; only when ids is empty is pid used, and an empty pid
		// falls back to the root level "0".
		if (org.jeecg.modules.drag.util.ValueUtil.isNotEmpty((Object) ids)) {
			list = this.onlDragCompDao.getByIds(ids.split(","));
		} else if (org.jeecg.modules.drag.util.ValueUtil.isEmpty((Object) pid)) {
			String pidQuery = "0";
			list = this.onlDragCompDao.getChildList(pidQuery);
		} else {
			list = this.onlDragCompDao.getChildList(pid);
		}
		if (!CollectionUtils.isEmpty(list)) {
			list = list.stream().filter((item) -> {
				return !DragConstants.allowedAppIds.contains(item.getId());
			}).collect(Collectors.toList());
		}
		List<OnlDragCompTreeVo> records = new ArrayList();
		// One hasChild query runs per node, so a level of n components costs n+1 DAO calls; a
		// count of 0 marks the node as a leaf.
		for (int i = 0; i < list.size(); ++i) {
			OnlDragComp onlDragComp = (OnlDragComp) list.get(i);
			OnlDragCompTreeVo treeModel = new OnlDragCompTreeVo(onlDragComp);
			treeModel.setKey(treeModel.getKey());
			Integer count = this.onlDragCompDao.hasChild(onlDragComp.getId());
			if (count > 0) {
				treeModel.setLeaf(false);
			} else {
				treeModel.setLeaf(true);
			}
			records.add(treeModel);
		}
		return records;
	}

	@Override
	public List<OnlDragCompTreeVo> searchByKeyWord(String keyWord) {
		List<OnlDragCompTreeVo> newList = new ArrayList();
		OnlDragCompTreeVo model = null;
		// keyWord is wrapped in % on both sides.
		List<OnlDragComp> compList = this.onlDragCompDao.getByKeyWord("%" + keyWord + "%");
		// Returns null, not an empty list, when the DAO finds nothing; if matches exist but all
		// are filtered out, the result is an empty list.
		if (compList.size() > 0) {
			compList = compList.stream().filter((item) -> {
				return !DragConstants.allowedAppIds.contains(item.getId());
			}).collect(Collectors.toList());
			for (OnlDragComp record : compList) {
				model = new OnlDragCompTreeVo(record);
				// Children are cleared so that search results come back as a flat list, not as
				// subtrees.
				model.setChildren(null);
				newList.add(model);
			}
			return newList;
		}
		return null;
	}

	/**
	 * A blank compType skips the query and counts as no duplicate; otherwise the DAO count runs
	 * with the type selector set.
	 */
	private boolean hasDuplicateCompType(OnlDragComp onlComp, Boolean flag) {
		if (StringUtils.isNotEmpty(onlComp.getCompType())) {
			int count = onlDragCompDao.count(onlComp, flag, false, true);
			return count > 0;
		}
		return false;
	}

	private boolean hasDuplicateCompName(OnlDragComp onlComp, Boolean flag) {
		int count = onlDragCompDao.count(onlComp, flag, true, false);
		return count > 0;
	}

	/**
	 * 判断是否有子组件
	 *
	 * @param compId 组件id
	 */
	private boolean hasChildComp(String compId) {
		int count = onlDragCompDao.hasChild(compId);
		return count > 0;
	}

	@Override
	public List<OnlDragComp> getAll(OnlDragComp onlComp) {
		List<OnlDragComp> list = onlDragCompDao.getAll(onlComp);
		return list;
	}

	@Override
	public void deleteBatch(List<String> ids) {
		// Deletes one id per DAO call with no child check, unlike deleteOnlComp, so groups with
		// children are removed here as well.
		for (int i = 0; i < ids.size(); i++) {
			onlDragCompDao.deleteById(ids.get(i));
		}
	}

}
