package org.jeecg.modules.lehuo.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import org.jeecg.modules.lehuo.entity.LehuoCourseFairway;

/**
 * @Description: 练习路线
 */
public interface LehuoCourseFairwayMapper extends BaseMapper<LehuoCourseFairway> {

}
