/*
 * MyBatis-Plus mapper for DyeLoss rows, adding a paged query and three list queries to
 * BaseMapper's CRUD. Each added method must have a mapped statement of the same name.
 */
package org.jeecg.modules.scas.mapper;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.core.toolkit.Constants;

import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.jeecg.modules.scas.dto.DyeLossDto;
import org.jeecg.modules.scas.entity.DyeLoss;

public interface DyeLossMapper extends BaseMapper<DyeLoss> {

    /**
     * The wrapper is bound as ew so the statement can read its conditions.
     */
    IPage<DyeLoss> selectPage(IPage<DyeLoss> page, @Param(Constants.WRAPPER) QueryWrapper<DyeLossDto> queryWrapper);

    List<DyeLoss> selectVendor(String name);
    List<DyeLoss> selectCInvName();
    List<DyeLoss> excel();


}
