/*
 * Spring service for PurchaseWarehousing records whose whole behaviour is inherited from
 * MyBatis-Plus ServiceImpl over PurchaseWarehousingMapper; the class body adds nothing.
 */
package org.jeecg.modules.openApi.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import org.jeecg.modules.openApi.entity.PurchaseWarehousing;
import org.jeecg.modules.openApi.mapper.PurchaseWarehousingMapper;
import org.jeecg.modules.openApi.service.IPurchaseWarehousingService;
import org.springframework.stereotype.Service;

@Service
public class PurchaseWarehousingServiceImpl extends ServiceImpl<PurchaseWarehousingMapper, PurchaseWarehousing> implements IPurchaseWarehousingService {
}
