package org.jeecg.modules.mahjong.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import org.jeecg.modules.mahjong.entity.MahjongPrice;

/**
 * @Description: 麻将馆价格
 */
public interface MahjongPriceMapper extends BaseMapper<MahjongPrice> {

}
