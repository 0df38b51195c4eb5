package org.jeecg.modules.lehuo.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import org.jeecg.modules.lehuo.entity.LehuoChannelGuide;

/**
 * @Description: 频道引导
 */
public interface LehuoChannelGuideMapper extends BaseMapper<LehuoChannelGuide> {

}
