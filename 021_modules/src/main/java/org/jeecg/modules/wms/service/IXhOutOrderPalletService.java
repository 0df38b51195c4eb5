package org.jeecg.modules.wms.service;

import com.baomidou.mybatisplus.extension.service.IService;

import org.jeecg.modules.wms.entity.XhOutOrderPallet;

/**
 * @Description: 托盘表
 */
public interface IXhOutOrderPalletService extends IService<XhOutOrderPallet> {

}
