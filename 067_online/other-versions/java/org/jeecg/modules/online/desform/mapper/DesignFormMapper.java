package org.jeecg.modules.online.desform.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.jeecg.common.system.vo.DictModel;
import org.jeecg.modules.online.desform.entity.DesignForm;
import org.jeecg.modules.online.desform.vo.DesignFormViewVo;

/**
 * @Description: 在线表单设计器
 */
public interface DesignFormMapper extends BaseMapper<DesignForm> {


    /**
     * 查询表数据字典 返回list
     *
     * @param table      表名
     * @param text       文本字段
     * @param code       编码
     * @param codeStr    编码列表
     * @param orderField 排序字段
     * @param orderType  排序方式
     * @return List<DictModel>
     */
    List<DictModel> queryTableDictData(@Param("table") String table, @Param("text") String text, @Param("code") String code,
                                       @Param("codeList") List<String> codeStr, @Param("orderField") String orderField,
                                       @Param("orderType") String orderType);

    /**
     * 根据编码查询分类ID
     *
     * @param pcode 编码
     * @return List<String>
     */
    List<String> getSysCategoryIdByCode(@Param("code") String pcode);


    /**
     * 查询表单视图列表
     *
     * @param applicationId applicationId
     * @return List<DesignFormViewVo>
     */
    List<DesignFormViewVo> queryDesignFormListByAppId(@Param("appId") String applicationId);

    /**
     * Mapped as a single-value select. MyBatis throws if the query returns more than one row and
     * returns null when it returns none.
     */
    String queryUserIdByDesformCode(@Param("code") String designFormCode);

    /**
     * Returns null when no application has this id. More than one matching row makes MyBatis
     * throw.
     */
    String getAppNameById(@Param("appId") String appId);

}
