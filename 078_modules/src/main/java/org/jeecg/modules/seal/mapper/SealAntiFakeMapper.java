package org.jeecg.modules.seal.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.jeecg.modules.seal.entity.SealAntiFake;

/**
 * @Description 防伪抽查Mapper
 **/
@Mapper
public interface SealAntiFakeMapper extends BaseMapper<SealAntiFake> {


    /**
     * 根据模板章ID进行匹配或新增记录
     *
     * @param sealAntiFake
     * @return
     */
    Integer addSealAntiFake(SealAntiFake sealAntiFake);

    /**
     * 根据ID获取防伪抽查记录
     *
     * @param id
     * @return
     */
    SealAntiFake getAntiFakeSealById(String id);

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
     * @param page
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
     * 根据ID获取用印明细
     * @param id
     * @param status
     * @return
     */
    SealAntiFake getAntiFakeDetail(String id, Integer status);
}
