/*
 * Spring service that passes both custom production schedule queries unchanged to the injected
 * mapper and switches to the "multi-three" datasource for each of them. Inherited ServiceImpl
 * methods carry no @DS here, so they run on the default datasource.
 */
package org.jeecg.modules.productionScheduleReport.service.impl;

import com.baomidou.dynamic.datasource.annotation.DS;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import java.util.List;

import javax.annotation.Resource;

import org.jeecg.modules.productionScheduleReport.entity.ProductionSchedule;
import org.jeecg.modules.productionScheduleReport.mapper.ProductionScheduleMapper;
import org.jeecg.modules.productionScheduleReport.service.ProductionScheduleService;
import org.springframework.stereotype.Service;

/**
 * @Description: 生产进度表
 */
@Service
public class ProductionScheduleImpl extends ServiceImpl<ProductionScheduleMapper, ProductionSchedule> implements ProductionScheduleService {

    @Resource
    private ProductionScheduleMapper productionScheduleMapper;

    @Override
    @DS("multi-three")
    public IPage<ProductionSchedule> selectByPage(IPage<ProductionSchedule> page, QueryWrapper<ProductionSchedule> queryWrapper) {
        // The page object comes back with its records and paging values set by the mapper query,
        // not by this method.
        return productionScheduleMapper.selectByPage(page,queryWrapper);
    }

    @Override
    @DS("multi-three")
    public List<ProductionSchedule> selectPicture(String pictureId) {
        return productionScheduleMapper.selectPicture(pictureId);
    }
}
