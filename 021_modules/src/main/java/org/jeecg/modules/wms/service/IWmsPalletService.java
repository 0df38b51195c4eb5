package org.jeecg.modules.wms.service;

import com.baomidou.mybatisplus.extension.service.IService;

import org.jeecg.modules.wms.entity.WmsPallet;

/**
 * @Description: 托盘
 */
public interface IWmsPalletService extends IService<WmsPallet> {

}
