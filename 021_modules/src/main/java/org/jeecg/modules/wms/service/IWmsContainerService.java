package org.jeecg.modules.wms.service;

import com.baomidou.mybatisplus.extension.service.IService;

import java.io.Serializable;
import java.util.Collection;

import org.jeecg.modules.wms.entity.WmsContainer;

/**
 * @Description: 容器
 */
public interface IWmsContainerService extends IService<WmsContainer> {

	/**
	 * 删除一对多
	 */
	public void delMain(String id);

	/**
	 * 批量删除一对多
	 */
	public void delBatchMain(Collection<? extends Serializable> idList);

}
