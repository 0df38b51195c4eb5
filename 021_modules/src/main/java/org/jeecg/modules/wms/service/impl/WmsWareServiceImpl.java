/*
 * Exposes inherited MyBatis-Plus CRUD for WmsWare rows through WmsWareMapper, with no extra logic.
 */
package org.jeecg.modules.wms.service.impl;

import com.baomidou.dynamic.datasource.annotation.DS;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import org.jeecg.modules.wms.entity.WmsWare;
import org.jeecg.modules.wms.mapper.WmsWareMapper;
import org.jeecg.modules.wms.service.IWmsWareService;
import org.springframework.stereotype.Service;

/**
 * Each inherited call is routed to the datasource named wms-db.
 */
@DS("wms-db")
@Service
public class WmsWareServiceImpl extends ServiceImpl<WmsWareMapper, WmsWare> implements IWmsWareService {

}
