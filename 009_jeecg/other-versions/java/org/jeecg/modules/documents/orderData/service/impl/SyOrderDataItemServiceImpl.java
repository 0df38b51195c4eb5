package org.jeecg.modules.documents.orderData.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import org.jeecg.modules.documents.orderData.entity.SyOrderDataItem;
import org.jeecg.modules.documents.orderData.mapper.SyOrderDataItemMapper;
import org.jeecg.modules.documents.orderData.service.ISyOrderDataItemService;
import org.springframework.stereotype.Service;

/**
 * <p>
 * 订单详情 服务实现类
 * </p>
 */
@Service
public class SyOrderDataItemServiceImpl extends ServiceImpl<SyOrderDataItemMapper, SyOrderDataItem> implements ISyOrderDataItemService {

}
