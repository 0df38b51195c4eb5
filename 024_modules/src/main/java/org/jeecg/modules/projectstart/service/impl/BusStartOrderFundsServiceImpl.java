/*
 * Wraps the MyBatis-Plus base mapper for start-order funds rows. It adds a lookup by project id
 * and a bulk delete by parent id, both delegated to custom mapper statements.
 */
package org.jeecg.modules.projectstart.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import java.util.List;

import org.jeecg.modules.projectstart.entity.BusStartOrderFunds;
import org.jeecg.modules.projectstart.mapper.BusStartOrderFundsMapper;
import org.jeecg.modules.projectstart.service.IBusStartOrderFundsService;
import org.springframework.stereotype.Service;

/**
 * @Description: 项目启函资金表
 */
@Service
public class BusStartOrderFundsServiceImpl extends ServiceImpl<BusStartOrderFundsMapper, BusStartOrderFunds> implements IBusStartOrderFundsService {
	/**
	 * Returns the mapper's list for the given project id without filtering or copying it.
	 */
	@Override
    public List<BusStartOrderFunds> getByProjectId(String projectId){
        return baseMapper.getByProjectId(projectId);
    }
    /**
     * Removes all funds rows under the given parent id through the mapper's deleteByPid, with no
     * validation here.
     */
    @Override
    public void removeByPid(String startOrderId){
        baseMapper.deleteByPid(startOrderId);
    }
}
