package org.jeecg.modules.demo.erp.service;

import com.baomidou.mybatisplus.extension.service.IService;

import org.jeecg.modules.demo.erp.entity.GoodsCategory;

/**
 * @Description: 商品分类
 */
public interface IGoodsCategoryService extends IService<GoodsCategory> {

}
