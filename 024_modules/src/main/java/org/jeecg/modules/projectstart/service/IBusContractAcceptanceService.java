package org.jeecg.modules.projectstart.service;

import com.baomidou.mybatisplus.extension.service.IService;

import java.util.List;

import org.jeecg.modules.projectstart.entity.BusContractAcceptance;

/**
 * <p>
 * 合同要求内验收标准及要求 服务类
 * </p>
 *
 */
public interface IBusContractAcceptanceService extends IService<BusContractAcceptance> {

    /**
     * 根据项目id查询
     * @param projectId
     * @return
     */
    List<BusContractAcceptance> getByProjectId(String projectId);
}
