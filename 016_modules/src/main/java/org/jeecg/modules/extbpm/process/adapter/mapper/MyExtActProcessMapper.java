package org.jeecg.modules.extbpm.process.adapter.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.jeecg.modules.extbpm.process.adapter.entity.MyExtActProcess;
import org.jeecg.modules.online.desform.vo.ExtActProcessNodeAuth;

/**
 * The CRUD methods come from MyBatis-Plus BaseMapper; the node rights of a process are in the XML.
 */
public interface MyExtActProcessMapper extends BaseMapper<MyExtActProcess> {

    List<ExtActProcessNodeAuth> queryNodeAuthList(@Param("processId") String processId);

    int addExtActProcessNodeAuth(ExtActProcessNodeAuth auth);

    int deleteNodeAuth(@Param("processId") String processId);

}
