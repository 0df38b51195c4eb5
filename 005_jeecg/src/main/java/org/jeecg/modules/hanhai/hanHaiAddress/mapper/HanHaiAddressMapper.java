package org.jeecg.modules.hanhai.hanHaiAddress.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import org.jeecg.modules.hanhai.hanHaiAddress.entity.HanHaiAddress;

/**
 * @Description: 会员地址
 */
public interface HanHaiAddressMapper extends BaseMapper<HanHaiAddress> {

}
