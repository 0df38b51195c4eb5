package org.jeecg.modules.htvideo.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import org.jeecg.modules.htvideo.entity.HtSiteChannelDomain;

/**
 * @Description: 自定义域名
 */
public interface HtSiteChannelDomainMapper extends BaseMapper<HtSiteChannelDomain> {

}
