package org.jeecg.modules.mahjong.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import org.jeecg.modules.mahjong.entity.MahjongDeskRecord;

/**
 * 麻将桌使用记录
 */
public interface MahjongDeskRecordMapper extends BaseMapper<MahjongDeskRecord> {

}
