package org.jeecg.modules.wms.service;

import com.baomidou.mybatisplus.extension.service.IService;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;

import org.jeecg.modules.wms.entity.WmsSo;
import org.jeecg.modules.wms.entity.WmsSoItem;

/**
 * @Description: 出库单
 */
public interface IWmsSoService extends IService<WmsSo> {

	/**
	 * 添加一对多
	 *
	 */
	public void saveMain(WmsSo wmsSo, List<WmsSoItem> wmsSoItemList);

	/**
	 * 修改一对多
	 *
	 */
	public void updateMain(WmsSo wmsSo, List<WmsSoItem> wmsSoItemList);

	/**
	 * 删除一对多
	 */
	public void delMain(String id);

	/**
	 * 批量删除一对多
	 */
	public void delBatchMain(Collection<? extends Serializable> idList);

}
