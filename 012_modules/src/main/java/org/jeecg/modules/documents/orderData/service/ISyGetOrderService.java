/*
 * Service contract over SyOrderDataVO, adding an unpaged list query that takes a filter entity.
 */
package org.jeecg.modules.documents.orderData.service;

import com.baomidou.mybatisplus.extension.service.IService;

import java.util.List;

import org.jeecg.modules.documents.orderData.entity.SyOrderDataVO;

public interface ISyGetOrderService extends IService<SyOrderDataVO> {

    List<SyOrderDataVO> queryList(SyOrderDataVO sy);
}
