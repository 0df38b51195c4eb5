package org.jeecg.modules.scas.service;

import com.baomidou.dynamic.datasource.annotation.DS;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.service.IService;

import java.util.List;

import org.jeecg.modules.scas.dto.DyeLossDto;
import org.jeecg.modules.scas.entity.DyeLoss;

/**
 * @Description: 损耗率导入
 */
public interface IDyeLossService extends IService<DyeLoss> {
    /**
    * 分页查询损耗率
    *
    * @param page
    * @param dyeLossDtoQueryWrapper
    * @return IPage<DyeLoss>
    */
    @DS("multi-three")
    IPage<DyeLoss> selectPage(IPage<DyeLoss> page, QueryWrapper<DyeLossDto> dyeLossDtoQueryWrapper);

    /**
    * 点击供应商检查单号
    *
    * @param cVenCode
    * @return List<DyeLoss>
    */
    @DS("multi-three")
    List<DyeLoss> selectVendor(String cVenCode);

    /**
    * 模糊查询存货名称
    *
    * @return List<DyeLoss>
    */
    @DS("multi-three")
    List<DyeLoss> selectCInvName();

    /**
    * 表格导出
    *
    * @return List<DyeLoss>
    */
    @DS("multi-three")
    List<DyeLoss> excel();
}
