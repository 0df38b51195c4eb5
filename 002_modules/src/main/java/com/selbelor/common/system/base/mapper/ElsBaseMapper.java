package com.selbelor.common.system.base.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

/** The mapper base of this module's entities. */
public interface ElsBaseMapper<T> extends BaseMapper<T> {
}
