package org.jeecg.modules.htvideo.service;

import com.baomidou.mybatisplus.extension.service.IService;

import org.jeecg.modules.htvideo.entity.HtSiteChannelDomain;

/**
 * @Description: 信道域名/规划域名
 */
public interface IHtSiteChannelDomainService extends IService<HtSiteChannelDomain> {

}
