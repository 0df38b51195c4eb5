package org.jeecg.modules.lehuo.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import org.jeecg.modules.lehuo.entity.CbaFileAuthor;

/**
 * @Description: 作者
 */
public interface CbaFileAuthorMapper extends BaseMapper<CbaFileAuthor> {

}
