/*
 * Persists plan records through MyBatis-Plus and adds one operation that hands a time and a code
 * to the mapper's updateLastTime, which stores that time for the matching record.
 */
package org.jeecg.modules.openApi.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import java.util.Date;

import javax.annotation.Resource;

import org.jeecg.modules.openApi.entity.DxpDataPlan;
import org.jeecg.modules.openApi.mapper.DxpDataPlanMapper;
import org.jeecg.modules.openApi.service.IDxpDataPlanService;
import org.springframework.stereotype.Service;

@Service
public class DxpDataPlanServiceImpl extends ServiceImpl<DxpDataPlanMapper, DxpDataPlan> implements IDxpDataPlanService {
    @Resource
    private DxpDataPlanMapper dxpDataPlanMapper;

    @Override
    public void updateLastTime(Date time,String code) {
        dxpDataPlanMapper.updateLastTime(time,code);
    }
}
