package org.jeecg.modules.wms.service.impl;

import com.baomidou.dynamic.datasource.annotation.DS;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import org.jeecg.modules.wms.entity.WmsPutAndOutRecord;
import org.jeecg.modules.wms.mapper.WmsPutAndOutRecordMapper;
import org.jeecg.modules.wms.service.IWmsPutAndOutRecordService;
import org.springframework.stereotype.Service;

/**
 * @Description: 上下架记录表
 */
@DS("wms-db")
@Service
public class WmsPutAndOutRecordServiceImpl extends ServiceImpl<WmsPutAndOutRecordMapper, WmsPutAndOutRecord> implements IWmsPutAndOutRecordService {

}
