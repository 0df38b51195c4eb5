package org.jeecg.modules.online.low.service;

import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.service.IService;

import java.util.List;

import org.jeecg.modules.online.low.entity.LowAppMenu;
import org.jeecg.modules.online.low.vo.LowAppMenuVo;

/**
 * @Description: 菜单集合
 */
public interface ILowAppMenuService extends IService<LowAppMenu> {

	/**
	 * 查询所有信息
	 * @param selectAppId
	 * @return
	 */
	List<LowAppMenuVo> listAndChildren(String selectAppId);

	/**
	 * 获取最大的排序码递增之后返回
	 * @param lowAppId
	 * @param groupId
	 * @return
	 */
	int calcOrderNum(String lowAppId, String groupId);

	/**
	 * 保存表单应用
	 * @param model
	 * @return
	 */
	boolean saveMenu(LowAppMenu model);

	/**
	 * 菜单移动到其它组
	 * @param lowMenu
	 * @return
	 */
	boolean moveToGroup(LowAppMenu lowMenu);

	/**
	 * 上移排序
	 * @param lowMenu
	 * @return
	 */
	boolean orderToUp(LowAppMenu lowMenu);

	/**
	 * 下移排序
	 * @param lowMenu
	 * @return
	 */
	boolean orderToDown(LowAppMenu lowMenu);
	
	/**
	 * 根据表单id或code查询对应菜单
	 * @param lowAppId
	 * @param designFormId
	 * @param designFormCode
	 * @return
	 */
    LowAppMenu queryMenuByDesformIdOrCode(String lowAppId, String designFormId, String designFormCode);

	/**
	 * 获取底表已经逻辑删除的菜单
	 * @param lowAppId
	 * @return
	 */
	List<LowAppMenu> queryLogicDeleted(String  lowAppId);

	/**
	 * Overload of queryLogicDeleted that takes a caller-built wrapper, for filters other than a
	 * single app id.
	 */
	List<LowAppMenu> queryLogicDeleted(LambdaQueryWrapper<LowAppMenu> wrapper);

	/**
	 * 还原逻辑删除的菜单
	 * @param ids
	 * @return
	 */
	boolean revertLogicDeleted(List<String> ids, LowAppMenu lowAppMenu);

	/**
	 * 移除已经逻辑删除的菜单
	 * @param ids
	 * @return
	 */
	boolean removeLogicDeleted(List<String> ids);

	/**
	 * 强制删除
	 * @param queryWrapper
	 * @return
	 */
    boolean forceRemove(LambdaQueryWrapper<LowAppMenu> queryWrapper);

	/**
	 * 去除已经逻辑删除的表单菜单
	 * @param designFormIdList
	 * @return
	 */
	boolean forceRemoveByDesformId(List<String> designFormIdList);

	/**
	 * 创建第一个分组
	 * @param lowAppMenu
	 */
	void createFirstGroup(LowAppMenu lowAppMenu);

	/**
	 * 删除分组，分组下的菜单移动到目标分组
	 * @param groupId
	 * @param targetGroupId
	 */
	void deleteGroup(String groupId, String targetGroupId);

	/**
	 * 同一菜单下的排序, 或移动不同菜单中排序
	 * @param model
	 */
	void changeOrder(JSONObject model);

	/**
	 * Deletes one menu by id. Menus that are already logically deleted are handled by
	 * revertLogicDeleted, removeLogicDeleted and forceRemove instead.
	 */
	void deleteMenu(String id);
	
	/**
	 * 修改菜单
	 * @param model
	 */
	void updateMenu(LowAppMenu model);
	

	/**
	 * 复制表单
	 * @param ids
	 */
    void copyMenu(String ids);

    /**
     * 移动表单到指定应用
     * @param lowAppMenu
     */
    void moveMenu2App(LowAppMenu lowAppMenu);
}
