package org.jeecg.modules.wms.service;

import com.baomidou.mybatisplus.extension.service.IService;

import org.jeecg.modules.wms.entity.WmsArea;

/**
 * @description: wms区域管理
 */
public interface IWmsAreaService extends IService<WmsArea> {

}
