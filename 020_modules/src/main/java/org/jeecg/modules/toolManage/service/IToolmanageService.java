package org.jeecg.modules.toolManage.service;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.extension.service.IService;

import java.util.List;

import org.jeecg.common.exception.JeecgBootException;
import org.jeecg.common.system.vo.SelectTreeModel;
import org.jeecg.modules.toolManage.entity.Toolmanage;

public interface IToolmanageService extends IService<Toolmanage> {

	/**
	 * A node whose pid equals this value is top-level. An empty pid is replaced with it on add and
	 * on a parent change.
	 */
	public final static String ROOT_PID_VALUE = "0";
	/**
	 * hasChild flag values: HASCHILD marks a node with at least one child, NOCHILD a node with
	 * none.
	 */
	public final static String HASCHILD = "1";
	public final static String NOCHILD = "0";


	/**
	 * 添加子节点
	 * @param toolmanage
	 */
	public void addToolmanage(Toolmanage toolmanage);

	/**
	 * 修改节点
	 *
	 * @param toolmanage
	 * @throws JeecgBootException
	 */
	public void updateToolmanage(Toolmanage toolmanage) throws JeecgBootException;

	/**
	 * 删除节点
	 *
	 * @param id
	 * @throws JeecgBootException
	 */
	public void deleteToolmanage(String id) throws JeecgBootException;

	/**
	 * 查询符合条件数据所在树的根节点
	 *
	 * @param queryWrapper 查询条件
	 * @return
	 */
	public List<Toolmanage> queryTreeListNoPage( QueryWrapper<Toolmanage> queryWrapper );

	/**
	 * 根据父编码查询子节点（异步加载数据）
	 *
	 * @param parentCode 父编码
	 * @return
	 */
	public List<SelectTreeModel> queryListByCode(String parentCode);

	/**
	 * 根据父级id查询子节点数据
	 * @param parentCode
	 * @return
	 */
	List<SelectTreeModel> queryListByPid(String parentCode);

	/**
	 * 根据用户名查询
	 * @param username
	 * @return
	 */
	List<Toolmanage> queryByUser(String username);
}
