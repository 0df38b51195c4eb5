/*
 * Declares the MyBatis-Plus mapper for shipping notices. It adds two paged queries that return
 * view objects and one statement keyed by a notice id to the inherited single-table CRUD, with all
 * three bound to SQL defined outside the interface.
 */
package org.jeecg.modules.documents.shippingDetails.mapper;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.core.toolkit.Constants;

import org.apache.ibatis.annotations.Param;
import org.jeecg.modules.documents.shippingDetails.entity.SyShippingDetails;
import org.jeecg.modules.documents.shippingDetails.entity.VO.OrderDataVo;
import org.jeecg.modules.documents.shippingDetails.entity.VO.SyShippingDetailsVo;

/**
 * 生产管理-订单管理-发货通知单
 */
public interface SyShippingDetailsMapper extends BaseMapper<SyShippingDetails>{

    /**
     * The wrapper is bound under the MyBatis-Plus wrapper name so the mapped SQL can splice in its
     * conditions, and the page object carries paging in and results out.
     */
    IPage<OrderDataVo> queryOrderData(IPage<OrderDataVo> page, @Param(Constants.WRAPPER) QueryWrapper<OrderDataVo> queryWrapper);

    IPage<SyShippingDetailsVo> queryShippingDetails(IPage<SyShippingDetailsVo> page,@Param(Constants.WRAPPER) QueryWrapper<SyShippingDetailsVo> queryWrapper);

    void syshippingDetailsItemUpdate(@Param("shippingDetailsId")  String shippingDetailsId);
}
