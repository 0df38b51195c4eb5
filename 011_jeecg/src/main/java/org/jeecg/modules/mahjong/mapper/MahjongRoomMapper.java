package org.jeecg.modules.mahjong.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import org.jeecg.modules.mahjong.entity.MahjongRoom;

/**
 * @Description: 麻将房间
 */
public interface MahjongRoomMapper extends BaseMapper<MahjongRoom> {

}
