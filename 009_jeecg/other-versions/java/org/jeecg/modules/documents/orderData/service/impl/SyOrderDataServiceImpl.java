package org.jeecg.modules.documents.orderData.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import org.jeecg.modules.documents.orderData.entity.SyOrderData;
import org.jeecg.modules.documents.orderData.mapper.SyOrderDataMapper;
import org.jeecg.modules.documents.orderData.service.ISyOrderDataService;
import org.springframework.stereotype.Service;

/**
 * <p>
 * 订单主表 服务实现类
 * </p>
 */
@Service
public class SyOrderDataServiceImpl extends ServiceImpl<SyOrderDataMapper, SyOrderData> implements ISyOrderDataService {

}
