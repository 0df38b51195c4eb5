package org.jeecg.modules.projectstart.service;

import com.baomidou.mybatisplus.extension.service.IService;

import java.util.List;

import org.jeecg.modules.projectstart.entity.BusAqfxqd;

/**
 * <p>
 * 安全分析清单 服务类
 * </p>
 *
 */
public interface IBusAqfxqdService extends IService<BusAqfxqd> {

    /**
     * 根据项目id查询
     * @param projectId
     * @return
     */
    List<BusAqfxqd> getByProjectId(String projectId);
}
