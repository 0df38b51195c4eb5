package org.jeecg.modules.mahjong.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import org.jeecg.modules.mahjong.entity.MahjongDeskRecordBill;

/**
 * @Description: 麻将桌使用记录支付记录
 */
public interface MahjongDeskRecordBillMapper extends BaseMapper<MahjongDeskRecordBill> {

}
