/*
 * Service for LehuoMatchPriceType rows on MyBatis-Plus IService, listed per match; the items under
 * each type come from listByTypeId in the price service.
 */
package org.jeecg.modules.lehuo.service;

import com.baomidou.mybatisplus.extension.service.IService;

import java.util.List;

import org.jeecg.modules.lehuo.entity.LehuoMatchPriceType;

/**
 * @Description: 赛事费用类型表
 *
 */
public interface ILehuoMatchPriceTypeService extends IService<LehuoMatchPriceType> {
    List<LehuoMatchPriceType> listByMatchId(String matchId);
}
