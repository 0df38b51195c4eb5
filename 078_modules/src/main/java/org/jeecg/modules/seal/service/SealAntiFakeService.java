package org.jeecg.modules.seal.service;

import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.baomidou.mybatisplus.extension.service.IService;

import java.util.List;

import org.jeecg.modules.seal.config.ResponseResult;
import org.jeecg.modules.seal.entity.SealAntiFake;

/**
 * @Description 防伪抽查service层
 **/
public interface SealAntiFakeService extends IService<SealAntiFake> {

    /**
     * 根据模板章ID进行匹配或新增记录
     *
     * @param sealAntiFake
     * @return
     */
    Integer addSealAntiFake(SealAntiFake sealAntiFake);

    /**
     * 导出抽查结果
     *
     * @param sealAntiFake
     * @return
     * @throws Exception
     */
    ResponseResult<Object> exportAntiFakeSeal(SealAntiFake sealAntiFake) throws Exception;

    /**
     * 进行抽查
     *
     * @param sealAntiFake
     * @return
     */
    ResponseResult<Object> checkAntiFakeSeal(SealAntiFake sealAntiFake);

    /**
     * 根据模板章ID获取防伪抽查记录列表
     *
     * @param templateId
     * @return
     */
    List<SealAntiFake> getAntiFakeSealListByTemplateId(Page page, String templateId, Integer status);

    /**
     * 根据模板章ID获取列表总数
     *
     * @param templateId
     * @return
     */
    Integer getAntiFakeSealNumByTemplateId(String templateId, Integer status);

    /**
     * 根据用户ID获取用印明细记录
     *
     * @param userId
     * @return
     */
    List<SealAntiFake> getSignDetailByUser(Page page, String userId, Integer status);

    /**
     * 根据用户ID获取用印明细记录总数
     *
     * @param userId
     * @return
     */
    Integer getSignDetailNumByUser(String userId, Integer status);

    /**
     * 查询用印明细情况
     * @param id
     * @param status
     * @return
     */
    SealAntiFake getAntiFakeDetail(String id, Integer status);
}
