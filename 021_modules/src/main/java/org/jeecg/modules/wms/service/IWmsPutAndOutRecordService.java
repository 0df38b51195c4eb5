package org.jeecg.modules.wms.service;

import com.baomidou.mybatisplus.extension.service.IService;

import org.jeecg.modules.wms.entity.WmsPutAndOutRecord;

/**
 * @Description: 上下架日志
 */
public interface IWmsPutAndOutRecordService extends IService<WmsPutAndOutRecord> {

}
