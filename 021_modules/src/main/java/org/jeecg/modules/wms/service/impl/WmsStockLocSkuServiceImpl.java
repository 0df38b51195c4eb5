package org.jeecg.modules.wms.service.impl;

import com.baomidou.dynamic.datasource.annotation.DS;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import org.jeecg.modules.wms.entity.WmsStockLocSku;
import org.jeecg.modules.wms.mapper.WmsStockLocSkuMapper;
import org.jeecg.modules.wms.service.IWmsStockLocSkuService;
import org.springframework.stereotype.Service;

/**
 * @Description: 货位关联商品
 */
@DS("wms-db")
@Service
public class WmsStockLocSkuServiceImpl extends ServiceImpl<WmsStockLocSkuMapper, WmsStockLocSku> implements IWmsStockLocSkuService {

}
