package org.jeecg.modules.seal.service;

import com.baomidou.mybatisplus.extension.service.IService;

import org.jeecg.modules.seal.entity.SealDetail;

/**
 * 印章明细service
 */
public interface SealDetailService extends IService<SealDetail> {

    /**
     * 根据sealId添加印章明细
     *
     * @param sealDetail
     * @return
     */
    Integer addSealDetail(SealDetail sealDetail);

    /**
     * 根据sealId删除印章明细
     *
     * @param sealId
     * @return
     */
    Integer delBySealId(String sealId);

    /**
     * 获取印章明细
     *
     * @param templateSealId
     * @return
     */
    SealDetail getSealDetailById(String templateSealId);

    /**
     * 调用印章生成接口
     *
     * @param templateSealId
     * @return
     */
    String getSealByTemplateSeal(String templateSealId) throws Exception;
}
