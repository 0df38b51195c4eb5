package org.jeecg.modules.online.low.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import org.jeecg.modules.online.low.entity.SysTenantCover;

/**
* @Description: sys_tenant_cover
*/
public interface SysTenantCoverMapper extends BaseMapper<SysTenantCover> {

}
