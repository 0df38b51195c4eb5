package org.jeecg.modules.demo.erp.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import org.jeecg.modules.demo.erp.entity.AddrManager;
import org.jeecg.modules.demo.erp.mapper.AddrManagerMapper;
import org.jeecg.modules.demo.erp.service.IAddrManagerService;
import org.springframework.stereotype.Service;

/**
 * @Description: 我的收货地址
 */
@Service
public class AddrManagerServiceImpl extends ServiceImpl<AddrManagerMapper, AddrManager> implements IAddrManagerService {

}
