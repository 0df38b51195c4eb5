/*
 * Service for BusAqfxqd rows that inherits MyBatis-Plus CRUD from ServiceImpl and adds a
 * project-id lookup.
 */
package org.jeecg.modules.projectstart.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import java.util.List;

import org.jeecg.modules.projectstart.entity.BusAqfxqd;
import org.jeecg.modules.projectstart.mapper.BusAqfxqdMapper;
import org.jeecg.modules.projectstart.service.IBusAqfxqdService;
import org.springframework.stereotype.Service;

// 安全风险清单
@Service
public class BusAqfxqdServiceImpl extends ServiceImpl<BusAqfxqdMapper, BusAqfxqd> implements IBusAqfxqdService {

    /**
     * This passes the project id straight to the mapper's getByProjectId and returns its list
     * unchanged, with no filtering or sorting here.
     */
    @Override
    public List<BusAqfxqd> getByProjectId(String projectId) {
        return baseMapper.getByProjectId(projectId);
    }
}
