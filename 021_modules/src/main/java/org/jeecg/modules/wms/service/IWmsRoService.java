package org.jeecg.modules.wms.service;

import com.baomidou.mybatisplus.extension.service.IService;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;

import org.jeecg.modules.wms.entity.WmsRo;
import org.jeecg.modules.wms.entity.WmsRoItem;

/**
 * @Description: 入库单
 */
public interface IWmsRoService extends IService<WmsRo> {

	/**
	 * 添加一对多
	 *
	 */
	public void saveMain(WmsRo wmsRo,List<WmsRoItem> wmsRoItemList) ;

	/**
	 * 修改一对多
	 *
	 */
	public void updateMain(WmsRo wmsRo,List<WmsRoItem> wmsRoItemList);

	/**
	 * 删除一对多
	 */
	public void delMain(String id);

	/**
	 * 批量删除一对多
	 */
	public void delBatchMain(Collection<? extends Serializable> idList);

}
