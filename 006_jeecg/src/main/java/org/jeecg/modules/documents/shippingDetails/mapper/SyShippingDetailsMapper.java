/*
 * Declares the MyBatis mapper for shipping-detail records. It inherits single-table create, read,
 * update and delete operations from MyBatis-Plus BaseMapper, and adds custom statements for paged
 * order and detail lookups, element-id and status writes, and building a push header and its
 * lines. The paged methods take an IPage, which the paging support fills with rows and a total.
 * They also take a QueryWrapper, whose conditions are bound under Constants.WRAPPER so the SQL can
 * splice them in.
 */
package org.jeecg.modules.documents.shippingDetails.mapper;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.core.toolkit.Constants;

import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.jeecg.modules.documents.shippingDetails.entity.SyShippingDetails;
import org.jeecg.modules.documents.shippingDetails.entity.VO.OrderDataVo;
import org.jeecg.modules.documents.shippingDetails.entity.VO.PushShippingDeialVo;
import org.jeecg.modules.documents.shippingDetails.entity.VO.PushShippingVO;
import org.jeecg.modules.documents.shippingDetails.entity.VO.SyShippingDetailsVo;

/**
 * @Description: 送货单PO物料详情
 */
public interface SyShippingDetailsMapper extends BaseMapper<SyShippingDetails> {

    IPage<OrderDataVo> queryOrderData(IPage<OrderDataVo> page,@Param(Constants.WRAPPER) QueryWrapper<OrderDataVo> queryWrapper);

    IPage<SyShippingDetailsVo> queryShippingDetails(IPage<SyShippingDetailsVo> page, @Param(Constants.WRAPPER) QueryWrapper<SyShippingDetailsVo> queryWrapper);

    void syshippingDetailsItemUpdate(@Param("shippingDetailsId") String shippingDetailsId);

    PushShippingVO pushSyShipping(@Param("id") String id);

    List<PushShippingDeialVo> pushSyShippingDeial(@Param("shippingDetailsId") String ShippingDetailsId);

    IPage<SyShippingDetailsVo> queryShippingDetailsGarment(IPage<SyShippingDetailsVo> page, @Param(Constants.WRAPPER) QueryWrapper<SyShippingDetailsVo> queryWrapper);

    IPage<SyShippingDetailsVo> exCelQuery(IPage<SyShippingDetailsVo> page, @Param(Constants.WRAPPER) QueryWrapper<SyShippingDetailsVo> queryWrapper);

    IPage<OrderDataVo> queryOrderDataGarment(IPage<OrderDataVo> page, @Param(Constants.WRAPPER) QueryWrapper<OrderDataVo> queryWrapper);

    IPage<OrderDataVo> displayDetails(IPage<OrderDataVo> page, @Param(Constants.WRAPPER) QueryWrapper<OrderDataVo> queryWrapper);

    void updateElenmentId(@Param("elementsId") String elementsId, @Param("id") String id);

    /**
     * The id list is bound under the name "ids", so the statement can iterate over every record it
     * writes back to.
     */
    void writeBackElenmentId(@Param("elementsId") String elementsId, @Param("ids") List<String> ids);

    /**
     * The returned int is the row count that MyBatis reports for the statement.
     */
    int batchSubmission(@Param("ids") List<String> submitListId, @Param("type") String type);
}
