package org.jeecg.modules.demo.erp.service;

import com.baomidou.mybatisplus.extension.service.IService;

import org.jeecg.modules.demo.erp.entity.Goods;

/**
 * @Description: 商品管理
 */
public interface IGoodsService extends IService<Goods> {

}
