/*
 * Stores and reads each team member's score rows for a match, kept as child rows of a match
 * record, and builds a yearly per-member summary from them. saveMain, updateMain, delMain and
 * delBatchMain write the match and its child rows together in one transaction, with the match
 * always inserted before the children that point to it and deleted after them. getMatchWithScore
 * loads one match and fills in a row for every current team member. analysisByTeamAndYear totals
 * the scores over a year's scored matches and sorts members by a numeric sort code.
 * generateMatchScore rebuilds a match's rows from rank data and saves them through updateMain.
 */
package org.jeecg.modules.lehuo.service.impl;

import cn.hutool.core.date.DateUtil;
import cn.hutool.core.util.ObjectUtil;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import me.zhyd.oauth.utils.StringUtils;

import org.apache.shiro.SecurityUtils;
import org.jeecg.common.system.api.ISysBaseAPI;
import org.jeecg.common.system.vo.LoginUser;
import org.jeecg.modules.lehuo.constant.LehuoConstant;
import org.jeecg.modules.lehuo.entity.LehuoCourse;
import org.jeecg.modules.lehuo.entity.LehuoMatch;
import org.jeecg.modules.lehuo.entity.LehuoMatchType;
import org.jeecg.modules.lehuo.entity.LehuoTeamMonthlyMatchScore;
import org.jeecg.modules.lehuo.entity.LehuoTeamUser;
import org.jeecg.modules.lehuo.mapper.LehuoMatchMapper;
import org.jeecg.modules.lehuo.mapper.LehuoTeamMonthlyMatchScoreMapper;
import org.jeecg.modules.lehuo.service.ILehuoCourseService;
import org.jeecg.modules.lehuo.service.ILehuoGameScoreService;
import org.jeecg.modules.lehuo.service.ILehuoMatchAnalysisService;
import org.jeecg.modules.lehuo.service.ILehuoMatchTypeService;
import org.jeecg.modules.lehuo.service.ILehuoTeamMonthlyMatchScoreService;
import org.jeecg.modules.lehuo.service.ILehuoTeamUserService;
import org.jeecg.modules.lehuo.vo.LehuoMatchUserRankVo;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class LehuoTeamMonthlyMatchScoreServiceImpl extends ServiceImpl<LehuoTeamMonthlyMatchScoreMapper, LehuoTeamMonthlyMatchScore> implements ILehuoTeamMonthlyMatchScoreService {

    /**
     * Mapper for the parent match records; the service's own mapper, below, holds the per-member
     * score rows that reference a match by its id.
     */
    @Autowired
    private LehuoMatchMapper lehuoMatchMapper;
    @Autowired
    private LehuoTeamMonthlyMatchScoreMapper lehuoTeamMonthlyMatchScoreMapper;
    @Autowired
    private ILehuoTeamUserService lehuoTeamUserService;
    @Autowired
    private ILehuoCourseService lehuoCourseService;
    @Autowired
    private ILehuoMatchTypeService lehuoMatchTypeService;
    @Autowired
    private ILehuoGameScoreService lehuoGameScoreService;
    @Autowired
    private ILehuoMatchAnalysisService lehuoMatchAnalysisService;
    /**
     * Used both to look up a user by id and to translate the live-type dictionary code into a
     * display name.
     */
    @Autowired
    private ISysBaseAPI sysBaseAPI;

    /**
     * Returns the score rows whose match id equals mainId; getMatchWithScore starts from this
     * list.
     */
    @Override
    public List<LehuoTeamMonthlyMatchScore> selectByMainId(String mainId) {
        return lehuoTeamMonthlyMatchScoreMapper.selectByMainId(mainId);
    }

    @Override
    @Transactional
    public void saveMain(LehuoMatch match, List<LehuoTeamMonthlyMatchScore> lehuoTeamMonthlyMatchScoreList) {
        // The current user comes from the Shiro subject, so this must run inside an authenticated
        // request, and that user is recorded as the match owner.
        LoginUser loginUser =  (LoginUser)SecurityUtils.getSubject().getPrincipal();
        Integer year = DateUtil.year(match.getBeginTime());
        // Hutool's DateUtil.month is zero-based, so one is added: a begin time in March yields 2,
        // stored as 3.
        Integer month = DateUtil.month(match.getBeginTime())+1;
        match.setYear(year);
        match.setMonth(month);
        match.setUserId(loginUser.getId());
        // A status given by the caller is kept. When it is empty, a null status with at least one
        // score in match.getScores() becomes scored, and any other empty status becomes plan.
        if(ObjectUtil.isEmpty(match.getStatus())){
            if(match.getStatus()==null && match.getScores().size()>0){
                match.setStatus(LehuoConstant.MATCH_STATUS_SCORED);
            }else {
                match.setStatus(LehuoConstant.MATCH_STATUS_PLAN);
            }
        }
        // The match is inserted before its children because every child row copies match.getId()
        // as its foreign key.
        lehuoMatchMapper.insert(match);
        if (lehuoTeamMonthlyMatchScoreList != null && lehuoTeamMonthlyMatchScoreList.size() > 0) {
            for (LehuoTeamMonthlyMatchScore entity : lehuoTeamMonthlyMatchScoreList) {
                //外键设置
                entity.setId(null);
                entity.setMatchId(match.getId());
                // Team, year, month, date and course are copied from the match onto each row, so
                // later queries can filter score rows without joining the match.
                entity.setTeamId(match.getTeamId());
                entity.setYear(match.getYear());
                entity.setMonth(match.getMonth());
                entity.setGameDate(match.getBeginTime());
                entity.setCourseId(match.getCourseId());
                lehuoTeamMonthlyMatchScoreMapper.insert(entity);
            }
        }
    }

    @Override
    @Transactional
    public void updateMain(LehuoMatch match, List<LehuoTeamMonthlyMatchScore> lehuoTeamMonthlyMatchScoreList) {

        // Year and month are derived from the begin time again, so moving a match to another month
        // also moves the copies written onto its child rows below.
        Integer year = DateUtil.year(match.getBeginTime());
        Integer month = DateUtil.month(match.getBeginTime())+1;
        match.setYear(year);
        match.setMonth(month);
        lehuoMatchMapper.updateById(match);

        //1.先删除子表数据
        lehuoTeamMonthlyMatchScoreMapper.deleteByMainId(match.getId());

        //2.子表数据重新插入
        if (lehuoTeamMonthlyMatchScoreList != null && lehuoTeamMonthlyMatchScoreList.size() > 0) {
            // The children are replaced rather than merged: every old row is deleted and the given
            // list is inserted. A null or empty list therefore leaves the match with no score
            // rows.
            for (LehuoTeamMonthlyMatchScore entity : lehuoTeamMonthlyMatchScoreList) {
                //外键设置
                entity.setMatchId(match.getId());
                entity.setTeamId(match.getTeamId());
                entity.setYear(match.getYear());
                entity.setMonth(match.getMonth());
                entity.setGameDate(match.getBeginTime());
                entity.setCourseId(match.getCourseId());

                lehuoTeamMonthlyMatchScoreMapper.insert(entity);
            }
        }
    }

    @Override
    @Transactional
    public void delMain(String id) {
        // Child rows are removed before the match so that no score row is left pointing at a
        // deleted match.
        lehuoTeamMonthlyMatchScoreMapper.deleteByMainId(id);
        lehuoMatchMapper.deleteById(id);
    }

    @Override
    @Transactional
    public void delBatchMain(Collection<? extends Serializable> idList) {
        // Each id is handled in the same child-then-parent order as delMain. The id's toString
        // form is used for the child delete because deleteByMainId takes a String.
        for (Serializable id : idList) {
            lehuoTeamMonthlyMatchScoreMapper.deleteByMainId(id.toString());
            lehuoMatchMapper.deleteById(id);
        }
    }

    @Override
    public LehuoMatch getMatchWithScore(String id) {
        // The course, match type and live-type name are attached only when their keys are set, so
        // the returned match may carry nulls for them.
        LehuoMatch match = lehuoMatchMapper.selectById(id);
        //添加球场
        if(StringUtils.isNotEmpty(match.getCourseId())){
            LehuoCourse course= lehuoCourseService.getById(match.getCourseId());
            match.setCourse(course);
        }
        if(match.getType()!=null){
            LehuoMatchType type = lehuoMatchTypeService.getByCode(match.getType());
            match.setMatchType(type);
        }
        if(match.getLiveType()!=null){
            String liveTypeName = sysBaseAPI.translateDict("lehuo_match_live_type",match.getLiveType()+"");
            match.setLiveTypeName(liveTypeName);
        }

        //获取当前俱乐部人员
        List<LehuoTeamUser> listTeamUser = lehuoTeamUserService.listTeamUserByTeamId(match.getTeamId());

        // Saved rows are enriched with user details one lookup at a time, before placeholders are
        // added, because placeholder rows take their user from the team-member record instead.
        List<LehuoTeamMonthlyMatchScore> list = this.selectByMainId(id);
        //空处理
        if(ObjectUtil.isEmpty(list)){
            list = new ArrayList<>();
        }
        //用户
        list.forEach(item->{
            LoginUser user = sysBaseAPI.getUserById(item.getUserId());
            item.setUser(user);
        });

        // Any current team member who has no saved row gets an empty placeholder row with no
        // stroke or score. This way every member appears in the returned list.
        for(LehuoTeamUser lehuoTeamUser:listTeamUser){
             Boolean exist = false;
            for (LehuoTeamMonthlyMatchScore matchScore : list){
                if(lehuoTeamUser.getUserId().equals(matchScore.getUserId())){
                    exist = true;
                    break;
                }
            }
            if(!exist){
                LehuoTeamMonthlyMatchScore userScore = new LehuoTeamMonthlyMatchScore();
                userScore.setUserId(lehuoTeamUser.getUserId());
                userScore.setUser(lehuoTeamUser.getUser());
                userScore.setTeamId(lehuoTeamUser.getTeamId());
                userScore.setMatchId(match.getId());
                list.add(userScore);
            }
        }

        if(ObjectUtil.isNotEmpty(list)){
            //有杆数的排在前面，按杆数升序
            Collections.sort(list, (a, b) -> {

                // Rows with a real stroke count (non-null and non-zero) come first. By the third
                // test both rows have a real stroke, so subtracting them orders them in ascending
                // order. Example: strokes 85, null, 78, 0 become 78, 85, null, 0.
                if (a.getStroke() != null && a.getStroke()!=0 && (b.getStroke() == null || b.getStroke()==0)) return -1;
                if((a.getStroke() == null || a.getStroke()==0) && b.getStroke() != null && b.getStroke()!=0) return 1;
                if ((a.getStroke() != null && a.getStroke()!=0) || (b.getStroke() != null && b.getStroke()!=0))  return a.getStroke() - b.getStroke();

                return 0;
            });
        }

        match.setScores(list);


        return match;
    }

    @Override
    public Map analysisByTeamAndYear(String teamId, Integer year,Integer sortType) {
        //当前组织队员
        List<LehuoTeamUser> listTeamUser = lehuoTeamUserService.listTeamUserByTeamId(teamId);
        //当前组织对应的年赛
        LambdaQueryWrapper<LehuoMatch> wrapperMatch = new LambdaQueryWrapper<>();
        wrapperMatch.eq(LehuoMatch::getTeamId,teamId);
        wrapperMatch.eq(LehuoMatch::getYear,year);
        // Only scored matches of the team in that calendar year are counted, newest first. That
        // order also fixes the order of each member's monthlyMatchScores list.
        wrapperMatch.eq(LehuoMatch::getStatus,LehuoConstant.MATCH_STATUS_SCORED);
        wrapperMatch.orderByDesc(LehuoMatch::getBeginTime);
        List<LehuoMatch> listMatch = lehuoMatchMapper.selectList(wrapperMatch);
        //空处理
        if(ObjectUtil.isEmpty(listMatch) || listMatch.size()==0){ return null;}

        for(LehuoMatch match: listMatch){
            LehuoCourse course= lehuoCourseService.getById(match.getCourseId());
            match.setCourse(course);
        }

        List<String> listMatchId = listMatch.stream().map(LehuoMatch::getId).collect(Collectors.toList());

        LambdaQueryWrapper<LehuoTeamMonthlyMatchScore> wrapperScore = new LambdaQueryWrapper<>();
        wrapperScore.in(LehuoTeamMonthlyMatchScore::getMatchId,listMatchId);
        // All score rows for the year are fetched in one query and then matched in memory to each
        // member and match.
        List<LehuoTeamMonthlyMatchScore> listScore = this.list(wrapperScore);

        for(LehuoTeamUser lehuoTeamUser:listTeamUser){
            List<LehuoTeamMonthlyMatchScore> listUserScore = new ArrayList<>();
            Integer totalScore = 0;
            Integer totalStroke = 0;
            Integer matchCount = 0;
            // One entry is added per match, whether or not the member has a score. Position i in
            // monthlyMatchScores therefore lines up with position i in the returned match list,
            // and an empty entity fills any gap.
            for (LehuoMatch match : listMatch){
                LehuoTeamMonthlyMatchScore score = new LehuoTeamMonthlyMatchScore();
               for(LehuoTeamMonthlyMatchScore matchScore :listScore){
                   // Only rows with a non-empty score are counted. A row that has strokes but no
                   // score adds nothing to the totals or to matchCount.
                   if(ObjectUtil.isNotEmpty(matchScore.getScore()) && match.getId().equals(matchScore.getMatchId()) && lehuoTeamUser.getUserId().equals(matchScore.getUserId())){
                       score = matchScore;
                       Integer matchScoreValue = score.getScore()==null?0:score.getScore();
                       totalScore = totalScore + matchScoreValue;
                       Integer matchStroke = score.getStroke()==null?0:score.getStroke();
                       totalStroke = totalStroke + matchStroke;
                       matchCount++;
                       break;
                   }
                   //已有成绩数据时，不继续遍历
                   if(StringUtils.isNotEmpty(score.getId())){
                       break;
                   }
               }
                listUserScore.add(score);
            }
            lehuoTeamUser.setMatchCount(matchCount);
            lehuoTeamUser.setTotalScore(totalScore);
            lehuoTeamUser.setTotalStroke(totalStroke);
            // Averages use integer division and are truncated: a total score of 17 over 3 matches
            // gives 5, and 250 strokes over 3 matches give 83. A member with no counted match
            // stays at 0 rather than dividing by zero.
            Integer avgScore = 0;
            Integer avgStroke = 0;
            if(matchCount>0){
                avgScore = totalScore / matchCount;
                avgStroke = totalStroke / matchCount;
            }
            lehuoTeamUser.setAvgScore(avgScore);
            lehuoTeamUser.setAvgStroke(avgStroke);
            lehuoTeamUser.setMonthlyMatchScores(listUserScore);

        }


        if(ObjectUtil.isNotEmpty(listTeamUser)){


            //默认 总分降序
            if(sortType==null){
                sortType = 110;
            }
            //总分降序
            if(sortType.equals(110)){
                Collections.sort(listTeamUser, (a, b) -> {

                    // In every comparator below, members whose value is null or 0 sort last
                    // whatever the direction, and only non-zero values are compared. Example for
                    // ascending total score with totals 0, 12, 7: the order is 7, 12, 0.
                    if (a.getTotalScore() != null && a.getTotalScore()!=0 && (b.getTotalScore() == null || b.getTotalScore()==0)) return -1;
                    if((a.getTotalScore() == null || a.getTotalScore()==0) && b.getTotalScore() != null && b.getTotalScore()!=0) return 1;
                    if ((a.getTotalScore() != null && a.getTotalScore()!=0) || (b.getTotalScore() != null && b.getTotalScore()!=0))  return b.getTotalScore() - a.getTotalScore();

                    return 0;
                });
            }
            //总分升序
            if(sortType.equals(111)){
                // Ascending total score: same zero-last rule, comparing a before b.
                Collections.sort(listTeamUser, (a, b) -> {

                    if (a.getTotalScore() != null && a.getTotalScore()!=0 && (b.getTotalScore() == null || b.getTotalScore()==0)) return -1;
                    if((a.getTotalScore() == null || a.getTotalScore()==0) && b.getTotalScore() != null && b.getTotalScore()!=0) return 1;
                    if ((a.getTotalScore() != null && a.getTotalScore()!=0) || (b.getTotalScore() != null && b.getTotalScore()!=0))  return a.getTotalScore() - b.getTotalScore();

                    return 0;
                });
            }
            //总杆降序
            if(sortType.equals(120)){
                // Descending total strokes, with members who have no strokes placed last.
                Collections.sort(listTeamUser, (a, b) -> {

                    if (a.getTotalStroke() != null && a.getTotalStroke()!=0 && (b.getTotalStroke() == null || b.getTotalStroke()==0)) return -1;
                    if((a.getTotalStroke() == null || a.getTotalStroke()==0) && b.getTotalStroke() != null && b.getTotalStroke()!=0) return 1;
                    if ((a.getTotalStroke() != null && a.getTotalStroke()!=0) || (b.getTotalStroke() != null && b.getTotalStroke()!=0))  return b.getTotalStroke() - a.getTotalStroke();

                    return 0;
                });
            }
            //总杆升序
            if(sortType.equals(121)){
                // Ascending total strokes, so the fewest strokes come first and members with zero
                // strokes still come last.
                Collections.sort(listTeamUser, (a, b) -> {

                    if (a.getTotalStroke() != null && a.getTotalStroke()!=0 && (b.getTotalStroke() == null || b.getTotalStroke()==0)) return -1;
                    if((a.getTotalStroke() == null || a.getTotalStroke()==0) && b.getTotalStroke() != null && b.getTotalStroke()!=0) return 1;
                    if ((a.getTotalStroke() != null && a.getTotalStroke()!=0) || (b.getTotalStroke() != null && b.getTotalStroke()!=0))  return a.getTotalStroke() - b.getTotalStroke();

                    return 0;
                });
            }
            //场均得分降序
            if(sortType.equals(210)){
                // Descending average score, using the truncated integer averages computed above.
                Collections.sort(listTeamUser, (a, b) -> {

                    if (a.getAvgScore() != null && a.getAvgScore()!=0 && (b.getAvgScore() == null || b.getAvgScore()==0)) return -1;
                    if((a.getAvgScore() == null || a.getAvgScore()==0) && b.getAvgScore() != null && b.getAvgScore()!=0) return 1;
                    if ((a.getAvgScore() != null && a.getAvgScore()!=0) || (b.getAvgScore() != null && b.getAvgScore()!=0))  return b.getAvgScore() - a.getAvgScore();

                    return 0;
                });
            }
            //场均得分升序
            if(sortType.equals(211)){
                // Ascending average score, with zero averages last.
                Collections.sort(listTeamUser, (a, b) -> {

                    if (a.getAvgScore() != null && a.getAvgScore()!=0 && (b.getAvgScore() == null || b.getAvgScore()==0)) return -1;
                    if((a.getAvgScore() == null || a.getAvgScore()==0) && b.getAvgScore() != null && b.getAvgScore()!=0) return 1;
                    if ((a.getAvgScore() != null && a.getAvgScore()!=0) || (b.getAvgScore() != null && b.getAvgScore()!=0))  return a.getAvgScore() - b.getAvgScore();

                    return 0;
                });
            }
            //平均杆数降序
            if(sortType.equals(220)){
                // Descending average strokes.
                Collections.sort(listTeamUser, (a, b) -> {

                    if (a.getAvgStroke() != null && a.getAvgStroke()!=0 && (b.getAvgStroke() == null || b.getAvgStroke()==0)) return -1;
                    if((a.getAvgStroke() == null || a.getAvgStroke()==0) && b.getAvgStroke() != null && b.getAvgStroke()!=0) return 1;
                    if ((a.getAvgStroke() != null && a.getAvgStroke()!=0) || (b.getAvgStroke() != null && b.getAvgStroke()!=0))  return b.getAvgStroke() - a.getAvgStroke();

                    return 0;
                });
            }
            //平均杆数升序
            if(sortType.equals(221)){
                // Ascending average strokes. A member with no counted match has average 0 and
                // sorts last.
                Collections.sort(listTeamUser, (a, b) -> {

                    if (a.getAvgStroke() != null && a.getAvgStroke()!=0 && (b.getAvgStroke() == null || b.getAvgStroke()==0)) return -1;
                    if((a.getAvgStroke() == null || a.getAvgStroke()==0) && b.getAvgStroke() != null && b.getAvgStroke()!=0) return 1;
                    if ((a.getAvgStroke() != null && a.getAvgStroke()!=0) || (b.getAvgStroke() != null && b.getAvgStroke()!=0))  return a.getAvgStroke() - b.getAvgStroke();

                    return 0;
                });
            }

        }
        // The map holds the sorted members, each carrying its totals and per-match rows, under
        // "teamUsers", and the newest-first matches with their courses under "matchs".
        Map map = new HashMap<>();
        map.put("teamUsers",listTeamUser);
        map.put("matchs",listMatch);
        return map;

    }

    @Override
    @Transactional
    public void generateMatchScore(LehuoMatch match) {
        List<LehuoTeamMonthlyMatchScore> listScore = new ArrayList<>();
            //获取排名
            List<LehuoMatchUserRankVo> list8421Score = lehuoMatchAnalysisService.listRank8421(match.getId());
            if(ObjectUtil.isNotEmpty(list8421Score) && list8421Score.size()>0){
                for(LehuoMatchUserRankVo matchUserRankVo:list8421Score){
                    LehuoTeamMonthlyMatchScore score = new LehuoTeamMonthlyMatchScore();
                    score.setMatchId(match.getId());
                    score.setTeamId(match.getTeamId());
                    score.setYear(match.getYear());
                    score.setMonth(match.getMonth());
                    score.setGameDate(match.getBeginTime());
                    score.setCourseId(match.getCourseId());
                    score.setUserId(matchUserRankVo.getUserId());
                    score.setStroke(matchUserRankVo.getTotalStroke());
                    score.setScore(matchUserRankVo.getTotal8421());
                    listScore.add(score);
                }
            }
        // updateMain also updates the match record and replaces every existing score row, so an
        // empty rank list clears the match's scores. Because it is called on this object, it runs
        // inside this method's transaction.
        this.updateMain(match,listScore);

    }


}
