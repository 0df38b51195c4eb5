package org.jeecg.modules.lehuo.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import org.jeecg.modules.lehuo.entity.LehuoHobbys;

/**
 * @Description: 爱好特长
 */
public interface LehuoHobbysMapper extends BaseMapper<LehuoHobbys> {

}
