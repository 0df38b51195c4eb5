package org.jeecg.modules.mahjong.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import org.jeecg.modules.mahjong.entity.MahjongRoomPlayer;

/**
 * @Description: 麻将房间玩家
 */
public interface MahjongRoomPlayerMapper extends BaseMapper<MahjongRoomPlayer> {

}
