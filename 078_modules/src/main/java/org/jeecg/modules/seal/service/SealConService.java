package org.jeecg.modules.seal.service;

import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.baomidou.mybatisplus.extension.service.IService;

import java.util.List;

import org.jeecg.modules.seal.entity.SealCon;

/**
 * 印章Service
 */
public interface SealConService extends IService<SealCon> {

    /**
     * 根据sealId添加印章
     *
     * @param sealCon
     * @return
     */
    Integer addSealCon(SealCon sealCon);

    /**
     * 获取该用户创建印章
     *
     * @param page
     * @return
     */
    List<SealCon> getAllBySealCreater(Page page,String creatorId);

    /**
     * 获取该用户创建印章总数
     *
     * @param creatorId
     * @return
     */
    Integer getSealNum(String creatorId);

    /**
     * 通过sealId删除印章
     *
     * @param sealId
     * @return
     */
    Integer delBySealId(String sealId);

    /**
     * 更新已授权条目数
     *
     * @param sealId
     * @param authorizeNum
     * @return
     */
    Integer updateSealAuthorizeNum(String sealId, Integer authorizeNum);

    /**
     * 获取已授权条目数
     *
     * @param sealId
     * @return
     */
    Integer getSealAuthorizeNumBySealId(String sealId);

    /**
     * 获取被授权的印章
     *
     * @param userId
     * @return
     */
    List<SealCon> getSealAuth(Page page, String userId);

    /**
     * 获取被授权印章总数
     *
     * @param userId
     * @return
     */
    Integer getSealAuthNum(String userId);

    /**
     * 更新印章的使用数
     *
     * @param sealId
     * @param useNum
     * @return
     */
    Integer updateSealUseNum(String sealId, Integer useNum);

    /**
     * 通过sealId获取印章记录
     *
     * @param sealId
     * @return
     */
    SealCon getSealById(String sealId);
}
