package org.jeecg.modules.demo.erp.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import org.jeecg.modules.demo.erp.entity.GoodsCategory;
import org.jeecg.modules.demo.erp.mapper.GoodsCategoryMapper;
import org.jeecg.modules.demo.erp.service.IGoodsCategoryService;
import org.springframework.stereotype.Service;

/**
 * @Description: 商品分类
 */
@Service
public class GoodsCategoryServiceImpl extends ServiceImpl<GoodsCategoryMapper, GoodsCategory> implements IGoodsCategoryService {

}
