package org.jeecg.modules.mahjong.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import org.jeecg.modules.mahjong.entity.MahjongBooking;

/**
 * @Description: 麻将预约
 */
public interface MahjongBookingMapper extends BaseMapper<MahjongBooking> {

}
