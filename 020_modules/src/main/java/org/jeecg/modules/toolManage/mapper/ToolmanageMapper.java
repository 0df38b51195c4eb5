/*
 * Declares data access for Toolmanage rows: the generic CRUD from the base mapper plus three
 * custom statements, bound by parameter name, that set a node's child flag, list child tree
 * options under a parent id, and fetch rows for a username.
 */
package org.jeecg.modules.toolManage.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Param;
import org.jeecg.common.system.vo.SelectTreeModel;
import org.jeecg.modules.toolManage.entity.Toolmanage;

public interface ToolmanageMapper extends BaseMapper<Toolmanage> {

	/**
	 * 更新节点的子节点状态
	 * @param pid
	 * @param hasChild
	 */
	public void updateTreeNodeStatus(@Param("id") String pid, @Param("status") String hasChild);

	/**
	 * 根据父级id查询子节点
	 * @param pid
	 * @return
	 */
	List<SelectTreeModel> queryListByPid(@Param("pid") String pid, @Param("query") Map<String, String> query);

	/**
	 * 根据用户名查询
	 * @param username
	 * @return
	 */
	List<Toolmanage> queryByUser(@Param("username") String username);
}
