package org.jeecg.modules.wms.service;

import com.baomidou.mybatisplus.extension.service.IService;

import org.jeecg.modules.wms.entity.WmsStationPoint;

/**
 * @Description: 站点管理
 */
public interface IWmsStationPointService extends IService<WmsStationPoint> {

}
