package org.jeecg.modules.bpm.service.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;

import org.flowable.engine.RepositoryService;
import org.jeecg.modules.bpm.dto.StartTypeStatisticsDto;
import org.jeecg.modules.extbpm.process.entity.ExtActProcess;
import org.jeecg.modules.extbpm.process.mapper.ExtActProcessMapper;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 流程定义的统计与部署维护
 */
@Service
public class ActProcessService {

    @Autowired
    private ExtActProcessMapper extActProcessMapper;

    @Autowired
    private RepositoryService repositoryService;

    /**
     * How many process designs of a low-code app each start type has.
     */
    public List<StartTypeStatisticsDto> countStartTypes(String lowAppId) {
        QueryWrapper<ExtActProcess> queryWrapper = new QueryWrapper<>();
        queryWrapper.select("start_type", "count(*) as num").eq("low_app_id", lowAppId).groupBy("start_type");
        List<StartTypeStatisticsDto> list = new ArrayList<>();
        for (Map<String, Object> row : extActProcessMapper.selectMaps(queryWrapper)) {
            StartTypeStatisticsDto dto = new StartTypeStatisticsDto();
            dto.setStartType(row.get("start_type") == null ? null : row.get("start_type").toString());
            dto.setCount(((Number) row.get("num")).intValue());
            list.add(dto);
        }
        return list;
    }

    /**
     * Removes one deployment from the engine, with the process definition it holds and its instances.
     */
    public void removeDeploymentNodes(String deploymentId) {
        repositoryService.deleteDeployment(deploymentId, true);
    }
}
