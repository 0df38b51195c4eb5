package org.jeecg.modules.seal.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.jeecg.modules.seal.entity.SealAuth;

/**
 * 授权Mapper
 */
@Mapper
public interface SealAuthMapper extends BaseMapper<SealAuth> {

    /**
     * 添加授权记录
     *
     * @param sealAuth
     * @return
     */
    Integer addSealAuth(SealAuth sealAuth);

    /**
     * 查询授权记录
     *
     * @param id
     * @return
     */
    SealAuth getSealAuthById(Integer id);

    /**
     * 查询被授权记录
     *
     * @param page
     * @param sealId
     * @return
     */
    List<SealAuth> getSealAuthBySealId(Page page, String sealId);

    /**
     * 查询被授权记录条目总数
     *
     * @param sealId
     * @return
     */
    Integer getSealAuthNumBySealId(String sealId);

    /**
     * 通过id进行授权
     *
     * @param sealAuth
     * @return
     */
    Integer updateSealAuthById(SealAuth sealAuth);

    /**
     * 通过id进行删除授权
     *
     * @param id
     * @return
     */
    Integer deleteSealAuth(Integer id);

    /**
     * 通过sealId进行删除授权记录
     *
     * @param sealId
     * @return
     */
    Integer deleteSealAuthBySealId(String sealId);
}
