package org.jeecg.modules.wms.service;

import com.baomidou.mybatisplus.extension.service.IService;

import org.jeecg.modules.wms.entity.WmsOwner;

/**
 * @description: wms所有者管理
 */
public interface IWmsOwnerService extends IService<WmsOwner> {

}
