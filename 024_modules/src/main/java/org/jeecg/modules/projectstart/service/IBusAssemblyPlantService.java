package org.jeecg.modules.projectstart.service;

import com.baomidou.mybatisplus.extension.service.IService;

import java.util.List;

import org.jeecg.modules.projectstart.entity.BusAssemblyPlant;

/**
 * <p>
 * 大屏
 * </p>
 *
 */
public interface IBusAssemblyPlantService extends IService<BusAssemblyPlant> {

	/**
	 * 查询
	 * @return
	 */
	List<BusAssemblyPlant> queryAll()throws Exception;

	/**
	 * 保存
	 * @param value
	 */
	public void saveDt(String value)throws Exception;

	/**
	 * 查询存放图片的相对路径
	 * @return
	 */
	String queryPicPath()throws Exception;
}
