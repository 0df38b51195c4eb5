package org.jeecg.modules.wms.service;

import com.baomidou.mybatisplus.extension.service.IService;

import org.jeecg.modules.wms.entity.WmsSku;

/**
 * @description: wms SKU管理
 */
public interface IWmsSkuService extends IService<WmsSku> {

}
