package org.jeecg.modules.seal.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import java.util.Date;
import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.jeecg.modules.seal.entity.SealSign;

/**
 * 单据Mapper
 */
@Mapper
public interface SealSignMapper extends BaseMapper<SealSign> {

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
     * 作为参与人，根据单据名称模糊查询
     *
     * @param page
     * @param participantId
     * @param signName
     * @return
     */
    List<SealSign> getSealSignBySearchParticipant(Page page, String participantId, String signName);

    /**
     * Count counterpart of getSealSignBySearchParticipant. It takes the same participant and name
     * filters without the page, so both queries must keep matching conditions for the total to
     * agree with the listed rows.
     */
    Integer getSealSignNumBySearchParticipant(String participantId, String signName);

    /**
     * 根据单据id删除单据
     *
     * @param signId
     * @return
     */
    Integer deleteSign(String signId);

    List<SealSign> getSealSignByStatus(Page page, String userId, Integer status);

    /**
     * Total for getSealSignByStatus, taking the same user and status filters.
     */
    Integer getSealSignNumByStatus(String userId, Integer status);

    /**
     * Same as getSealSignByStatus, narrowed further by a name keyword.
     */
    List<SealSign> getSealSignBySearchStatus(Page page, String userId, Integer status, String name);

    /**
     * Total for getSealSignBySearchStatus. Keep its conditions in step with that query.
     */
    Integer getSealSignNumBySearchStatus(String userId, Integer status, String name);

    /**
     * 我操作过的
     *
     * @param page
     * @param userId
     * @return
     */
    List<SealSign> getSealSignOperatedByMe(Page page, String userId);

    /**
     * 我操作过的总数
     *
     * @param userId
     * @return
     */
    Integer getSealSignNumOperatedByMe(String userId);

    /**
     * 我操作过的根据关键字搜索
     *
     * @param page
     * @param userId
     * @param name
     * @return
     */
    List<SealSign> getSealSignOperatedByMeBySearch(Page page, String userId, String name);

    /**
     * 我操作过的搜索总条目数
     *
     * @param userId
     * @param name
     * @return
     */
    Integer getSealSignNumOperatedByMeBySearch(String userId, String name);

    /**
     * 查询单据详情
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
     * 根据signId获取记录
     *
     * @param signId
     * @return
     */
    SealSign getSealSignBySignId(String signId);


    /**
     * 更新记录
     *
     * @param sealSign
     * @return
     */
    Integer updateSealSign(SealSign sealSign);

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
     * 获取该用户最近的单据记录
     * @param userId
     * @return
     */
    List<SealSign> getSealSignLately(String userId);

}
