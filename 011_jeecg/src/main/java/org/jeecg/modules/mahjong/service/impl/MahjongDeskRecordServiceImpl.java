/*
 * Finds a desk's open usage record: the row for that desk whose status marks it as not yet checked
 * out.
 */
package org.jeecg.modules.mahjong.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import org.jeecg.modules.mahjong.constant.MahjongConstant;
import org.jeecg.modules.mahjong.entity.MahjongDeskRecord;
import org.jeecg.modules.mahjong.mapper.MahjongDeskRecordMapper;
import org.jeecg.modules.mahjong.service.IMahjongDeskRecordService;
import org.springframework.stereotype.Service;

@Service
public class MahjongDeskRecordServiceImpl extends ServiceImpl<MahjongDeskRecordMapper, MahjongDeskRecord> implements IMahjongDeskRecordService {

    @Override
    public MahjongDeskRecord getGoingRecord(String deskId) {
        LambdaQueryWrapper<MahjongDeskRecord> wrapper = new LambdaQueryWrapper<>();
        wrapper.eq(MahjongDeskRecord::getDeskId, deskId);
        wrapper.eq(MahjongDeskRecord::getStatus, MahjongConstant.DESK_CHECK_OUT_STATUS_NOT);
        // getOne returns null when no open record exists. Under the MyBatis-Plus default it throws
        // if more than one row matches, so each desk should have at most one open record.
        return getOne(wrapper);
    }
}
