package org.jeecg.modules.lehuo.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import org.jeecg.modules.lehuo.entity.LehuoScenicContent;

public interface LehuoScenicContentMapper extends BaseMapper<LehuoScenicContent> {

}
