package org.jeecg.modules.online.low.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import org.jeecg.modules.online.low.entity.SysTenantCover;
import org.jeecg.modules.online.low.mapper.SysTenantCoverMapper;
import org.jeecg.modules.online.low.service.ISysTenantCoverService;
import org.springframework.stereotype.Service;

/**
 * @Description: 租户copy覆写记录表
 */
@Service("sysTenantCoverService")
public class SysTenantCoverServiceImpl extends ServiceImpl<SysTenantCoverMapper, SysTenantCover> implements ISysTenantCoverService {

}
