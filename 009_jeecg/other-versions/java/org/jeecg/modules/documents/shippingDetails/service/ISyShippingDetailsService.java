/*
 * Declares the shipping-notice service contract on top of the generic MyBatis-Plus service
 * operations. It covers paged queries passed straight to the mapper, plus add, edit, soft delete,
 * submit and an item-row call keyed by notice id.
 */
package org.jeecg.modules.documents.shippingDetails.service;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.service.IService;

import org.jeecg.modules.documents.shippingDetails.entity.SyShippingDetails;
import org.jeecg.modules.documents.shippingDetails.entity.VO.OrderDataVo;
import org.jeecg.modules.documents.shippingDetails.entity.VO.SyShippingDetailsVo;

/**
 * 生产管理-订单管理-发货通知单
 */
public interface ISyShippingDetailsService extends IService<SyShippingDetails> {

    /**
     * Returns the caller's page object filled with order rows that match the wrapper's conditions,
     * as MyBatis-Plus paging does.
     */
    IPage<OrderDataVo> queryOrderData(IPage<OrderDataVo> page, QueryWrapper<OrderDataVo> queryWrapper);

    /**
     * 生产管理-订单管理-发货通知单保存接口
     */
    SyShippingDetails syShippingDetailsAdd(SyShippingDetails syShippingDetails);

    /**
     * 查询 生产管理-订单管理-发货通知单
     */
    IPage<SyShippingDetailsVo> queryShippingDetails(IPage<SyShippingDetailsVo> page, QueryWrapper<SyShippingDetailsVo> queryWrapper);

    /**
     * 生产管理-订单管理-发货通知单 修改接口
     */
    SyShippingDetails syShippingDetailsEdit(SyShippingDetails syShippingDetails);

    /**
     * 生产管理-订单管理-发货通知单 删除
     */
    int syShippingDetailsDelete(String id);

    /**
     * 生产管理-订单管理-发货通知单 提交
     */
    int syShippingDetailsSubmit(String id);

    /**
     * 生产管理-订单管理-发货通知单 修改
     */
    void syshippingDetailsItemUpdate(String shippingDetailsId);
}
