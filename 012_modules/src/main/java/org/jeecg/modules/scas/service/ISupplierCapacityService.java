package org.jeecg.modules.scas.service;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.service.IService;

import java.util.List;

import org.jeecg.modules.scas.dto.SupplierCapacityDto;
import org.jeecg.modules.scas.entity.SupplierCapacity;
import org.jeecg.modules.scas.entity.vo.SupplierCapacityVo1;
import org.jeecg.modules.scas.entity.vo.SupplierCapacityVo2;
import org.jeecg.modules.scas.entity.vo.SupplierCapacityVo3;

/**
 * @Description: 供应商产能表
 */
public interface ISupplierCapacityService extends IService<SupplierCapacity> {
    /**
    * 查询供应商产能表
    *
    * @param supplierCapacityDto
    * @return java.util.List<SupplierCapacity>
    */
    List<SupplierCapacity> selectList(SupplierCapacityDto supplierCapacityDto);

    /**
    * 供应商统计
    *
    * @return java.util.List<SupplierCapacityVo1>
    */
    List<SupplierCapacityVo1> excel1();

    /**
    * 供应商类别的产能供需分析
    *
    * @return java.util.List<SupplierCapacityVo2>
    */
    List<SupplierCapacityVo2> excel2();

    /**
    * 供应商完成对比
    *
    * @return java.util.List<SupplierCapacityVo3>
    */
    List<SupplierCapacityVo3> excel3();


    /**
    * 动态查询供应商产能表
    *
    * @param page
    * @param supplierCapacityDtoQueryWrapper
    * @return IPage<SupplierCapacity>
    */
    IPage<SupplierCapacity> selectPage(IPage<SupplierCapacity> page, QueryWrapper<SupplierCapacityDto> supplierCapacityDtoQueryWrapper);
}
