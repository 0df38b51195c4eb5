package org.jeecg.modules.projectstart.service;

import com.baomidou.mybatisplus.extension.service.IService;

import java.util.List;

import org.jeecg.modules.projectstart.entity.BusContractZscq;

/**
 * <p>
 *  服务类
 * </p>
 *
 */
public interface IBusContractZscqService extends IService<BusContractZscq> {

    /**
     * 根据projectId查询
     * @param projectId
     * @return
     */
    List<BusContractZscq> getByProjectId(String projectId);
}
