/*
 * Runs MyBatis queries over designed forms bound to processes, on top of the base CRUD of
 * ext_act_design_flow_data.
 */
package org.jeecg.modules.extbpm.process.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.jeecg.modules.extbpm.process.entity.ExtActDesignFlowData;
import org.jeecg.modules.extbpm.process.pojo.DesFormFlowDTO;
import org.jeecg.modules.extbpm.process.pojo.DesignFormVo;

public interface ExtActDesignFlowDataMapper extends BaseMapper<ExtActDesignFlowData> {

    /** 已发布流程绑定的表单设计器表单 */
    List<DesFormFlowDTO> getDesFormFlows();

    /**
     * Like getDesFormFlows, narrowed by process type.
     */
    List<DesFormFlowDTO> getDesFormFlowsByProcType(@Param("procType") String procType);

    /** 表单设计器表单对应的在线表名 */
    String getDesignFormRelationTableName(@Param("desformCode") String desformCode);

    /**
     * Looks a designed form up by its code within one app and tenant.
     */
    DesignFormVo getDesignForm(@Param("desformCode") String desformCode, @Param("appId") String appId, @Param("tenantId") Integer tenantId);
}
