package org.jeecg.modules.htvideo.service;

import com.baomidou.mybatisplus.extension.service.IService;

import org.jeecg.modules.htvideo.entity.HtSiteChannel;

/**
 * @Description: 站点渠道管理
 */
public interface IHtSiteChannelService extends IService<HtSiteChannel> {

}
