/*
 * Serves supplier capacity rows and three report lists by delegating each call to
 * SupplierCapacityMapper with no added logic. Service names map onto differently named mapper
 * statements: selectList goes to querySelect, and excel1, excel2 and excel3 go to excel001,
 * excel002 and excel003. Every method here carries @DS("multi-three"), so each query runs on that
 * named data source.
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
 * @Description: 供应商产能表
 */
@Service
public class SupplierCapacityServiceImpl extends ServiceImpl<SupplierCapacityMapper, SupplierCapacity> implements ISupplierCapacityService {

    @Autowired
    SupplierCapacityMapper supplierCapacityMapper;

    @Override
    @DS("multi-three")
    public List<SupplierCapacity> selectList(SupplierCapacityDto supplierCapacityDto) {

        // The DTO is passed whole as the single statement parameter, with no checks or defaults
        // applied first.
        return supplierCapacityMapper.querySelect(supplierCapacityDto);
    }

    @Override
    @DS("multi-three")
    public List<SupplierCapacityVo1> excel1() {

        return supplierCapacityMapper.excel001();
    }

    @Override
    @DS("multi-three")
    public List<SupplierCapacityVo2> excel2() {
        return supplierCapacityMapper.excel002();
    }

    @Override
    @DS("multi-three")
    public List<SupplierCapacityVo3> excel3() {
        return supplierCapacityMapper.excel003();
    }

    @Override
    @DS("multi-three")
    public IPage<SupplierCapacity> selectPage(IPage<SupplierCapacity> page, QueryWrapper<SupplierCapacityDto> supplierCapacityDtoQueryWrapper) {
        // The mapper binds this wrapper under the name ew, the name MyBatis-Plus uses for a query
        // wrapper in SQL, so conditions built by the caller reach the statement.
        return supplierCapacityMapper.selectPage(page, supplierCapacityDtoQueryWrapper);
    }
}
