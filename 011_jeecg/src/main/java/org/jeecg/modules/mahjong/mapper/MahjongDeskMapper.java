package org.jeecg.modules.mahjong.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import org.jeecg.modules.mahjong.entity.MahjongDesk;

/**
 * @Description: 麻将桌
 */
public interface MahjongDeskMapper extends BaseMapper<MahjongDesk> {

}
