package org.jeecg.modules.wms.service;

import com.baomidou.mybatisplus.extension.service.IService;

import java.io.Serializable;
import java.util.Collection;

import org.jeecg.modules.wms.entity.XhOutOrderDelivery;

/**
 * @Description: 配送单
 */
public interface IXhOutOrderDeliveryService extends IService<XhOutOrderDelivery> {

	/**
	 * 删除一对多
	 */
	public void delMain(String id);

	/**
	 * 批量删除一对多
	 */
	public void delBatchMain(Collection<? extends Serializable> idList);

}
