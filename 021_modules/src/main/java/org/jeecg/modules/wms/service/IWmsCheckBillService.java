package org.jeecg.modules.wms.service;

import com.baomidou.mybatisplus.extension.service.IService;

import java.io.Serializable;
import java.util.Collection;

import org.jeecg.modules.pad.api.bean.base.WmsRes;
import org.jeecg.modules.pad.api.bean.req.CheckCreateReq;
import org.jeecg.modules.pad.api.bean.req.CheckUpdateReq;
import org.jeecg.modules.wms.entity.WmsCheckBill;

/**
 * @Description: 盘点单
 */
public interface IWmsCheckBillService extends IService<WmsCheckBill> {

	/**
	 * 删除一对多
	 */
	public void delMain(String id);

	/**
	 * 批量删除一对多
	 */
	public void delBatchMain(Collection<? extends Serializable> idList);

	/**
	 * 创建盘点单
	 *
	 * @param param 入参
	 * @return 返回信息
	 */
	WmsRes<?> create(CheckCreateReq param);

	/**
	 * 取消盘点单
	 *
	 * @param req 入参
	 * @return 返回信息
	 */
	WmsRes<?> cancel(String req);

	/**
	 * 更新盘点单
	 *
	 * @param req 入参
	 * @return 返回信息
	 */
	WmsRes<?> updateOrder(CheckUpdateReq req);

	/**
	 * 盘点单下发WMS
	 *
	 * @param id 单号
	 */
	WmsRes<?> pullDown(String id);

	/**
	 * 同步实时库存
	 */
	WmsRes<?> syncInventory(String req);

}
