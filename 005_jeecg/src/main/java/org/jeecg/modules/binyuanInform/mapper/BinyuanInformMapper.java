package org.jeecg.modules.binyuanInform.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import org.jeecg.modules.binyuanInform.entity.BinyuanInform;

/**
 * @Description: 通知公告与政策法规
 */
public interface BinyuanInformMapper extends BaseMapper<BinyuanInform> {

}
