/*
 * Service contract for production schedule data that adds the mapper's paged and per-picture
 * queries to the generic IService operations.
 */
package org.jeecg.modules.productionScheduleReport.service;

import com.baomidou.dynamic.datasource.annotation.DS;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.service.IService;

import java.util.List;

import org.jeecg.modules.productionScheduleReport.entity.ProductionSchedule;

/**
 * @Description: 生产进度表
 */
public interface ProductionScheduleService extends IService<ProductionSchedule> {

    /**
     * Routes the call to the datasource registered as "multi-three"; the implementing class
     * repeats the same annotation on each method.
     */
    @DS("multi-three")
    public IPage<ProductionSchedule> selectByPage(IPage<ProductionSchedule> page, QueryWrapper<ProductionSchedule> queryWrapper);
    @DS("multi-three")
    public List<ProductionSchedule> selectPicture(String pictureId);
}
