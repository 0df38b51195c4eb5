/*
 * Declares the production-schedule queries the module calls. Each one is marked @DS("multi-three")
 * to request the dynamic datasource registered under that key instead of the default one.
 */
package org.jeecg.modules.productionScheduleReport.service;

import com.baomidou.dynamic.datasource.annotation.DS;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.service.IService;

import java.util.List;

import org.jeecg.modules.productionScheduleReport.entity.ProductionSchedule;
import org.jeecg.modules.productionScheduleReport.entity.ProductionScheduleCaiGou;
import org.jeecg.modules.productionScheduleReport.entity.ProductionScheduleWeiWai;

public interface ProductionScheduleService extends IService<ProductionSchedule> {

    @DS("multi-three")
    IPage<ProductionSchedule> selectByPage(IPage<ProductionSchedule> pageInfo, QueryWrapper<ProductionSchedule> productionScheduleQueryWrapper);

    /**
     * Unpaged counterpart of selectByPage: it takes the same wrapper but returns the full matching
     * list rather than one page.
     */
    @DS("multi-three")
    List<ProductionSchedule> selectByView(QueryWrapper<ProductionSchedule> productionScheduleQueryWrapper);

    /**
     * The three single-string lookups hand their argument to the mapper unchanged.
     */
    @DS("multi-three")
    List<ProductionSchedule> selectPicture(String pictureId);

    @DS("multi-three")
    List<ProductionScheduleCaiGou> selectCaiGou(String planNumber);

    @DS("multi-three")
    List<ProductionScheduleWeiWai> selectWeiWai(String planNumber);
}
