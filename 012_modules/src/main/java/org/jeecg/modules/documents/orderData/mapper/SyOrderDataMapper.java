/*
 * MyBatis-Plus mapper for order header rows (SyOrderData). It adds one paged list query whose
 * filter entity is bound under the name sy.
 */
package org.jeecg.modules.documents.orderData.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import org.apache.ibatis.annotations.Param;
import org.jeecg.modules.documents.orderData.entity.SyOrderData;

/**
 * @Description: 订单表头
 */
public interface SyOrderDataMapper extends BaseMapper<SyOrderData> {

	IPage<SyOrderData>  queryList(@Param("sy") SyOrderData sy, Page<SyOrderData> page);
}
