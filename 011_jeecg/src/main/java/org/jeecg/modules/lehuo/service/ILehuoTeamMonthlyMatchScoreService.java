/*
 * Service contract for LehuoTeamMonthlyMatchScore records handled as a list under a LehuoMatch:
 * saveMain and updateMain take the match with its score list, and selectByMainId lists scores for
 * one id. The del methods take one id or many.
 */
package org.jeecg.modules.lehuo.service;

import com.baomidou.mybatisplus.extension.service.IService;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.jeecg.modules.lehuo.entity.LehuoMatch;
import org.jeecg.modules.lehuo.entity.LehuoTeamMonthlyMatchScore;

/**
 * @Description: 球队月赛成绩
 */
public interface ILehuoTeamMonthlyMatchScoreService extends IService<LehuoTeamMonthlyMatchScore> {

	public List<LehuoTeamMonthlyMatchScore> selectByMainId(String mainId);
	public void saveMain(LehuoMatch match, List<LehuoTeamMonthlyMatchScore> lehuoTeamMonthlyMatchScoreList);
	public void updateMain(LehuoMatch match, List<LehuoTeamMonthlyMatchScore> lehuoTeamMonthlyMatchScoreList);
	public void delMain (String id);
	public void delBatchMain (Collection<? extends Serializable> idList);
    LehuoMatch getMatchWithScore(String matchId);

    /**
     * The raw Map return leaves keys and value types unchecked by the compiler; year and month are
     * boxed Integer, so null is allowed at the type level.
     */
    Map analysisByTeamAndYear(String teamId, Integer year, Integer month);

    void generateMatchScore(LehuoMatch match);
}
