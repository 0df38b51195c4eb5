/*
 * Service contract for dye loss records. It adds a paged query, a query taking a name and two
 * argument-free list queries to the generic CRUD that IService provides.
 */
package org.jeecg.modules.scas.service;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.service.IService;

import java.util.List;

import org.jeecg.modules.scas.dto.DyeLossDto;
import org.jeecg.modules.scas.entity.DyeLoss;

public interface IDyeLossService extends IService<DyeLoss> {

    IPage<DyeLoss> selectPage(IPage<DyeLoss> page, QueryWrapper<DyeLossDto> queryWrapper);
    List<DyeLoss> selectVendor(String name);

    List<DyeLoss> selectCInvName();

    List<DyeLoss> excel();
}
