/*
 * Extends the MyBatis-Plus base mapper for flow records with a lookup that ignores tenant
 * filtering, and with id-list queries and batch inserts for model and plugin records.
 */
package org.jeecg.modules.airag.flow.mapper;

import com.baomidou.mybatisplus.annotation.InterceptorIgnore;
import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Param;
import org.jeecg.modules.airag.flow.entity.AiragFlow;

/**
 * The InterceptorIgnore setting turns off the tenant-line filter only for getFlowByIdIgnoreTenant.
 */
public interface AiragFlowMapper extends BaseMapper<AiragFlow> {

    /**
     * 忽略租户获取工作流
     *
     * @param flowId 工作流id
     */
    @InterceptorIgnore(tenantLine = "true")
    AiragFlow getFlowByIdIgnoreTenant(String flowId);

    /**
     * The Param names are the keys the mapped statements use to reach each list; the model lists
     * are named modeIdList.
     */
    List<Map<String, Object>> selectModelByIds(@Param("modeIdList") List<String> modeIdList);

    List<Map<String, Object>> selectMcpByIds(@Param("pluginIdList") List<String> pluginIdList);

    List<String> getModelIdsByIds(@Param("modeIdList") List modeIdList);

    List<String> getMcpIdsByIds(@Param("pluginIdList") List pluginIdList);

    void insertBatchModel(@Param("modelDataList") List modelDataList);

    void insertBatchMcp(@Param("pluginDataList") List pluginDataList);
}
