/*
 * Implements ProductionScheduleService as thin pass-throughs to ProductionScheduleMapper. Each
 * method forwards its arguments unchanged and returns the mapper's result as is, with no
 * filtering, mapping or null handling of its own. The @DS("multi-three") annotation is repeated on
 * each implementing method, so the datasource switch does not depend on annotations inherited from
 * the interface.
 */
package org.jeecg.modules.productionScheduleReport.service.impl;

import com.baomidou.dynamic.datasource.annotation.DS;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import java.util.List;

import javax.annotation.Resource;

import org.jeecg.modules.productionScheduleReport.entity.ProductionSchedule;
import org.jeecg.modules.productionScheduleReport.entity.ProductionScheduleCaiGou;
import org.jeecg.modules.productionScheduleReport.entity.ProductionScheduleWeiWai;
import org.jeecg.modules.productionScheduleReport.mapper.ProductionScheduleMapper;
import org.jeecg.modules.productionScheduleReport.service.ProductionScheduleService;
import org.springframework.stereotype.Service;

@Service
public class ProductionScheduleImpl extends ServiceImpl<ProductionScheduleMapper, ProductionSchedule> implements ProductionScheduleService {

    @Resource
    private ProductionScheduleMapper productionScheduleMapper;

    @DS("multi-three")
    @Override
    public IPage<ProductionSchedule> selectByPage(IPage<ProductionSchedule> pageInfo, QueryWrapper<ProductionSchedule> productionScheduleQueryWrapper) {
        return productionScheduleMapper.selectByPage(pageInfo, productionScheduleQueryWrapper);
    }

    @DS("multi-three")
    @Override
    public List<ProductionSchedule> selectByView(QueryWrapper<ProductionSchedule> productionScheduleQueryWrapper) {
        // Calls the wrapper-only selectByPage overload, so no paging is applied and the whole
        // matching set is loaded into memory.
        return productionScheduleMapper.selectByPage(productionScheduleQueryWrapper);
    }

    @DS("multi-three")
    @Override
    public List<ProductionSchedule> selectPicture(String pictureId) {
        return productionScheduleMapper.selectPicture(pictureId);
    }

    @DS("multi-three")
    @Override
    public List<ProductionScheduleCaiGou> selectCaiGou(String planNumber) {
        return productionScheduleMapper.selectCaiGou(planNumber);
    }

    @DS("multi-three")
    @Override
    public List<ProductionScheduleWeiWai> selectWeiWai(String planNumber) {
        return productionScheduleMapper.selectWeiWai(planNumber);
    }
}
