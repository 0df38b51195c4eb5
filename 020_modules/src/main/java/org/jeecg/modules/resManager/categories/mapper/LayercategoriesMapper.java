/*
 * MyBatis-Plus mapper for Layercategories rows, with every CRUD statement supplied by BaseMapper.
 */
package org.jeecg.modules.resManager.categories.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import org.jeecg.modules.resManager.categories.entity.Layercategories;

public interface LayercategoriesMapper extends BaseMapper<Layercategories> {

}
