package org.jeecg.modules.projectstart.service;

import com.baomidou.mybatisplus.extension.service.IService;

import java.util.List;

import org.jeecg.modules.projectstart.entity.BusContractGjch;

/**
 * <p>
 * 供货商信息表 服务类
 * </p>
 *
 */
public interface IBusContractGjchService extends IService<BusContractGjch> {

    /**
     * 通过项目id查询
     * @param projectId
     * @return
     */
    List<BusContractGjch> getByProjectId(String projectId);
}
