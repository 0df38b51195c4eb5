package org.jeecg.modules.lehuo.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import org.jeecg.modules.lehuo.entity.LehuoFileCategory;

/**
 * @Description: 文件分类
 */
public interface LehuoFileCategoryMapper extends BaseMapper<LehuoFileCategory> {

}
