package org.jeecg.modules.wms.service;

import com.baomidou.mybatisplus.extension.service.IService;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;

import org.jeecg.modules.wms.entity.WmsLoc;
import org.jeecg.modules.wms.entity.WmsStation;

/**
 * @Description: wms料格
 */
public interface IWmsLocService extends IService<WmsLoc> {

	/**
	 * 添加一对多
	 *
	 */
	public void saveMain(WmsLoc wmsLoc, List<WmsStation> wmsStationList);

	/**
	 * 修改一对多
	 *
	 */
	public void updateMain(WmsLoc wmsLoc, List<WmsStation> wmsStationList);

	/**
	 * 删除一对多
	 */
	public void delMain(String id);

	/**
	 * 批量删除一对多
	 */
	public void delBatchMain(Collection<? extends Serializable> idList);

}
