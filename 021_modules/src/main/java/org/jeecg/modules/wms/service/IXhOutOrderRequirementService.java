package org.jeecg.modules.wms.service;

import com.baomidou.mybatisplus.extension.service.IService;

import java.io.Serializable;
import java.util.Collection;

import org.jeecg.modules.wms.entity.XhOutOrderRequirement;

/**
 * @Description: 装备维修需求单
 */
public interface IXhOutOrderRequirementService extends IService<XhOutOrderRequirement> {

	/**
	 * 删除一对多
	 */
	public void delMain(String id);

	/**
	 * 批量删除一对多
	 */
	public void delBatchMain(Collection<? extends Serializable> idList);

}
