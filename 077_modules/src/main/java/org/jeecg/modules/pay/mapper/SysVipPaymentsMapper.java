package org.jeecg.modules.pay.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.jeecg.modules.pay.entity.SysVipPayments;
import org.jeecg.modules.pay.vo.SysPaymentsUserVo;

/**
 * In pagePaymentsList the end time is bound under the name "entTime", so any query using it must
 * use that name; renaming only the Java parameter changes nothing.
 */
public interface SysVipPaymentsMapper extends BaseMapper<SysVipPayments> {

    /**
     * 分页查询支付记录列表
     * @param page
     * @param payUserVo 过滤条件
     * @param startTime
     * @param endTime
     * @return IPage<SysPaymentsUserVo>
     */
    IPage<SysPaymentsUserVo> pagePaymentsList(@Param("page") Page<SysPaymentsUserVo> page, @Param("payUserVo") SysPaymentsUserVo payUserVo, @Param("startTime") String startTime, @Param("entTime") String endTime);

    /**
     * 是否是购买者
     * @param tenantId
     * @param userId
     * @return Long
     */
    Long izHaveBuyAuth(@Param("tenantId") Integer tenantId, @Param("userId") String userId);

    /**
     * 根据付款ID获取要开票的总价格
     * @param paymentIdList
     * @return
     */
    SysPaymentsUserVo getInvoicePrice(@Param("paymentIdList") List<String> paymentIdList);
}
