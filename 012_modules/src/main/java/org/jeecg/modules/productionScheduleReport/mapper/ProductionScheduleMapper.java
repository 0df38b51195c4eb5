/*
 * MyBatis-Plus mapper for ProductionSchedule rows. It adds custom queries whose SQL is not
 * declared in this interface, and the service implementation in this module calls each of them.
 */
package org.jeecg.modules.productionScheduleReport.mapper;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.core.toolkit.Constants;

import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.jeecg.modules.productionScheduleReport.entity.ProductionSchedule;
import org.jeecg.modules.productionScheduleReport.entity.ProductionScheduleCaiGou;
import org.jeecg.modules.productionScheduleReport.entity.ProductionScheduleWeiWai;

public interface ProductionScheduleMapper extends BaseMapper<ProductionSchedule> {
    IPage<ProductionSchedule> selectByPage(IPage<ProductionSchedule> page,@Param(Constants.WRAPPER) QueryWrapper<ProductionSchedule> queryWrapper);

    /**
     * This overload has no IPage, so it returns every row matching the wrapper rather than one
     * page. The wrapper is bound as Constants.WRAPPER so the statement can refer to its
     * conditions.
     */
    List<ProductionSchedule> selectByPage(@Param( Constants.WRAPPER ) QueryWrapper<ProductionSchedule> queryWrapper);

    List<ProductionSchedule> selectPicture(String pictureId);

    List<ProductionScheduleCaiGou> selectCaiGou(String planNumber);

    List<ProductionScheduleWeiWai> selectWeiWai(String planNumber);
}
