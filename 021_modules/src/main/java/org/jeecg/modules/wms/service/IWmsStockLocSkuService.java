package org.jeecg.modules.wms.service;

import com.baomidou.mybatisplus.extension.service.IService;

import org.jeecg.modules.wms.entity.WmsStockLocSku;

/**
 * @description: 实时库存
 */
public interface IWmsStockLocSkuService extends IService<WmsStockLocSku> {


}
