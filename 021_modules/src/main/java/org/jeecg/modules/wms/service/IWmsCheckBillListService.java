package org.jeecg.modules.wms.service;

import com.baomidou.mybatisplus.extension.service.IService;

import org.jeecg.modules.wms.entity.WmsCheckBillList;

/**
 * @Description: 盘点单行
 */
public interface IWmsCheckBillListService extends IService<WmsCheckBillList> {

}
