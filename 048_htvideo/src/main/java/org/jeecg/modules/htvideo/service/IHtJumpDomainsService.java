package org.jeecg.modules.htvideo.service;

import com.baomidou.mybatisplus.extension.service.IService;

import org.jeecg.modules.htvideo.entity.HtJumpDomains;

/**
 * @Description: ht_jump_domains
 */
public interface IHtJumpDomainsService extends IService<HtJumpDomains> {

}
