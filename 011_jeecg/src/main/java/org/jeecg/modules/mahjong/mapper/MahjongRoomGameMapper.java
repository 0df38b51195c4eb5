package org.jeecg.modules.mahjong.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import org.jeecg.modules.mahjong.entity.MahjongRoomGame;

/**
 * @Description: 麻将房间游戏
 */
public interface MahjongRoomGameMapper extends BaseMapper<MahjongRoomGame> {

}
