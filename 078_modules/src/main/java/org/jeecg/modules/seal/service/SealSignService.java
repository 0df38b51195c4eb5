package org.jeecg.modules.seal.service;

import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.baomidou.mybatisplus.extension.service.IService;

import java.util.Date;
import java.util.List;

import org.jeecg.modules.seal.entity.SealSign;

/**
 * 单据service
 */
public interface SealSignService extends IService<SealSign> {

    /**
     * 添加单据
     *
     * @param sealSign
     * @return
     */
    Integer addSealSign(SealSign sealSign);

    /**
     * 根据发起人ID，查询其余参与人（非待签名）的单据
     *
     * @param page
     * @param sponsorId
     * @return
     */
    List<SealSign> getSealSignBySignSponsor(Page page, String sponsorId);

    /**
     * 根据发起人ID，查询其余参与人（非待签名）的单据条目
     *
     * @param sponsorId
     * @return
     */
    Integer getSealSignNumBySignSponsor(String sponsorId);

    /**
     * 搜索
     * <p>
     * 作为签名发起人，根据单据名称模糊查询
     *
     * @param page
     * @param sponsorId
     * @param signName
     * @return
     */
    List<SealSign> getSealSignBySearchSignSponsor(Page page, String sponsorId, String signName);

    /**
     * 作为签名发起人，根据单据名称模糊查询条目
     *
     * @param sponsorId
     * @param signName
     * @return
     */
    Integer getSealSignNumBySearchSignSponsor(String sponsorId, String signName);

    /**
     * 根据参与人ID，查询其余参与人（非待签名）的单据
     *
     * @param page
     * @param participantId
     * @return
     */
    List<SealSign> getSealSignBySignParticipant(Page page, String participantId);

    /**
     * 根据参与人ID，查询该用户的所有单据条目
     *
     * @param participantId
     * @return
     */
    Integer getSealSignNumBySignParticipant(String participantId);

    /**
     * 搜索
     *
     * @param page
     * @param participantId
     * @param signName
     * @return
     */
    List<SealSign> getSealSignBySearchParticipant(Page page, String participantId, String signName);

    /**
     * 搜索
     *
     * @param participantId
     * @param signName
     * @return
     */
    Integer getSealSignNumBySearchParticipant(String participantId, String signName);

    /**
     * 根据单据id删除单据
     *
     * @param signId
     * @return
     */
    Integer deleteSign(String signId);

    /**
     * Page of the user's documents with the given status. The Page argument carries the paging,
     * and the total comes from getSealSignNumByStatus.
     */
    List<SealSign> getSealSignByStatus(Page page, String userId, Integer status);

    /**
     * Takes the same user and status as getSealSignByStatus so the total matches the listed rows.
     */
    Integer getSealSignNumByStatus(String userId, Integer status);

    /**
     * Status query narrowed by a name keyword.
     */
    List<SealSign> getSealSignBySearchStatus(Page page, String userId, Integer status, String name);

    /**
     * Total for the status-and-keyword search, using the same filters.
     */
    Integer getSealSignNumBySearchStatus(String userId, Integer status, String name);

    /**
     * Documents this user has operated on, one page at a time.
     */
    List<SealSign> getSealSignOperatedByMe(Page page, String userId);

    /**
     * Total for getSealSignOperatedByMe.
     */
    Integer getSealSignNumOperatedByMe(String userId);

    /**
     * Operated-on documents filtered by a name keyword.
     */
    List<SealSign> getSealSignOperatedByMeBySearch(Page page, String userId, String name);

    /**
     * Total for the keyword search of operated-on documents. Keep its filters identical to the
     * list query.
     */
    Integer getSealSignNumOperatedByMeBySearch(String userId, String name);

    /**
     * 获取签署记录详情
     *
     * @param id
     * @return
     */
    SealSign getSealSignDetail(Integer id);

    /**
     * 通过文件地址查询，获取单据记录
     *
     * @param fileUrl
     * @return
     */
    SealSign getSealSignByFileUrl(String fileUrl);

    /**
     * 更新记录
     *
     * @param sealSign
     * @return
     */
    Integer updateSealSign(SealSign sealSign);

    /**
     * 根据signId获取记录
     *
     * @param signId
     * @return
     */
    SealSign getSealSignBySignId(String signId);

    /**
     * 根据signId，更新签署状态
     *
     * @param signId
     * @param signStatus
     * @param signExtraTime
     * @return
     */
    Integer updateSealSignStatus(String signId, Integer signStatus, Date signExtraTime);

    /**
     * 更新单据的基本信息
     *
     * @param sealSign
     * @return
     */
    Integer updateSignBasic(SealSign sealSign);

    /**
     * 获取最近的单据记录
     * @param userId
     * @return
     */
    List<SealSign> getSealSignLately(String userId);

}
