/*
 * MyBatis-Plus mapper for ProductionSchedule rows that adds a paged query and a lookup by picture
 * id to the CRUD methods inherited from BaseMapper.
 */
package org.jeecg.modules.productionScheduleReport.mapper;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.baomidou.mybatisplus.core.metadata.IPage;

import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.jeecg.modules.productionScheduleReport.entity.ProductionSchedule;

/**
 * @Description: 生产进度表
 */
public interface ProductionScheduleMapper extends BaseMapper<ProductionSchedule> {

    /**
     * The wrapper is bound under the name "ew", the name MyBatis-Plus uses for wrappers, so the
     * mapped SQL can apply its conditions, and the leading IPage lets MyBatis-Plus pagination fill
     * in the page.
     */
    public IPage<ProductionSchedule> selectByPage(IPage<ProductionSchedule> page, @Param(value = "ew") QueryWrapper<ProductionSchedule> queryWrapper);

    public List<ProductionSchedule> selectPicture(String pictureId);

}
