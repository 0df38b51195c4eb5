/*
 * Looks up process keys paired with user ids for monitor users, filtered by user id and process
 * name. It delegates straight to the mapper query and adds no logic of its own.
 */
package org.jeecg.modules.extbpm.process.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import java.util.List;

import org.jeecg.modules.extbpm.process.entity.ExtActProcessMonitorUser;
import org.jeecg.modules.extbpm.process.mapper.ExtActProcessMonitorUserMapper;
import org.jeecg.modules.extbpm.process.pojo.ProcessKeyUserDTO;
import org.jeecg.modules.extbpm.process.service.IExtActProcessMonitorUserService;
import org.springframework.stereotype.Service;

@Service("extActProcessMonitorUserService")
public class ExtActProcessMonitorUserServiceImpl extends ServiceImpl<ExtActProcessMonitorUserMapper, ExtActProcessMonitorUser> implements IExtActProcessMonitorUserService {

    @Override
    public List<ProcessKeyUserDTO> selectProcessKeyAndUserId(String userId, String processName) {
        // Both filters go to the mapper exactly as received, without trimming or defaults.
        return baseMapper.selectProcessKeyAndUserId(userId,processName);
    }
}
