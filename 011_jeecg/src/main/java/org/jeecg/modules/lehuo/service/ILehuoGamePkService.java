package org.jeecg.modules.lehuo.service;

import com.baomidou.mybatisplus.extension.service.IService;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;

import org.jeecg.modules.lehuo.entity.LehuoGamePk;
import org.jeecg.modules.lehuo.entity.LehuoGamePk8421;
import org.jeecg.modules.lehuo.entity.LehuoGamePkGiveScore;
import org.jeecg.modules.lehuo.entity.LehuoGamePkGiveStroke;
import org.jeecg.modules.lehuo.vo.LehuoGamePkPage;

/**
 * @Description: lehuo_game_pk
 *
 */
public interface ILehuoGamePkService extends IService<LehuoGamePk> {

    /**
     * 添加一对多
     */
    void saveMain(LehuoGamePk lehuoGamePk, List<LehuoGamePkGiveScore> lehuoGamePkGiveScoreList, List<LehuoGamePkGiveStroke> lehuoGamePkGiveStrokeList, List<LehuoGamePk8421> lehuoGamePk8421List);

    /**
     * 批量添加对局
     *
     * @param gameId                对局ID
     * @param lehuoGamePk           对局对象
     * @param lehuoGamePkGiveScore  给分列表
     * @param lehuoGamePkGiveStroke 给杆列表
     * @param lehuoGamePk8421       8421列表
     */
    void saveGamePk(String gameId, LehuoGamePk lehuoGamePk, List<LehuoGamePkGiveScore> lehuoGamePkGiveScore, List<LehuoGamePkGiveStroke> lehuoGamePkGiveStroke, List<LehuoGamePk8421> lehuoGamePk8421);

    /**
     * 修改一对多
     */
    void updateMain(LehuoGamePk lehuoGamePk, List<LehuoGamePkGiveScore> lehuoGamePkGiveScoreList, List<LehuoGamePkGiveStroke> lehuoGamePkGiveStrokeList, List<LehuoGamePk8421> lehuoGamePk8421List);

    /**
     * 删除一对多
     */
    void delMain(String id);

    /**
     * 批量删除一对多
     */
    void delBatchMain(Collection<? extends Serializable> idList);

    /**
     * 清除某场对局所有对局关系
     *
     * @param gameId 对局ID
     */
    void delByGameId(String gameId);

    /**
     * 分析两两对洞
     *
     * @param gamePk 对局对象
     */
    void analysisTwoPlayerPkHole(LehuoGamePk gamePk);

    /**
     * 查询多场对局联队对局列表
     *
     * @param gameId 主对局id
     * @return List<LehuoGamePk>
     */
    List<LehuoGamePk> getListPkByGameId(String gameId);

    /**
     * 保存每洞杆数结果
     *
     * @param gameId                对局ID
     * @param gamePk                对局 玩法配置
     * @param lehuoGamePkGiveScore  让分配置
     * @param lehuoGamePkGiveStroke 让杆配置
     * @param lehuoGamePk8421       8421配置
     */
    void savePkHoleStroke(String gameId, LehuoGamePk gamePk, List<LehuoGamePkGiveScore> lehuoGamePkGiveScore
            , List<LehuoGamePkGiveStroke> lehuoGamePkGiveStroke, List<LehuoGamePk8421> lehuoGamePk8421);


    /**
     * 保存踢洞数据
     *
     * @param gamePkPage PK对局
     */
    void addKick(LehuoGamePkPage gamePkPage);

    /**
     * Recent PKs, scoped by orgCode.
     */
    List<LehuoGamePk> getListRecent(String orgCode);
}
