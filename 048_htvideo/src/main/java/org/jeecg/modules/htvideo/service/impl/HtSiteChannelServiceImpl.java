package org.jeecg.modules.htvideo.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import org.jeecg.modules.htvideo.entity.HtSiteChannel;
import org.jeecg.modules.htvideo.mapper.HtSiteChannelMapper;
import org.jeecg.modules.htvideo.service.IHtSiteChannelService;
import org.springframework.stereotype.Service;

/**
 * @Description: 站点渠道管理
 */
@Service
public class HtSiteChannelServiceImpl extends ServiceImpl<HtSiteChannelMapper, HtSiteChannel> implements IHtSiteChannelService {

}
