package org.jeecg.modules.wms.service;

import com.baomidou.mybatisplus.extension.service.IService;

import org.jeecg.modules.wms.entity.XhOutOrderFirstPick;

/**
 * @Description: 出库单一次拣货表
 */
public interface IXhOutOrderFirstPickService extends IService<XhOutOrderFirstPick> {

}
