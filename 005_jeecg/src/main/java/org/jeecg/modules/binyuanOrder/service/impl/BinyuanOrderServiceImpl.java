package org.jeecg.modules.binyuanOrder.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import org.jeecg.modules.binyuanOrder.entity.BinyuanOrder;
import org.jeecg.modules.binyuanOrder.mapper.BinyuanOrderMapper;
import org.jeecg.modules.binyuanOrder.service.IBinyuanOrderService;
import org.springframework.stereotype.Service;

/**
 * @Description: 活动订单
 */
@Service
public class BinyuanOrderServiceImpl extends ServiceImpl<BinyuanOrderMapper, BinyuanOrder> implements IBinyuanOrderService {

}
