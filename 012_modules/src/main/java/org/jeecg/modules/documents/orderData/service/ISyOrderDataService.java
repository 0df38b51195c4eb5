/*
 * Service contract for order headers. It offers a paged query over SyOrderData that takes a filter
 * entity, plus doQuerySyOrder, which takes no arguments and returns nothing.
 */
package org.jeecg.modules.documents.orderData.service;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.baomidou.mybatisplus.extension.service.IService;

import org.jeecg.modules.documents.orderData.entity.SyOrderData;

/**
 * @Description: 订单表头
 */
public interface ISyOrderDataService extends IService<SyOrderData> {

    void  doQuerySyOrder();

    IPage<SyOrderData> queryList(SyOrderData sy, Page<SyOrderData> page);
}
