package org.jeecg.modules.projectstart.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.jeecg.modules.projectstart.entity.BusStartOrderFunds;

/**
 * @Description: 紧急经费
 */
public interface BusStartOrderFundsMapper extends BaseMapper<BusStartOrderFunds> {
    
	/** 根据projectId获取**/
	public List<BusStartOrderFunds> getByProjectId(@Param("projectId") String projectId);
	
	/**
	 * 根据父id删除
     * @param id
     */
    void deleteByPid(@Param("startOrderId") String id);
}
