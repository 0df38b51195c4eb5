/*
 * Declares the shipping-order service: paged queries over orders and over tailoring and fabric
 * packing lists, plus add, edit, submit and delete. The implementation ties order lines to packing
 * lists and to RMB and USD deposit rows.
 */
package org.jeecg.modules.documents.syShippingOrder.service;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.service.IService;

import org.jeecg.modules.documents.syShippingOrder.entity.SyShippingOrder;
import org.jeecg.modules.documents.syShippingOrder.entity.VO.SyPackingList;

/**
 * @Description: 出货单
 */
public interface ISyShippingOrderService extends IService<SyShippingOrder> {
    IPage<SyShippingOrder> syShippingOrderPageList(IPage<SyShippingOrder> page, QueryWrapper<SyShippingOrder> queryWrapper);

    IPage<SyPackingList> queryTailoring(IPage<SyPackingList> page, QueryWrapper<SyPackingList> queryWrapper);

    IPage<SyPackingList> queryFabric(IPage<SyPackingList> page, QueryWrapper<SyPackingList> queryWrapper);

    SyShippingOrder syShippingOrderAdd(SyShippingOrder syShippingOrder);

    SyShippingOrder syShippingOrderEdit(SyShippingOrder syShippingOrder);

    /**
     * Type "1" and "2" choose the new document state. Returns 1 when the order was found and
     * updated, otherwise 0.
     */
    int syShippingOrderSubmit(String id,String type);

    void syShippingOrderItemDelete(String id);
}
