/*
 * Serves loss-rate records by handing each call straight to DyeLossMapper and returning its result
 * unchanged. Each of the four declared methods carries @DS("multi-three"), so it runs against that
 * named data source of the dynamic-datasource library. Methods inherited from ServiceImpl carry no
 * such annotation here.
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

/**
 * @Description: 损耗率导入
 */
@Service
public class DyeLossServiceImpl extends ServiceImpl<DyeLossMapper, DyeLoss> implements IDyeLossService {

    /**
     * Injected separately from the baseMapper that ServiceImpl already holds; every declared
     * method here goes through this field rather than baseMapper.
     */
    @Autowired
    DyeLossMapper dyeLossMapper;

    @Override
    @DS("multi-three")
    public IPage<DyeLoss> selectPage(IPage<DyeLoss> page, QueryWrapper<DyeLossDto> dyeLossDtoQueryWrapper) {
        // The wrapper is typed on DyeLossDto while the page is typed on DyeLoss; both are passed
        // to the mapper untouched.
        return dyeLossMapper.selectPage(page, dyeLossDtoQueryWrapper);
    }

    /**
    * 描述: 点击供应商检查单号
    * @return List<DyeLoss>
    * @param cVenCode
    **/
    @Override
    @DS("multi-three")
    public List<DyeLoss> selectVendor(String cVenCode) {
        return dyeLossMapper.selectVendor(cVenCode);
    }

    /**
    * 描述: 模糊查询存货名称
    * @return List<DyeLoss>
    **/
    @Override
    @DS("multi-three")
    public List<DyeLoss> selectCInvName() {

        return dyeLossMapper.selectCInvName();
    }

    /**
    * 描述: 表格导出
    * @return List<DyeLoss>
    **/
    @Override
    @DS("multi-three")
    public List<DyeLoss> excel() {
        return dyeLossMapper.excel();
    }


}
