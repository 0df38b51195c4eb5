package org.jeecg.modules.seal.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.jeecg.modules.seal.entity.SealSigner;

/**
 * 操作者Mapper
 */
@Mapper
public interface SealSignerMapper extends BaseMapper<SealSigner> {

    /**
     * 添加操作者
     *
     * @param sealSignerList
     * @return
     */
    Integer addSealSigner(List<SealSigner> sealSignerList);

    /**
     * 根据signId获取该单据的所有操作者记录
     *
     * @param signId
     * @return
     */
    List<SealSigner> getSealSignerBySignId(String signId);

    /**
     * 根据signId获取该单据的操作者记录
     *
     * @param signId
     * @return
     */
    SealSigner getSignerBySignerId(String signId, String signerId);

    /**
     * 更新操作者的ViewTime
     *
     * @param sealSigner
     * @return
     */
    Integer updateSignerViewTime(SealSigner sealSigner);

    /**
     * 更新操作者签名信息
     *
     * @param sealSigner
     * @return
     */
    Integer updateSign(SealSigner sealSigner);

    /**
     * 更新操作者位置信息
     *
     * @param sealSignerList
     * @return
     */
    Integer updateSignPosition(@Param("sealSignerList") List<SealSigner> sealSignerList);

    /**
     * 我操作过的
     *
     * @param page
     * @param userId
     * @return
     */
    List<SealSigner> getSealSignOperatedByMe(Page page, String userId);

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
    List<SealSigner> getSealSignOperatedByMeBySearch(Page page, String userId, String name);

    /**
     * 我操作过的搜索总条目数
     *
     * @param userId
     * @param name
     * @return
     */
    Integer getSealSignNumOperatedByMeBySearch(String userId, String name);

    /**
     * 删除签署人记录
     * @param signerId
     * @return
     */
    Integer deleteSigner(String signerId);

}
