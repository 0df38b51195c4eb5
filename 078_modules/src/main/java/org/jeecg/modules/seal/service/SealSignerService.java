package org.jeecg.modules.seal.service;

import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.baomidou.mybatisplus.extension.service.IService;

import java.util.List;

import org.jeecg.modules.seal.entity.SealSign;
import org.jeecg.modules.seal.entity.SealSigner;

/**
 * 操作者Service
 */
public interface SealSignerService extends IService<SealSigner> {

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
     * 根据signer_id查询user_name
     *
     * @param sealSignList
     * @return
     */
    List<SealSign> getUserNameById(List<SealSign> sealSignList);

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
    Integer updateSignPosition(List<SealSigner> sealSignerList);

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
