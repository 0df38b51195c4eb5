/*
 * Pages configuration rows filtered by org code and lists departments, both by delegating straight
 * to the MyBatis-Plus mapper.
 */
package org.jeecg.modules.projectstart.service.impl;

import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import java.util.List;
import java.util.Map;

import org.jeecg.modules.projectstart.entity.BusTjDepartConfig;
import org.jeecg.modules.projectstart.mapper.BusTjDepartConfigMapper;
import org.jeecg.modules.projectstart.service.IBusTjDepartConfigService;
import org.springframework.stereotype.Service;

/**
 * @Description: 上报单位配置
 */
@Service
public class BusTjDepartConfigServiceImpl extends ServiceImpl<BusTjDepartConfigMapper, BusTjDepartConfig> implements IBusTjDepartConfigService {


    /**
     * Only orgCode is read from the filter entity, so the entity must be non-null and its other
     * fields do not narrow the page. The mapper fills and returns the given page.
     */
    @Override
    public Page<BusTjDepartConfig> pageByParams(Page<BusTjDepartConfig> page, BusTjDepartConfig busTjDepartConfig) {
        return baseMapper.pageByParams(page,busTjDepartConfig.getOrgCode());
    }

    /**
     * Returns the mapper's rows as raw maps with no post-processing.
     */
    @Override
    public List<Map> queryDepart() {
        return baseMapper.queryDepart();
    }
}
