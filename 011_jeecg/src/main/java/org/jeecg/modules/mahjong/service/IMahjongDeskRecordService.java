/*
 * Desk usage record service that adds one lookup: the record for a desk that has not yet been
 * checked out.
 */
package org.jeecg.modules.mahjong.service;

import com.baomidou.mybatisplus.extension.service.IService;

import org.jeecg.modules.mahjong.entity.MahjongDeskRecord;

public interface IMahjongDeskRecordService extends IService<MahjongDeskRecord> {
    /**
     * 获取正在使用的桌子使用记录
     *
     * @param deskId
     * @return
     */
    MahjongDeskRecord getGoingRecord(String deskId);
}
