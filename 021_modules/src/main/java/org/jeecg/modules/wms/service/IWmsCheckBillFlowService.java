package org.jeecg.modules.wms.service;

import com.baomidou.mybatisplus.extension.service.IService;

import org.jeecg.modules.wms.entity.WmsCheckBillFlow;

/**
 * @Description: 盘点单流水
 */
public interface IWmsCheckBillFlowService extends IService<WmsCheckBillFlow> {

}
