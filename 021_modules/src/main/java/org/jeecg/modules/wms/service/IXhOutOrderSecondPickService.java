package org.jeecg.modules.wms.service;

import com.baomidou.mybatisplus.extension.service.IService;

import org.jeecg.modules.wms.entity.XhOutOrderSecondPick;

/**
 * @Description: 周转用品出库单拣货详情
 */
public interface IXhOutOrderSecondPickService extends IService<XhOutOrderSecondPick> {

}
