package org.jeecg.modules.demo.erp.service;

import com.baomidou.mybatisplus.extension.service.IService;

import org.jeecg.modules.demo.erp.entity.AddrManager;

/**
 * @Description: 我的收货地址
 */
public interface IAddrManagerService extends IService<AddrManager> {

}
