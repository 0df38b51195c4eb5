package org.jeecg.modules.splfi.mapper;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.baomidou.mybatisplus.core.metadata.IPage;

import org.apache.ibatis.annotations.Param;
import org.jeecg.modules.documents.shippingDetails.entity.VO.SyShippingDetailsVo;
import org.jeecg.modules.splfi.entity.SyPackingListFabric;

/**
 * @Description: 包装
 */
public interface SyPackingListFabricMapper extends BaseMapper<SyPackingListFabric> {

    /**
     * "ew" is the parameter name MyBatis-Plus uses for wrapper conditions; the page is filled with
     * the records and the total count.
     */
    IPage<SyShippingDetailsVo> queryShippingDetails(IPage<SyShippingDetailsVo> page, @Param("ew") QueryWrapper<SyShippingDetailsVo> queryWrapper);

    /**
     * A new header filled from the chosen shipping detail lines.
     */
    SyPackingListFabric getSyShippingDetailsData(@Param("ids") String[] ids);

    /**
     * Deletes the header row by its own id.
     */
    int deleteByMainId(String id);

    /**
     * The headers that are not deleted, paged; the wrapper's columns carry the alias a.
     */
    IPage<SyPackingListFabric> queryMain(IPage<SyPackingListFabric> page, @Param("ew") QueryWrapper<SyPackingListFabric> queryWrapper);
}
