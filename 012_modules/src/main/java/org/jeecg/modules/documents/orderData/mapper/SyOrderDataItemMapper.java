/*
 * MyBatis-Plus mapper for order body rows (SyOrderDataItem). It adds one paged list query that
 * takes a header id, bound as syOrderDataId, together with a Page.
 */
package org.jeecg.modules.documents.orderData.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import org.apache.ibatis.annotations.Param;
import org.jeecg.modules.documents.orderData.entity.SyOrderDataItem;

/**
 * @Description: 订单表体
 */
public interface SyOrderDataItemMapper extends BaseMapper<SyOrderDataItem> {

    IPage<SyOrderDataItem> queryList(@Param("syOrderDataId") String syOrderDataId, Page<SyOrderDataItem> page);
}
