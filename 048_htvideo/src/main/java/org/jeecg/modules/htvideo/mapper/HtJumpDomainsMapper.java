package org.jeecg.modules.htvideo.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import org.jeecg.modules.htvideo.entity.HtJumpDomains;

/**
 * @Description: 跳转域名透视
 */
public interface HtJumpDomainsMapper extends BaseMapper<HtJumpDomains> {

}
