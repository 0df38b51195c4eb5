/*
 * Looks up fabric-loss data for a code through the mapper. The main row query runs only for a
 * non-empty code. The number, making-people, planner and price queries follow, in that order, only
 * when that row exists.
 */
package org.jeecg.modules.report.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.report.entity.FabricLoss;
import org.jeecg.modules.report.mapper.FabricLossMapper;
import org.jeecg.modules.report.service.IFabricLossService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class FabricLossServiceImpl extends ServiceImpl<FabricLossMapper, FabricLoss> implements IFabricLossService {

    @Autowired
    private FabricLossMapper fabricLossMapper;

    @Override
    public FabricLoss getFabricLossData(String code) {
        // 当前批次面料明细
        if (oConvertUtils.isNotEmpty(code)) {
            FabricLoss fabricLoss = fabricLossMapper.getFabricLossData(code);
            // A null result skips the four follow-up queries.
            if (oConvertUtils.isNotEmpty(fabricLoss)) {
                fabricLossMapper.getNumber(code);
                fabricLossMapper.getMakingPeople(code);
                fabricLossMapper.getPlanner(code);
                fabricLossMapper.getPrice(code);

            }


        }

        // Every path reaches this line, so callers get null whatever the queries returned.
        return null;
    }
}
