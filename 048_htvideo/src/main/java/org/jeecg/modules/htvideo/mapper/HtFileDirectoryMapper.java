package org.jeecg.modules.htvideo.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import org.jeecg.modules.htvideo.entity.HtFileDirectory;

/**
 * @Description: 网编
 */
public interface HtFileDirectoryMapper extends BaseMapper<HtFileDirectory> {

}
