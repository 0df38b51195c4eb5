/*
 * MyBatis-Plus mapper for app menus. It adds queries on rows the logical-delete filter would
 * normally hide, updates to menu ordering, and calls that keep linked design forms and drag pages
 * in step with their menu. The two annotated deletes remove rows physically, whereas the standard
 * BaseMapper delete would apply logical deletion.
 */
package org.jeecg.modules.online.low.mapper;

import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.annotation.InterceptorIgnore;
import com.baomidou.mybatisplus.core.conditions.Wrapper;
import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.baomidou.mybatisplus.core.toolkit.Constants;

import java.util.List;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Param;
import org.jeecg.modules.online.low.entity.LowAppMenu;

/**
 * <p>
 * 应用平台-ZCL-零代码平台<br>
 * 应用菜单表 Mapper 接口
 * </p>
 *
 */
public interface LowAppMenuMapper extends BaseMapper<LowAppMenu> {

	/**
	 * 其它应用菜单排序值减一
	 * 
	 * @param appId
	 * @param parentId
	 * @param orderNum
	 * @return
	 */
	int otherOrderNumMinus(@Param("appId") String appId, @Param("parentId") String parentId,
			@Param("orderNum") int orderNum);

	/**
	 * The wrapper is bound under Constants.WRAPPER, the parameter name MyBatis-Plus uses for a
	 * wrapper's SQL segment, so the caller's conditions reach rows already marked deleted.
	 */
	List<LowAppMenu> selectLogicDeleted(@Param(Constants.WRAPPER) Wrapper<LowAppMenu> wrapper);

	/**
	 * Applies the entity's values to the logically deleted rows matched by the wrapper, bringing
	 * them back.
	 */
	int revertLogicDeleted(@Param("entity") LowAppMenu entity, @Param(Constants.WRAPPER) Wrapper<LowAppMenu> wrapper);

	/**
	 * Physically removes logically deleted rows that match the wrapper.
	 */
	int deleteLogicDeleted(@Param(Constants.WRAPPER) Wrapper<LowAppMenu> wrapper);

	/**
	 * Takes a list of design form ids, per the method name, rather than menu ids.
	 */
	int deleteLogicDeletedByDesformId(@Param("idList") List<String> idList);

	JSONObject queryCgformDetail(@Param("cgformId") String cgformId);

	/**
	 * Returns LowAppMenu rows that carry per-app results for the given app ids.
	 */
	List<LowAppMenu> queryFormCountGroupByApp(@Param("appIdList") List<String> appIdList);

	/**
	 * The isIdForm flag is passed to the statement together with the menu, letting one statement
	 * treat the two kinds of form differently.
	 */
	void updateDesignFormName(@Param("menu") LowAppMenu menu, @Param("isIdForm") boolean isIdForm);

	String getDesformCodeById(@Param("id") String id);

	void updateDragName(@Param("menu") LowAppMenu menu);

	void updateDesignFormAppId(@Param("appId") String appId, @Param("code") String code);

	/**
	 * Runs without the tenant condition, so a drag page can be re-pointed to an app even if it
	 * belongs to another tenant.
	 */
	@InterceptorIgnore(tenantLine = "true")
	void updateDragAppId(@Param("menu") LowAppMenu menu);

	/**
	 * Moves a menu to another app, with the target taken from the menu object passed in.
	 */
	void moveMenu2App(@Param("menu") LowAppMenu menu);

	/**
	 * 删除应用菜单
	 *
	 * @param appId
	 */
	@Delete("delete from low_app_menu where app_id = #{appId}")
	void deleteAppMenus(@Param("appId") String appId);

	/**
	 * 根据id彻底删除菜单
	 *
	 * @param id
	 */
	@Delete("delete from low_app_menu where id = #{id}")
	void deleteAppMenuById(@Param("id") String id);
}
