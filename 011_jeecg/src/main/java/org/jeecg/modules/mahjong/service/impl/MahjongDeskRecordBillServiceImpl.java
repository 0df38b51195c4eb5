package org.jeecg.modules.mahjong.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import org.jeecg.modules.mahjong.entity.MahjongDeskRecordBill;
import org.jeecg.modules.mahjong.mapper.MahjongDeskRecordBillMapper;
import org.jeecg.modules.mahjong.service.IMahjongDeskRecordBillService;
import org.springframework.stereotype.Service;

/** 
 * @Description: 麻将桌使用记录支付记录
 */
@Service
public class MahjongDeskRecordBillServiceImpl extends ServiceImpl<MahjongDeskRecordBillMapper, MahjongDeskRecordBill> implements IMahjongDeskRecordBillService {

}
