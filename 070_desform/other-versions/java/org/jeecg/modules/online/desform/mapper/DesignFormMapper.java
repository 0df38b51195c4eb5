package org.jeecg.modules.online.desform.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.jeecg.common.system.vo.DictModel;
import org.jeecg.modules.online.desform.entity.DesignForm;
import org.jeecg.modules.online.desform.vo.DesignFormViewVo;

/**
 * @Description: 设计器主表
 */

public interface DesignFormMapper extends BaseMapper<DesignForm> {
    /**
     * 查询表字典数据
     *
     * @param table
     * @param text
     * @param code
     * @param sysRootCodes
     * @return
     */
    List<DictModel> queryTableDictData(@Param("table") String table,
                                       @Param("text") String text,
                                       @Param("code") String code,
                                       @Param("codeList") List<String> sysRootCodes,
                                       @Param("orderField") String orderField,
                                       @Param("orderType") String orderType);

    /**
     * 通过编码查询分类ID
     *
     * @param code
     * @return
     */
    List<String> getSysCategoryIdByCode(@Param("code") String code);

    /**
     * 通过应用Id查询表单视图列表
     *
     * @param appId
     * @return
     */
    List<DesignFormViewVo> queryDesignFormListByAppId(@Param("appId") String appId);
}
