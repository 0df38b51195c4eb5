package org.jeecg.modules.mahjong.service;

import com.baomidou.mybatisplus.extension.service.IService;

import org.jeecg.modules.mahjong.entity.MahjongDesk;
import org.jeecg.modules.mahjong.entity.MahjongDeskRecord;
import org.jeecg.modules.mahjong.entity.MahjongDeskRecordBill;

/**
 * @Description: 麻将桌
 */
public interface IMahjongDeskService extends IService<MahjongDesk> {

	/**
	 * 开桌
	 * @param desk
	 */
    void start(MahjongDesk desk);

	/**
	 * 先支付一次
	 * @param bill
	 */
    void pay(MahjongDeskRecordBill bill);

	/**
	 * 结账退记录桌子状态置为空闲
	 * @param record
	 */
    void checkout(MahjongDeskRecord record);

    /**
     * 删除支付记录
     * @param id
     */
	void deletePay(String id);
}
