package org.jeecg.modules.mahjong.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import org.jeecg.modules.mahjong.entity.MahjongRoomGamePoint;

/**
 * @Description: 麻将游戏分数
 */
public interface MahjongRoomGamePointMapper extends BaseMapper<MahjongRoomGamePoint> {

}
