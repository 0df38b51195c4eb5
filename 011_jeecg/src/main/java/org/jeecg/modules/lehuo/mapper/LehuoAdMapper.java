package org.jeecg.modules.lehuo.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import org.jeecg.modules.lehuo.entity.LehuoAd;

/**
 * @Description: 广告
 */
public interface LehuoAdMapper extends BaseMapper<LehuoAd> {

}
