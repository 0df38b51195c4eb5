package org.jeecg.modules.htvideo.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import org.jeecg.modules.htvideo.entity.HtSiteChannelDomain;
import org.jeecg.modules.htvideo.mapper.HtSiteChannelDomainMapper;
import org.jeecg.modules.htvideo.service.IHtSiteChannelDomainService;
import org.springframework.stereotype.Service;

/**
 * @Description: 信道域名/规划域名
 */
@Service
public class HtSiteChannelDomainServiceImpl extends ServiceImpl<HtSiteChannelDomainMapper, HtSiteChannelDomain> implements IHtSiteChannelDomainService {

}
