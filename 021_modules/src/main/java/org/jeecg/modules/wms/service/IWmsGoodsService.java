package org.jeecg.modules.wms.service;

import com.baomidou.mybatisplus.extension.service.IService;

import org.jeecg.modules.wms.entity.WmsGoods;

/**
 * @description: wms商品管理
 */
public interface IWmsGoodsService extends IService<WmsGoods> {

}
