package org.jeecg.modules.wms.service.impl;

import com.baomidou.dynamic.datasource.annotation.DS;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import org.jeecg.modules.wms.entity.XhTaskPushError;
import org.jeecg.modules.wms.mapper.XhTaskPushErrorMapper;
import org.jeecg.modules.wms.service.IXhTaskPushErrorService;
import org.springframework.stereotype.Service;

/**
 * @Description: 任务推送错误日志
 */
@DS("wms-db")
@Service
public class XhTaskPushErrorServiceImpl extends ServiceImpl<XhTaskPushErrorMapper, XhTaskPushError> implements IXhTaskPushErrorService {

}
