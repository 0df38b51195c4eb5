/*
 * Creates, edits, deletes and reads fabric packing lists, each a header row with item rows, and
 * draws down the shipping detail lines those items come from. saveMain inserts the header, then
 * for each item updates the referenced shipping detail line and inserts the item under the
 * header's id. Deletes remove items before their header, and reads join a header to its items
 * through both mappers. Save, update and delete each run in one transaction.
 */
package org.jeecg.modules.splfi.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jeecg.modules.documents.shippingDetails.entity.SyShippingDetailsItem;
import org.jeecg.modules.documents.shippingDetails.entity.VO.SyShippingDetailsVo;
import org.jeecg.modules.documents.shippingDetails.mapper.SyShippingDetailsItemMapper;
import org.jeecg.modules.splfi.entity.SyPackingListFabric;
import org.jeecg.modules.splfi.entity.SyPackingListFabricItem;
import org.jeecg.modules.splfi.mapper.SyPackingListFabricItemMapper;
import org.jeecg.modules.splfi.mapper.SyPackingListFabricMapper;
import org.jeecg.modules.splfi.service.ISyPackingListFabricService;
import org.jeecg.modules.system.util.oConvertUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * @Description: 包装
 */
@Service
public class SyPackingListFabricServiceImpl extends ServiceImpl<SyPackingListFabricMapper, SyPackingListFabric> implements ISyPackingListFabricService {

	@Autowired
	private SyPackingListFabricMapper syPackingListFabricMapper;

	@Autowired
	private SyPackingListFabricItemMapper syPackingListFabricItemMapper;
	
	@Autowired
	private SyShippingDetailsItemMapper syShippingDetailsItemMapper;
	
	@Override
	@Transactional
	public SyPackingListFabric saveMain(SyPackingListFabric syPackingListFabric) {
		// A new header starts undeleted, with status "0" and a freshly generated document number,
		// whatever the caller sent in these fields.
		syPackingListFabric.setDelFlag("0");
		syPackingListFabric.setStatus("0");
		syPackingListFabric.setDocumentNo(oConvertUtils.getId());
		// The header is inserted before the loop because each item takes its id as the foreign
		// key.
		syPackingListFabricMapper.insert(syPackingListFabric);
		// Gives each distinct shipping detail item id one generated group id. For items on lines
		// A, A, B, the first two share a group id and the third gets another.
		Map<String, String> mapId = new HashMap<>();
		for(SyPackingListFabricItem entity:syPackingListFabric.getSyPackingListFabricItem()) {
			entity.setRemainingQuantity(entity.getInventoryQuantity());
			String key = entity.getSyShippingDetailsItemId();
			if(!mapId.containsKey(key)){
				mapId.put(key,oConvertUtils.getId());
			}
			entity.setGroupId(mapId.get(key));
			//外键设置
			entity.setSyPackingListFabricId(syPackingListFabric.getId());
			entity.setDelFlag("0");
			SyShippingDetailsItem detailsItem = syShippingDetailsItemMapper.selectById(entity.getSyShippingDetailsItemId());
			detailsItem.setIsReference(1);
			// Excess is computed from the surplus before it is reduced. With surplus 100 and
			// inventory 30, excess is -70 (70 still to pack) and surplus becomes 70.
			detailsItem.setExcessQuantity(entity.getInventoryQuantity().subtract(detailsItem.getSurplusQuantity()));
			detailsItem.setSurplusQuantity(detailsItem.getSurplusQuantity().subtract(entity.getInventoryQuantity()));
			// The line is reloaded and saved once per item, so two items on the same line draw its
			// surplus down twice.
			syShippingDetailsItemMapper.updateById(detailsItem);
			syPackingListFabricItemMapper.insert(entity);
		}
		return syPackingListFabric;
	}

	@Override
	@Transactional
	public SyPackingListFabric updateMain(SyPackingListFabric syPackingListFabric, List<SyPackingListFabricItem> syPackingListFabricItemList) {
		//1.修改主表
		syPackingListFabricMapper.updateById(syPackingListFabric);

		//2.子表数据
		//2.1删除子表数据
		syPackingListFabricItemMapper.deleteByMainId(syPackingListFabric.getId());
		//2.2添加子表数据
		for(SyPackingListFabricItem entity:syPackingListFabricItemList){
			//外键设置
			entity.setDelFlag("0");
			entity.setSyPackingListFabricId(syPackingListFabric.getId());
			// An isAdd above zero marks a row as new: its id is cleared so the insert gets a fresh
			// one. Every other row is updated under its existing id.
			if(entity.getIsAdd()>0) {
				entity.setId(null);
				syPackingListFabricItemMapper.insert(entity);
			}else {
				syPackingListFabricItemMapper.updateById(entity);
			}
		}
		return syPackingListFabric;
	}

	@Override
	@Transactional
	public void delMain(String id) {
		// Items go first, so no item is left pointing at a header that has been removed.
		syPackingListFabricItemMapper.deleteByMainId(id);
		syPackingListFabricMapper.deleteByMainId(id);
	}

	@Override
	@Transactional
	public void delBatchMain(Collection<? extends Serializable> idList) {
		// Each id is turned into a string for the mapper. An empty collection deletes nothing.
		for(Serializable id:idList) {
			syPackingListFabricItemMapper.deleteByMainId(id.toString());
			syPackingListFabricMapper.deleteByMainId(id.toString());
		}
	}

	@Override
	public IPage<SyShippingDetailsVo> queryShippingDetails(IPage<SyShippingDetailsVo> page, QueryWrapper<SyShippingDetailsVo> queryWrapper) {
		return syPackingListFabricMapper.queryShippingDetails(page,queryWrapper);
	}

	@Override
	public List<SyPackingListFabric> getSyShippingDetailsDatas(String[] ids) {
		List<SyPackingListFabric> syPackingListFabricList = syPackingListFabricMapper.getSyShippingDetailsData(ids);
		// row pairs each returned header with the id at the same position. The mapper must
		// therefore return headers in the order of ids, and no more of them than ids holds.
		int row = 0;
		for (SyPackingListFabric syPackingListFabric : syPackingListFabricList) {
			syPackingListFabric.setSyPackingListFabricItem(syPackingListFabricItemMapper.getSyShippingDetailsData(ids[row]));
			row++;
		}
		return syPackingListFabricList;
	}

	@Override
	public SyPackingListFabric getSyShippingDetailsData(String[] ids) throws ParseException {
		//将当前时间转换为日期
		String time = new SimpleDateFormat("yyyy-MM-dd").format(System.currentTimeMillis());
		SyPackingListFabric syPackingListFabric = new SyPackingListFabric();
		syPackingListFabric.setPreparedDate(new SimpleDateFormat("yyyy-MM-dd").parse(time));
		syPackingListFabric.setSyPackingListFabricItem(syPackingListFabricItemMapper.getSyShippingDetailsDatas(ids));
		return syPackingListFabric;
	}

	@Override
	public SyPackingListFabric selectById(String id) {
		SyPackingListFabric syPackingListFabric = syPackingListFabricMapper.selectById(id);
		// Unlike the generic lookup, this also loads the header's items, through selectByMainId2.
		syPackingListFabric.setSyPackingListFabricItem(syPackingListFabricItemMapper.selectByMainId2(id));
		return syPackingListFabric;
	}

}
