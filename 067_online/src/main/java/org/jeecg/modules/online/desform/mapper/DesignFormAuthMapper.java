package org.jeecg.modules.online.desform.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.jeecg.modules.online.desform.entity.DesignFormAuth;
import org.jeecg.modules.online.desform.vo.ExtActProcessNodeAuth;

/**
 * The field rights of the forms ({@code design_form_auth}).
 */
public interface DesignFormAuthMapper extends BaseMapper<DesignFormAuth> {

    /** the node rights on a form of the process node that a task stands at */
    List<ExtActProcessNodeAuth> selectByTaskId(@Param("desformCode") String desformCode, @Param("taskId") String taskId);
}
