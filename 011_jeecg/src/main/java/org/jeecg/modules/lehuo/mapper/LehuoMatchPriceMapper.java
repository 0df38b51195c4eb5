package org.jeecg.modules.lehuo.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import org.jeecg.modules.lehuo.entity.LehuoMatchPrice;

public interface LehuoMatchPriceMapper extends BaseMapper<LehuoMatchPrice> {

}
