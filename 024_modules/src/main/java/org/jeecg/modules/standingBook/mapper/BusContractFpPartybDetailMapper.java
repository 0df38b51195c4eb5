/*
 * Declares MyBatis-Plus data access for BusContractFpPartybDetail rows. BaseMapper supplies
 * generic CRUD, and the added statements select or delete rows by one pid value.
 */
package org.jeecg.modules.standingBook.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.jeecg.modules.standingBook.entity.BusContractFpPartybDetail;

/**
 * @Description: 乙方开票详情
 */
public interface BusContractFpPartybDetailMapper extends BaseMapper<BusContractFpPartybDetail> {

	/**
	 * Returns void, so callers get no count of how many rows were removed.
	 */
	public void deleteByPid(@Param("pid") String pid);
	
	public List<BusContractFpPartybDetail> getByPid(@Param("pid") String pid);

	/**
	 * The argument is bound as pid, the same key that getByPid uses.
	 */
	List<BusContractFpPartybDetail> queryPrintByProjectId(@Param("pid") String pid);

}
