/*
 * Service for LehuoMatchPrice rows, the single fee items of a match, on MyBatis-Plus IService,
 * listed by their fee type id.
 */
package org.jeecg.modules.lehuo.service;

import com.baomidou.mybatisplus.extension.service.IService;

import java.util.List;

import org.jeecg.modules.lehuo.entity.LehuoMatchPrice;

/**
 * @Description: 赛事费用单项表
 *
 */
public interface ILehuoMatchPriceService extends IService<LehuoMatchPrice> {

    List<LehuoMatchPrice> listByTypeId(String typeId);
}
