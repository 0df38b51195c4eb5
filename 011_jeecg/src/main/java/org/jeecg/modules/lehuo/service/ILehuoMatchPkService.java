package org.jeecg.modules.lehuo.service;

import com.baomidou.mybatisplus.extension.service.IService;

import java.util.List;

import org.jeecg.modules.lehuo.entity.LehuoMatchPk;

/**
 * @Description: lehuo_match_pk
 *
 */
public interface ILehuoMatchPkService extends IService<LehuoMatchPk> {

    /**
     * 获取赛事下的所有对战组合
     *
     * @param matchId 赛事主键ID
     * @return 分组集合
     */
    List<LehuoMatchPk> listByMatchId(String matchId);
}
