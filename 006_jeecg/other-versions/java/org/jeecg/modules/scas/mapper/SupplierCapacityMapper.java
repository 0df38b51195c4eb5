/*
 * Declares MyBatis queries over supplier capacity records on top of the CRUD inherited from
 * BaseMapper. Each added method needs a mapped statement of the same name. The @Mapper annotation
 * lets MyBatis build the implementation when the application starts.
 */
package org.jeecg.modules.scas.mapper;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.core.toolkit.Constants;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.jeecg.modules.scas.dto.SupplierCapacityDto;
import org.jeecg.modules.scas.entity.SupplierCapacity;
import org.jeecg.modules.scas.entity.vo.SupplierCapacityVo1;
import org.jeecg.modules.scas.entity.vo.SupplierCapacityVo2;
import org.jeecg.modules.scas.entity.vo.SupplierCapacityVo3;

@Mapper
public interface SupplierCapacityMapper extends BaseMapper<SupplierCapacity> {
    public List<SupplierCapacity> querySelect(SupplierCapacityDto supplierCapacityDto);

    public int querySelectCount(SupplierCapacityDto supplierCapacityDto);
    public List<SupplierCapacityVo1> excel001();
    public List<SupplierCapacityVo2> excel002();
    public List<SupplierCapacityVo3> excel003();

    /**
     * Binding the wrapper under Constants.WRAPPER exposes it to the SQL as ew, so the statement
     * can splice in its conditions. The wrapper is typed on the DTO rather than the entity.
     */
    IPage<SupplierCapacity> selectPage(IPage<SupplierCapacity> page, @Param(Constants.WRAPPER) QueryWrapper<SupplierCapacityDto> queryWrapper);
}
