package org.jeecg.modules.wms.service;

import com.baomidou.mybatisplus.extension.service.IService;

import org.jeecg.modules.wms.entity.WmsWare;

/**
 * @description: wms仓库管理
 */
public interface IWmsWareService extends IService<WmsWare> {

}
