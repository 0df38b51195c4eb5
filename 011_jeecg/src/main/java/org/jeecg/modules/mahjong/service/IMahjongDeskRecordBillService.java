package org.jeecg.modules.mahjong.service;

import com.baomidou.mybatisplus.extension.service.IService;

import org.jeecg.modules.mahjong.entity.MahjongDeskRecordBill;

/**
 * @Description: 麻将桌使用记录支付记录
 */
public interface IMahjongDeskRecordBillService extends IService<MahjongDeskRecordBill> {

}
