/*
 * Service for BusContractAcceptance rows, with inherited MyBatis-Plus CRUD plus a project-id
 * lookup.
 */
package org.jeecg.modules.projectstart.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import java.util.List;

import org.jeecg.modules.projectstart.entity.BusContractAcceptance;
import org.jeecg.modules.projectstart.mapper.BusContractAcceptanceMapper;
import org.jeecg.modules.projectstart.service.IBusContractAcceptanceService;
import org.springframework.stereotype.Service;

// 合同清指册验收记录表
@Service
public class BusContractAcceptanceServiceImpl extends ServiceImpl<BusContractAcceptanceMapper, BusContractAcceptance> implements IBusContractAcceptanceService {

    /**
     * This returns every matching row as a list and leaves the query entirely to the mapper method
     * of the same name; an empty list comes straight from the mapper.
     */
    @Override
    public List<BusContractAcceptance> getByProjectId(String projectId) {
        return baseMapper.getByProjectId(projectId);
    }
}
