package org.jeecg.modules.scas.mapper;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.baomidou.mybatisplus.core.metadata.IPage;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.jeecg.modules.scas.dto.SupplierCapacityDto;
import org.jeecg.modules.scas.entity.SupplierCapacity;
import org.jeecg.modules.scas.entity.vo.SupplierCapacityVo1;
import org.jeecg.modules.scas.entity.vo.SupplierCapacityVo2;
import org.jeecg.modules.scas.entity.vo.SupplierCapacityVo3;

/**
 * @Description: 供应商产能表
 */
@Mapper
public interface SupplierCapacityMapper extends BaseMapper<SupplierCapacity> {


    /**
    * 查询供应商产能表
    *
    * @param supplierCapacityDto
    * @return java.util.List<SupplierCapacity>
    */
    List<SupplierCapacity> querySelect(SupplierCapacityDto supplierCapacityDto);

    /**
    * 供应商统计
    *
    * @return java.util.List<SupplierCapacityVo1>
    */
    List<SupplierCapacityVo1> excel001();

    /**
    * 供应商类别的产能供需分析
    *
    * @return java.util.List<SupplierCapacityVo2>
    */
    List<SupplierCapacityVo2> excel002();

    /**
    * 供应商完成对比
    *
    * @return java.util.List<SupplierCapacityVo3>
    */
    List<SupplierCapacityVo3> excel003();

    /**
    * 动态查询供应商产能表
    *
    * @param page
    * @param supplierCapacityDtoQueryWrapper
    * @return IPage<SupplierCapacity>
    */
    IPage<SupplierCapacity> selectPage(IPage<SupplierCapacity> page,
                                       @Param("ew") QueryWrapper<SupplierCapacityDto> supplierCapacityDtoQueryWrapper);
}
