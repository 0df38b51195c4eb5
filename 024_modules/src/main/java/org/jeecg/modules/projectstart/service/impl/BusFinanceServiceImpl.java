/*
 * Service for BusFinance records with no methods of its own; every operation is the generic CRUD
 * inherited from MyBatis-Plus ServiceImpl over BusFinanceMapper.
 */
package org.jeecg.modules.projectstart.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import org.jeecg.modules.projectstart.entity.BusFinance;
import org.jeecg.modules.projectstart.mapper.BusFinanceMapper;
import org.jeecg.modules.projectstart.service.IBusFinanceService;
import org.springframework.stereotype.Service;

@Service
public class BusFinanceServiceImpl extends ServiceImpl<BusFinanceMapper, BusFinance> implements IBusFinanceService {

	
    
}
