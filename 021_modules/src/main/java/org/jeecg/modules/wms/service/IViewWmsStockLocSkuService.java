/*
 * Service contract for ViewWmsStockLocSku rows: the generic MyBatis-Plus CRUD methods, plus one
 * statistics query.
 */
package org.jeecg.modules.wms.service;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.extension.service.IService;

import java.util.List;

import org.jeecg.modules.wms.entity.ViewWmsStockLocSku;
import org.jeecg.modules.wms.vo.ViewStockStatisticsVo;

/**
 * <p>
 * 服务类
 * </p>
 */
public interface IViewWmsStockLocSkuService extends IService<ViewWmsStockLocSku> {

    /**
     * Takes QueryWrapper conditions built by the caller and returns ViewStockStatisticsVo rows
     * rather than entities.
     */
    List<ViewStockStatisticsVo> statistics(QueryWrapper<ViewWmsStockLocSku> queryWrapper);

}
