package org.jeecg.modules.splt.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.util.List;

import org.jeecg.modules.spapl.entity.SizeTable;
import org.jeecg.modules.splt.entity.SyPackingListTailoringItem;

/**
 * @Description: SPLT 发货，剪裁装箱单明细表
 */
public interface SyPackingListTailoringItemMapper extends BaseMapper<SyPackingListTailoringItem> {

    /**
     * 通过主表id删除子表数据
     *
     * @param mainId 主表id
     * @return boolean
     */
    public boolean deleteByMainId(String mainId);

    /**
     * 通过主表id查询子表数据
     *
     * @param mainId 主表id
     * @return List<SyPackingListTailoringItem>
     */
    public List<SyPackingListTailoringItem> selectByMainId(String mainId);

    /**
     * 通过上游的spaplId查询子表
     * @param id
     * @return
     */
    List<SyPackingListTailoringItem> querySpaplItemId(String id);

    /**
     * Called by the service's queryId with the packing list id. Each returned item's groupId then
     * keys the size lookup.
     */
    List<SyPackingListTailoringItem> queryId(String id);

    /**
     * Size rows for one item group within one packing list. Both ids come from an item returned by
     * queryId.
     */
    List<SizeTable> size(String groupId,String mainId);

    /**
     * All size rows of one packing list, looked up by its id.
     */
    List<SizeTable> sizes(String id);
}
