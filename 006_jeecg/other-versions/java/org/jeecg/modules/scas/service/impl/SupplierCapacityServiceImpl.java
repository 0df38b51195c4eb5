/*
 * Reads supplier capacity data from the "multi-one" data source for a filtered list, a count, a
 * paged query and three spreadsheet exports. Each method only delegates to the matching mapper
 * query. The DS annotation on each method picks the data source for that call, and the mapper
 * holds the SQL and filtering.
 */
package org.jeecg.modules.scas.service.impl;

import com.baomidou.dynamic.datasource.annotation.DS;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import java.util.List;

import org.jeecg.modules.scas.dto.SupplierCapacityDto;
import org.jeecg.modules.scas.entity.SupplierCapacity;
import org.jeecg.modules.scas.entity.vo.SupplierCapacityVo1;
import org.jeecg.modules.scas.entity.vo.SupplierCapacityVo2;
import org.jeecg.modules.scas.entity.vo.SupplierCapacityVo3;
import org.jeecg.modules.scas.mapper.SupplierCapacityMapper;
import org.jeecg.modules.scas.service.ISupplierCapacityService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Registered as a Spring bean, so callers reach these methods through the proxy that applies the
 * data source switch.
 */
@Service
public class SupplierCapacityServiceImpl extends ServiceImpl<SupplierCapacityMapper, SupplierCapacity> implements ISupplierCapacityService {
    @Autowired
    SupplierCapacityMapper supplierCapacityMapper;

    /**
     * The switch applies only to calls made through the Spring proxy. A call from another method
     * of this class keeps the caller's data source.
     */
    @DS("multi-one")
    @Override
    public List<SupplierCapacity> selectList(SupplierCapacityDto supplierCapacityDto) {
        return supplierCapacityMapper.querySelect(supplierCapacityDto);
    }

    /**
     * The count comes from a separate mapper query, so it reflects whatever filter that query
     * applies to the DTO.
     */
    @DS("multi-one")
    @Override
    public int querySelectCount(SupplierCapacityDto supplierCapacityDto) {
        return supplierCapacityMapper.querySelectCount(supplierCapacityDto);
    }

    /**
     * Each export query reads from "multi-one" and returns its own row type.
     */
    @DS("multi-one")
    @Override
    public List<SupplierCapacityVo1> excel1() {
        return supplierCapacityMapper.excel001();
    }
    @DS("multi-one")
    @Override
    public List<SupplierCapacityVo2> excel2() {
        return supplierCapacityMapper.excel002();
    }
    @DS("multi-one")
    @Override
    public List<SupplierCapacityVo3> excel3() {
        return supplierCapacityMapper.excel003();
    }
    /**
     * The page object carries the page number and size; it goes to the mapper's selectPage
     * together with the wrapper's conditions.
     */
    @DS("multi-one")
    @Override
    public IPage<SupplierCapacity> selectPage(IPage<SupplierCapacity> page, QueryWrapper<SupplierCapacityDto> queryWrapper) {
        return supplierCapacityMapper.selectPage(page,queryWrapper);
    }

}
