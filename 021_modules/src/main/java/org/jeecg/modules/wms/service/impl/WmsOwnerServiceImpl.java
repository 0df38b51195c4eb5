/*
 * Gives MyBatis-Plus generic create, read, update and delete for WmsOwner rows through
 * WmsOwnerMapper, and adds no methods of its own.
 */
package org.jeecg.modules.wms.service.impl;

import com.baomidou.dynamic.datasource.annotation.DS;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import org.jeecg.modules.wms.entity.WmsOwner;
import org.jeecg.modules.wms.mapper.WmsOwnerMapper;
import org.jeecg.modules.wms.service.IWmsOwnerService;
import org.springframework.stereotype.Service;

/**
 * Every inherited query and update runs against the datasource registered as wms-db.
 */
@DS("wms-db")
@Service
public class WmsOwnerServiceImpl extends ServiceImpl<WmsOwnerMapper, WmsOwner> implements IWmsOwnerService {
}
