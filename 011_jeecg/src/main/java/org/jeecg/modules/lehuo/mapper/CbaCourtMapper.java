package org.jeecg.modules.lehuo.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import org.jeecg.modules.lehuo.entity.CbaCourt;

/**
 * @Description: 仲裁庭
 */
public interface CbaCourtMapper extends BaseMapper<CbaCourt> {

}
