/*
 * Order-item service: the inherited CRUD operations plus one paged item query.
 */
package org.jeecg.modules.documents.orderData.service;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.baomidou.mybatisplus.extension.service.IService;

import org.jeecg.modules.documents.orderData.entity.SyOrderDataItem;

/**
 * <p>
 * 订单详情 服务类
 * </p>
 */
public interface ISyOrderDataItemService extends IService<SyOrderDataItem> {

    /**
     * Takes an order header id together with the page to fill.
     */
    IPage<SyOrderDataItem> queryList(String syOrderDataId, Page<SyOrderDataItem> page);

}
