package org.jeecg.modules.lehuo.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import org.jeecg.modules.lehuo.entity.LehuoCourse;

/**
 * @Description: 球场
 */
public interface LehuoCourseMapper extends BaseMapper<LehuoCourse> {

}
