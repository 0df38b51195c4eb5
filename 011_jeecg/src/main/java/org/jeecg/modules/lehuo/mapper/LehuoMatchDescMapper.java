package org.jeecg.modules.lehuo.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import org.jeecg.modules.lehuo.entity.LehuoMatchDesc;

/**
 * @Description: 赛事要求
 */
public interface LehuoMatchDescMapper extends BaseMapper<LehuoMatchDesc> {

}
