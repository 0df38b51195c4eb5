/*
 * MyBatis-Plus mapper for DesignForm rows. BaseMapper supplies the standard CRUD calls. The extra
 * methods bind named parameters for dictionary-table, category-id, per-app view and owner lookups.
 */
package org.jeecg.modules.online.desform.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.jeecg.common.system.vo.DictModel;
import org.jeecg.modules.online.desform.entity.DesignForm;
import org.jeecg.modules.online.desform.vo.DesignFormViewVo;

public interface DesignFormMapper extends BaseMapper<DesignForm>{

    /**
     * table 字段进行字典查询
     *
     * @param table
     * @param text
     * @param code
     * @param codeList
     * @return
     */
    public List<DictModel> queryTableDictData(
            @Param("table") String table, @Param("text") String text, @Param("code") String code,
            @Param("codeList") List<String> codeList, @Param("orderField") String orderField, @Param("orderType") String orderType);

    /**
     * A List is returned because more than one category id may match a single code.
     */
    public List<String> getSysCategoryIdByCode(@Param("code") String code);

    List<DesignFormViewVo> queryDesignFormListByAppId(@Param("appId") String appId);

    /**
     * The return type is a single String, so MyBatis needs the query to yield at most one row for
     * the code.
     */
    public String queryUserIdByDesformCode(@Param("code") String code);
}
