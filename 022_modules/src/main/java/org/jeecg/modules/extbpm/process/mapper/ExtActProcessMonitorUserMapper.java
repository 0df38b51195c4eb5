/*
 * Reads monitor-user link rows for processes. On top of BaseMapper CRUD, it returns
 * ProcessKeyUserDTO rows filtered by a user id and a process name.
 */
package org.jeecg.modules.extbpm.process.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.jeecg.modules.extbpm.process.entity.ExtActProcessMonitorUser;
import org.jeecg.modules.extbpm.process.pojo.ProcessKeyUserDTO;

public interface ExtActProcessMonitorUserMapper extends BaseMapper<ExtActProcessMonitorUser> {


    List<ProcessKeyUserDTO> selectProcessKeyAndUserId(@Param("userId") String userId,
                                                      @Param("processName") String processName);
}
