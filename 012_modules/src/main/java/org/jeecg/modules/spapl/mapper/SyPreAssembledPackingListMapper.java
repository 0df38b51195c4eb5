package org.jeecg.modules.spapl.mapper;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.baomidou.mybatisplus.core.metadata.IPage;

import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.jeecg.modules.documents.shippingDetails.entity.VO.SyShippingDetailsVo;
import org.jeecg.modules.spapl.entity.SyPreAssembledPackingList;
import org.jeecg.modules.spapl.vo.PackingHeaderVo;
import org.jeecg.modules.spapl.vo.SyPreAssembledPackingListVo;

/**
 * @Description: sy_preassembled_packing_list
 */
public interface SyPreAssembledPackingListMapper extends BaseMapper<SyPreAssembledPackingList> {

	/**
	 * 查询装箱单信息
	 *
	 * @param id 主键ID
	 * @return SyPreAssembledPackingList
	 */
	SyPreAssembledPackingList selectSyShippingDetailsData(@Param("id") String id, @Param("groupId") String groupId);

	/**
	 *	删除数据
	 *
	 * @param id
	 * @return
	 */
	Integer deleteId(String id);

	/**
	 * 动态分页查询装箱单回显数据
	 * @param page 分页查询
	 * @param syPreAssembledPackingListVoQueryWrapper 条件
	 */
	IPage<SyPreAssembledPackingListVo> selectPage(IPage<SyPreAssembledPackingListVo> page, @Param("ew") QueryWrapper<SyPreAssembledPackingListVo> syPreAssembledPackingListVoQueryWrapper);

	/**
	 * 推送数据
	 *
	 * @param id 预装箱主表ID
	 */
	PackingHeaderVo pushData(String id);

    /**
     * The array is bound as list, so a foreach in the XML must use collection list.
     */
    List<PackingHeaderVo> pushDataBatch(@Param("list")String[] ids);

    /**
     * The wrapper must stay bound as ew. MyBatis-Plus uses that name to insert the wrapper's
     * conditions into the SQL.
     */
    IPage<SyShippingDetailsVo> queryShippingDetails(IPage<SyShippingDetailsVo> page, @Param("ew") QueryWrapper<SyShippingDetailsVo> queryWrapper);

    /**
     * The product name of a list as its declaration elements give it.
     */
    SyPreAssembledPackingList selectByOneId(String id);
}
