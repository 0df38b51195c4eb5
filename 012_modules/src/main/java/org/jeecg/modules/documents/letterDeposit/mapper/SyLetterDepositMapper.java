package org.jeecg.modules.documents.letterDeposit.mapper;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.baomidou.mybatisplus.core.metadata.IPage;

import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.jeecg.modules.documents.letterDeposit.entity.SyLetterDeposit;
import org.jeecg.modules.documents.letterDeposit.entity.SyLetterDepositItem;
import org.jeecg.modules.documents.letterDeposit.entity.SyRmb;
import org.jeecg.modules.documents.letterDeposit.entity.SyUsd;
import org.jeecg.modules.documents.letterDeposit.entity.VO.SyPreAssembledPackingListVo;

/**
 * @Description: 预托书
 */
public interface SyLetterDepositMapper extends BaseMapper<SyLetterDeposit> {

    /**
     * 预托书列表
     * @param page
     * @param queryWrapper
     * @return
     */
    IPage<SyLetterDeposit> querySyLetterDeposit(IPage<SyLetterDeposit> page,
                                                @Param("ew") QueryWrapper<SyLetterDeposit> queryWrapper);

    /**
     * 申报要素预装箱单列表
     * @param page
     * @param queryWrapper
     * @return
     */
    IPage<SyPreAssembledPackingListVo> querySyPreAssembledPackingList(IPage<SyPreAssembledPackingListVo> page,
                                                                      @Param("ew") QueryWrapper<SyPreAssembledPackingListVo> queryWrapper);
    /**
     * 预托书子表删除
     * @param id
     */
    void syLetterDepositItemDelete(@Param("id") String id);
    /*
        新增SyRmb表
     */
    void syRmbAdd(@Param("rmbList") List<SyRmb> syRmbList);
    /*
        新增SyUsd表
     */
    void syUsdAdd(@Param("usdList") List<SyUsd> usdList);

    /*
        删除SyRmb 表
     */
    void syRmbDelete(@Param("syLetterDepositId") String syLetterDepositId);

    /*
       删除SyUsd 表
    */
    void syUsdDelete(@Param("syLetterDepositId") String syLetterDepositId);

    /*
        新增 合单数据 装箱单列表、子表
     */
    IPage<SyPreAssembledPackingListVo> mergeSyPreAssembledPackingList(IPage<SyPreAssembledPackingListVo> page,
                                                                      @Param("ew") QueryWrapper<SyPreAssembledPackingListVo> queryWrapper);

    /*
        组内合并
      */
    List<SyLetterDepositItem> queryItem(@Param("syId") String syLetterDepositId);
}
