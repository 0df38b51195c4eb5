package org.jeecg.modules.wms.service;

import com.baomidou.mybatisplus.extension.service.IService;

import org.jeecg.modules.wms.entity.WmsGoodsLog;

/**
 * @Description: 商品日志
 */
public interface IWmsGoodsLogService extends IService<WmsGoodsLog> {

}
