package org.jeecg.modules.jmreport.visual.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import org.jeecg.modules.jmreport.visual.entity.BigScreenCategory;

/**
 * @Description: 大屏分类(BigScreenCategory)表数据库访问层
 */
public interface BigScreenCategoryMapper extends BaseMapper<BigScreenCategory> {


}
