package org.jeecg.modules.demo.erp.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import org.jeecg.modules.demo.erp.entity.GoodsCategory;

/**
 * @Description: 商品分类
 */
public interface GoodsCategoryMapper extends BaseMapper<GoodsCategory> {

}
