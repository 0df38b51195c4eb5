package org.jeecg.modules.lehuo.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import org.jeecg.modules.lehuo.entity.FeeRecord;
import org.jeecg.modules.lehuo.mapper.LehuoFeeRecordMapper;
import org.jeecg.modules.lehuo.service.ILehuoFeeRecordService;
import org.springframework.stereotype.Service;

/**
 * @Description: 押金流水
 */
@Service
public class LehuoFeeRecordServiceImpl extends ServiceImpl<LehuoFeeRecordMapper, FeeRecord> implements ILehuoFeeRecordService {

}
