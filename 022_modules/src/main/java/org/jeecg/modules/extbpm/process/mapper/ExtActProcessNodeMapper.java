package org.jeecg.modules.extbpm.process.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Param;
import org.jeecg.modules.extbpm.process.entity.ExtActProcessNode;

/**
 * 流程节点
 */
public interface ExtActProcessNodeMapper extends BaseMapper<ExtActProcessNode> {

    /** The node of the given code in the design of the given process key. */
    ExtActProcessNode queryByNodeCodeAndProcessKey(@Param("processKey") String processKey, @Param("nodeCode") String nodeCode);

    /** The running variables of a process instance, a row each: its name ("name") and its text value ("val"). */
    List<Map<String, Object>> queryRunVariables(@Param("processId") String processId);
}
