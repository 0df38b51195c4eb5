package org.jeecg.modules.seal.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import org.apache.ibatis.annotations.Mapper;
import org.jeecg.modules.seal.entity.SealDetail;

/**
 * 印章明细Mapper
 */
@Mapper
public interface SealDetailMapper extends BaseMapper<SealDetail> {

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
     * @param templateSealId
     * @return
     */
    SealDetail getSealDetailById(String templateSealId);
}
