package org.jeecg.modules.projectstart.service;

import com.baomidou.mybatisplus.extension.service.IService;

import org.jeecg.modules.projectstart.entity.BusImplementZybzch;

/**
 * <p>
 * 重要保证措施 服务类
 * </p>
 *
 */
public interface IBusImplementZybzchService extends IService<BusImplementZybzch> {
    /**
     * 通过项目ID查询
     * @param projectId
     */
    BusImplementZybzch getByProjectId(String projectId);
}
