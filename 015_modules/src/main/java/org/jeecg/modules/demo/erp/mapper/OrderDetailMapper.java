package org.jeecg.modules.demo.erp.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.jeecg.modules.demo.erp.entity.OrderDetail;

/**
 * @Description: 订单详情
 */
public interface OrderDetailMapper extends BaseMapper<OrderDetail> {

	/**
	 * 删除一对多
	 */
	public boolean deleteByMainId(@Param("mainId") String mainId);

    /**
	 * 查询一对多
	 */
	public List<OrderDetail> selectByMainId(@Param("mainId")String mainId);

}
