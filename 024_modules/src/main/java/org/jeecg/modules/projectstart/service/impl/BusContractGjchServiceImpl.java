/*
 * Service for BusContractGjch rows, with inherited MyBatis-Plus CRUD plus a project-id lookup.
 */
package org.jeecg.modules.projectstart.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import java.util.List;

import org.jeecg.modules.projectstart.entity.BusContractGjch;
import org.jeecg.modules.projectstart.mapper.BusContractGjchMapper;
import org.jeecg.modules.projectstart.service.IBusContractGjchService;
import org.springframework.stereotype.Service;

/**
 * @Description: 关键测点
 */
@Service
public class BusContractGjchServiceImpl extends ServiceImpl<BusContractGjchMapper, BusContractGjch> implements IBusContractGjchService {

    /**
     * This passes the project id straight to the mapper's getByProjectId and returns the resulting
     * list unchanged.
     */
    @Override
    public List<BusContractGjch> getByProjectId(String projectId) {
        return baseMapper.getByProjectId(projectId);
    }
}
