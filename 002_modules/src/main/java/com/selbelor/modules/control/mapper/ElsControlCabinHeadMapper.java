package com.selbelor.modules.control.mapper;

import com.selbelor.common.system.base.mapper.ElsBaseMapper;
import com.selbelor.modules.control.entity.ElsControlCabinHead;

/** 驾驶舱 */
public interface ElsControlCabinHeadMapper extends ElsBaseMapper<ElsControlCabinHead> {
}
