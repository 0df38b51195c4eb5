/*
 * Mapper for packing list header rows. Beyond the base CRUD methods it adds lookups by upstream id
 * and by header id, deletion by header id, and a paged view listing.
 */
package org.jeecg.modules.splt.mapper;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.baomidou.mybatisplus.core.metadata.IPage;

import org.apache.ibatis.annotations.Param;
import org.jeecg.modules.splt.entity.SyPackingListTailoring;
import org.jeecg.modules.splt.vo.SyPackingListTailoringVo;

/**
 * @Description: SPLT 发货，剪裁装箱单表
 */
public interface SyPackingListTailoringMapper extends BaseMapper<SyPackingListTailoring> {

    /**
     * 根据上游主表id查询SPLT
     * @param id
     * @return
     */
    SyPackingListTailoring querySpaplId(String id);

    void deleteByMainId(String mainId);

    /**
     * The wrapper is bound as ew so that the view query can use its conditions.
     */
    IPage<SyPackingListTailoringVo> selectList2(IPage<SyPackingListTailoringVo> page, @Param("ew") QueryWrapper<SyPackingListTailoringVo> queryWrapper);

    /**
     * The header of one list, by its id.
     */
    SyPackingListTailoring getMainId(String id);
}
