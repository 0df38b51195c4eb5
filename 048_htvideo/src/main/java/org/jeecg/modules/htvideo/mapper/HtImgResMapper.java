package org.jeecg.modules.htvideo.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import org.jeecg.modules.htvideo.entity.HtImgRes;

/**
 * @Description: 网编
 */
public interface HtImgResMapper extends BaseMapper<HtImgRes> {

}
