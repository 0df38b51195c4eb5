/*
 * Service contract for supplier capacity records, layered on IService's generic CRUD. It pairs a
 * DTO-driven list query with a count over the same DTO. It also has three argument-free queries,
 * each returning its own view type, and a paged query whose wrapper is typed on the DTO.
 */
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

public interface ISupplierCapacityService extends IService<SupplierCapacity> {
    public List<SupplierCapacity> selectList(SupplierCapacityDto supplierCapacityDto);

    public int querySelectCount(SupplierCapacityDto supplierCapacityDto);
    public List<SupplierCapacityVo1> excel1();
    public List<SupplierCapacityVo2> excel2();
    public List<SupplierCapacityVo3> excel3();
    IPage<SupplierCapacity> selectPage(IPage<SupplierCapacity> page, QueryWrapper<SupplierCapacityDto> queryWrapper);
}
