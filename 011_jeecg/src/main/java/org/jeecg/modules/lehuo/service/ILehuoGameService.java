package org.jeecg.modules.lehuo.service;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.extension.service.IService;

import java.io.Serializable;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.jeecg.modules.lehuo.entity.LehuoCourseFairway;
import org.jeecg.modules.lehuo.entity.LehuoGame;
import org.jeecg.modules.lehuo.entity.LehuoGameHole;
import org.jeecg.modules.lehuo.entity.LehuoGameScore;
import org.jeecg.modules.lehuo.entity.LehuoGameUser;
import org.jeecg.modules.lehuo.vo.LehuoGamePage;
import org.jeecg.modules.lehuo.vo.LehuoGameVo;
import org.jeecg.modules.lehuo.vo.LehuoUserHandicapVo;

/**
 * @Description: lehuo_game 乐活赛事报名接口
 *
 */
public interface ILehuoGameService extends IService<LehuoGame> {

    /**
     * Builds and returns a new LehuoGame from the game with this id.
     */
    LehuoGame clone(String gameId);

    /**
     * 创建 赛事
     *
     * @param lehuoGame  赛事
     * @param lehuoGameScoreList 比赛得分记录
     * @param lehuoGameUserList  比赛用户信息
     * @param lehuoGameHoleList  比赛球洞信息
     * @return LehuoGame
     */
    LehuoGame saveMain(LehuoGame lehuoGame, List<LehuoGameScore> lehuoGameScoreList, List<LehuoGameUser> lehuoGameUserList, List<LehuoGameHole> lehuoGameHoleList);

    /**
     * 修改 赛事
     */
    void updateMain(LehuoGame lehuoGame,List<LehuoGameScore> lehuoGameScoreList,List<LehuoGameUser> lehuoGameUserList, List<LehuoGameHole> lehuoGameHoleList);

    /**
     * 根据 赛事对象、球洞、用户信息 开始记分
     *
     * @param gamePage 赛事对象
     */
    LehuoGame startMatchGame(LehuoGamePage gamePage);

    /**
     * 根据 赛事对象、球洞顺序、用户信息，对用户、球洞顺序排序，开始记分
     *
     * @param game       赛事对象
     * @param gameHoles  比赛洞数-球道
     * @param lehuoGameUserList 比赛用户信息
     */
    void sortAndStartGame(LehuoGame game, List<LehuoCourseFairway> gameHoles, List<LehuoGameUser> lehuoGameUserList);

    /**
     * 增减球童
     *
     * @param game 球童比赛
     */
    void caddieJoin(LehuoGame game);

    /**
     * 申请加入球局
     *
     * @param gameId 球局ID
     */
    void requestJoinGame(String gameId);

    /**
     * 修改球员
     *
     * @param game        赛事-新
     * @param gameUserList 球员-新
     */
    void editPlayers(LehuoGame game, List<LehuoGameUser> gameUserList);

    /**
     * 修改比分记录
     *
     * @param game         赛事-新
     * @param gameScoreList 比分记录-新
     */
    void saveScore(LehuoGame game, List<LehuoGameScore> gameScoreList);

    /**
     * 修改球场信息
     *
     * @param game      赛事-新
     * @param gameHoles 比赛洞数-新
     */
    void editCourse(LehuoGame game, List<LehuoCourseFairway> gameHoles);

    /**
     * 清除球洞成绩
     *
     * @param hole 比赛洞数
     */
    void clearScore(LehuoGameHole hole);

    /**
     * 球洞排序
     *
     * @param gameHoles 比分整列
     * @return Boolean
     */
    Boolean sortGameHole(List<LehuoGameHole> gameHoles);

    /**
     * 删除一对多
     */
    void delMain(String id);

    /**
     * 批量删除一对多
     */
    void delBatchMain(Collection<? extends Serializable> idList);

    /**
     * 查询比赛成绩
     *
     * @param id 赛事ID
     * @return List<LehuoGameUser>
     */
    List<LehuoGameUser> getGameScore(String id);

    /**
     * 我的场地成绩查询
     *
     * @param userId    用户ID
     * @param startDate 开始日期
     * @param endDate   结束日期
     * @param courseId  球场ID
     * @param gameType  球局类型
     * @return List<LehuoGameVo>
     */
    List<LehuoGameVo> listUserGameAnalysis(String userId, String startDate, String endDate, String courseId, Integer gameType);

    /**
     * 计算差点
     *
     * @param userId   用户ID
     * @param courseId 球场ID
     * @param teeId    球道ID
     * @param teeName  球道名称
     * @param holeCnt  球洞数
     * @return LehuoUserHandicapVo
     */
    LehuoUserHandicapVo getHandicapByUserAndTee(String userId, String courseId, String teeId, String teeName, Integer holeCnt);

    /**
     * 获取用户设置的差点
     *
     * @param userId 用户ID
     * @return LehuoUserHandicapVo
     */
    LehuoUserHandicapVo getUserHandicap(String userId);

    /**
     * 查询比赛球洞得分记录
     *
     * @param id 赛事ID
     * @return LehuoGamePage
     */
    LehuoGamePage queryGameUserHoleScoreByMainId(String id);

    /**
     * 球童比赛排座
     *
     * @param game        赛事-新
     * @param gameUserList 球员
     */
    void squadForGameUser(LehuoGame game, List<LehuoGameUser> gameUserList);

    /**
     * 获取比赛列表时获取 用户是否已记分
     */
    void initGameListMoreGameInfo(List<LehuoGame> list);

    /**
     * 初始化场上更多对象数据
     */
    void initMoreGameInfo(LehuoGame game);

    /**
     * The status is an Integer code.
     */
    void setStatus(String gameId, Integer status);
    /**
     * Paired with getScore18Time. Both are keyed by game id only.
     */
    Boolean checkScore18(String gameId);
    Date getScore18Time(String gameId);

    /**
     * Same _gameOver and _gameAll pair as in ILehuoGameScoreService, but it returns games rather
     * than scores.
     */
    List<LehuoGame> listByMatchId_gameOver(String matchId);

    List<LehuoGame> listByMatchId_gameAll(String matchId);

    /**
     * Returns void, so any conditions it adds go onto the caller's own QueryWrapper.
     */
    void buildAuthQueryWrapper(QueryWrapper<LehuoGame> queryWrapper, String userId);

    /**
     * Today's games for several users in one call.
     */
    List<LehuoGame> listTodayGame(List<String> userIds);

}
