/*
 * MyBatis-Plus mapper for the design_form table, plus declared lookups for tree options, table
 * dictionaries, category IDs, app views and users. The four annotated methods at the end write
 * plain SQL around the wrapper's generated fragments. Their rows are therefore selected only by
 * the caller's wrapper conditions, which lets them reach records that are marked deleted.
 */
package org.jeecg.modules.online.desform.mapper;

import com.baomidou.mybatisplus.core.conditions.Wrapper;
import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.core.toolkit.Constants;

import java.util.List;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;
import org.jeecg.common.system.vo.DictModel;
import org.jeecg.modules.online.desform.entity.DesignForm;
import org.jeecg.modules.online.desform.vo.DesignFormTreeOption;
import org.jeecg.modules.online.desform.vo.DesignFormViewVo;

/**
 * @Description: 表单设计器
 */
public interface DesignFormMapper extends BaseMapper<DesignForm> {

	/**
	 * 获取pid数据
	 */
	List<DesignFormTreeOption> queryTreeOptions(@Param("table") String table, @Param("text") String text, @Param("code") String code,
			@Param("idField") String idField, @Param("pidField") String pidField, @Param("pid") String pid,
			@Param("condition") String condition);
	/**
	 * 字典值查询
	 */
	List<DictModel> queryTableDictData(@Param("table") String table, @Param("text") String text, @Param("code") String code,
			@Param("codeList") List<String> codeList,@Param("orderField") String orderField,@Param("orderType") String orderType);

	/**
	 * 根据编码查询分类ID
	 */
	List<String> getSysCategoryIdByCode(@Param("code") String code);

	/**
	 * 查询app下的所有表单视图
	 */
	List<DesignFormViewVo> queryDesignFormListByAppId(@Param("appId") String appId);

	/**
	 * 根据code，查询用户id
	 */
	String queryUserIdByDesformCode(@Param("code") String code);

	/**
	 * 根据appId，查询应用名称
	 */
	String getAppNameById(@Param("appId") String appId);


	/**
	 * 查询用户信息（可根据租户隔离）
	 */
	List<DictModel> querySysUserDictDataByTenantId(@Param("tenantId") Integer tenantId);

	boolean deleteFormViewChart(@Param("id") String id);

	/**
	 * ${ew.customSqlSegment} is pasted in as text, while the wrapper's values stay bound
	 * parameters. An empty wrapper adds no WHERE clause, so every row matches. The page argument
	 * sets which page is returned.
	 */
	@Select("SELECT * FROM design_form ${ew.customSqlSegment}")
    IPage<DesignForm> selectLogicDeleted(IPage<DesignForm> page, @Param(Constants.WRAPPER) Wrapper<DesignForm> wrapper);

    @Select("SELECT * FROM design_form ${ew.customSqlSegment}")
    List<DesignForm> selectLogicDeletedList(@Param(Constants.WRAPPER) Wrapper<DesignForm> wrapper);

    /**
     * With an empty wrapper there is no WHERE clause, so every row in design_form is deleted.
     */
    @Delete("DELETE FROM design_form ${ew.customSqlSegment}")
    Integer deleteLogicDeleted(@Param(Constants.WRAPPER) Wrapper<DesignForm> wrapper);

    /**
     * ${ew.sqlSet} comes from set(...) calls on an update wrapper. Without at least one set, the
     * statement has an empty SET clause.
     */
    @Update("UPDATE design_form SET ${ew.sqlSet} ${ew.customSqlSegment}")
    Integer recoverLogicDeleted(@Param(Constants.WRAPPER) Wrapper<DesignForm> wrapper);
}
