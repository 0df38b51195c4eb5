package org.jeecg.modules.projectstart.service;

import com.baomidou.mybatisplus.extension.service.IService;

import org.jeecg.modules.projectstart.entity.BusImplementGoals;

/**
 * <p>
 *  服务类
 *  实施目标
 * </p>
 *
 */
public interface IBusImplementGoalsService extends IService<BusImplementGoals> {

    /**
     * 通过项目id查询
     * @param projectId
     * @return
     */
    BusImplementGoals getByProjectId(String projectId);
}
