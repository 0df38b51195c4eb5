package org.jeecg.modules.online.low.service;

import com.baomidou.mybatisplus.extension.service.IService;

import org.jeecg.modules.online.low.entity.SysTenantCover;

/**
 * @Description: 租户copy覆写记录表
 */
public interface ISysTenantCoverService extends IService<SysTenantCover> {

}
