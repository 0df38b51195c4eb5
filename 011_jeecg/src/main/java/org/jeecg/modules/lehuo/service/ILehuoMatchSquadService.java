/*
 * Service contract for LehuoMatchSquad records, extending MyBatis-Plus IService with a list by
 * match id and a mapping from an Integer seq to a color string.
 */
package org.jeecg.modules.lehuo.service;

import com.baomidou.mybatisplus.extension.service.IService;

import java.util.List;

import org.jeecg.modules.lehuo.entity.LehuoMatchSquad;

/**
 * @Description: 小分配置
 */
public interface ILehuoMatchSquadService extends IService<LehuoMatchSquad> {
    List<LehuoMatchSquad> listByMatchId(String matchId);
    String getColorBySeq(Integer seq);
}
