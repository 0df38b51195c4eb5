package org.jeecg.modules.demo.erp.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import org.jeecg.modules.demo.erp.entity.AddrManager;

/**
 * @Description: 我的收货地址
 */
public interface AddrManagerMapper extends BaseMapper<AddrManager> {

}
