/*
 * Implements the dye loss service by passing each call straight to DyeLossMapper, with no logic of
 * its own. Every overridden method runs against the data source named multi-one. The CRUD
 * inherited from ServiceImpl carries no such annotation here.
 */
package org.jeecg.modules.scas.service.impl;

import com.baomidou.dynamic.datasource.annotation.DS;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import java.util.List;

import org.jeecg.modules.scas.dto.DyeLossDto;
import org.jeecg.modules.scas.entity.DyeLoss;
import org.jeecg.modules.scas.mapper.DyeLossMapper;
import org.jeecg.modules.scas.service.IDyeLossService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DyeLossServiceImpl extends ServiceImpl<DyeLossMapper, DyeLoss> implements IDyeLossService {
    @Autowired
    DyeLossMapper dyeLossMapper;

    @Override
    @DS("multi-one")
    public IPage<DyeLoss> selectPage(IPage<DyeLoss> page, QueryWrapper<DyeLossDto> queryWrapper) {
        return dyeLossMapper.selectPage(page, queryWrapper);
    }

    @Override
    @DS("multi-one")
    public List<DyeLoss> selectVendor(String name) {
        return dyeLossMapper.selectVendor(name);
    }

    @Override
    @DS("multi-one")
    public List<DyeLoss> selectCInvName() {
        return dyeLossMapper.selectCInvName();
    }

    @Override
    @DS("multi-one")
    public List<DyeLoss> excel() {
        return dyeLossMapper.excel();
    }
}
