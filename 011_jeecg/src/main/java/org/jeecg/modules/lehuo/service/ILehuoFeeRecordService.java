package org.jeecg.modules.lehuo.service;

import com.baomidou.mybatisplus.extension.service.IService;

import org.jeecg.modules.lehuo.entity.FeeRecord;

/**
 * @Description: lehuo_fee_record
 *
 */
public interface ILehuoFeeRecordService extends IService<FeeRecord> {

}
