package org.jeecg.modules.htvideo.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import org.jeecg.modules.htvideo.entity.HtJsfileInfo;

/**
 * @Description: 网编
 */
public interface HtJsfileInfoMapper extends BaseMapper<HtJsfileInfo> {

}
