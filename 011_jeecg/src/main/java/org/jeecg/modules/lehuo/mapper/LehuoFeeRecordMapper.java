package org.jeecg.modules.lehuo.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import org.jeecg.modules.lehuo.entity.FeeRecord;

/**
 * @Description: 流水记录
 */
public interface LehuoFeeRecordMapper extends BaseMapper<FeeRecord> {

}
