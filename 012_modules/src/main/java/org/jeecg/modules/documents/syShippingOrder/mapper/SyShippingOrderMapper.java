/*
 * Adds custom statements to MyBatis-Plus BaseMapper. Each paged method fills the IPage it is given
 * and receives its filter conditions as a QueryWrapper bound under the name ew.
 */
package org.jeecg.modules.documents.syShippingOrder.mapper;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.baomidou.mybatisplus.core.metadata.IPage;

import org.apache.ibatis.annotations.Param;
import org.jeecg.modules.documents.syShippingOrder.entity.SyShippingOrder;
import org.jeecg.modules.documents.syShippingOrder.entity.VO.SyPackingList;

/**
 * @Description: sy_shipping_order
 */
public interface SyShippingOrderMapper extends BaseMapper<SyShippingOrder> {

    IPage<SyShippingOrder> syShippingOrderPageList(IPage<SyShippingOrder> page, @Param("ew") QueryWrapper<SyShippingOrder> queryWrapper);

    /**
     * Returns packing-list rows instead of order entities; the wrapper is typed on SyPackingList.
     */
    IPage<SyPackingList> queryTailoring(IPage<SyPackingList> page, @Param("ew") QueryWrapper<SyPackingList> queryWrapper);


    IPage<SyPackingList> queryFabric(IPage<SyPackingList> page, @Param("ew")QueryWrapper<SyPackingList> queryWrapper);

    /**
     * Binds the id as parameter id and returns void, so callers cannot tell how many rows were
     * removed.
     */
    void syShippingOrderItemDelete(@Param("id") String id);
}
