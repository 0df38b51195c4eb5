/*
 * Manages fabric packing lists, each a header with item rows that draw on shipping-detail items.
 * saveMain numbers and inserts the header, then for each item reserves quantity on its
 * shipping-detail row, copies order fields from it, inserts the item and finally writes the summed
 * quantity back to the header, all in one transaction. Updates and deletes work the same way:
 * header and items are changed together by the header id. The query methods hand off to mapper
 * queries, and getSyShippingDetailsData builds an unsaved header with items from chosen shipping
 * details.
 */
package org.jeecg.modules.splfi.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import java.io.Serializable;
import java.math.BigDecimal;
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
		SimpleDateFormat sf = new SimpleDateFormat("yyMMdd");
		// 设置查询条件
		QueryWrapper<SyPackingListFabric> queryWrapperCount = new QueryWrapper<SyPackingListFabric>();
		// Matching create_time against the current day's yyyy-MM-dd text limits the count to
		// headers created today.
		queryWrapperCount.like("create_time", new SimpleDateFormat("yyyy-MM-dd").format(System.currentTimeMillis()));
		// The count of today's headers plus one is left-padded with zeros to six characters and
		// returned in the id column, so four existing headers give "000005".
		queryWrapperCount.select("lpad(count(0)+1,6,0) as id");
		// 获取数据库中实体
		SyPackingListFabric sequence = this.getOne(queryWrapperCount);
		String dateNo = "ML" + sf.format(System.currentTimeMillis()) + sequence.getId(); // ML191213222222
		// 设置单据编号
		syPackingListFabric.setDelFlag("0");
		syPackingListFabric.setStatus("0");
		syPackingListFabric.setDocumentNo(dateNo);
		// The header is inserted before the loop so its id can be set as each item's foreign key;
		// quantity totals follow in a second update.
		syPackingListFabricMapper.insert(syPackingListFabric);
		// Maps each shipping-detail item id to one generated group id, so items packed from the
		// same detail share a group: two items from detail A and one from B give two group ids.
		Map<String, String> mapId = new HashMap<>();
		BigDecimal total = new BigDecimal("0");
		for(SyPackingListFabricItem entity:syPackingListFabric.getSyPackingListFabricItem()) {
			// A new item starts with its whole inventory quantity still remaining.
			entity.setRemainingQuantity(entity.getInventoryQuantity());
			total = total.add(entity.getInventoryQuantity());
			String key = entity.getSyShippingDetailsItemId();
			if(!mapId.containsKey(key)){
				mapId.put(key,oConvertUtils.getId());
			}
			entity.setGroupId(mapId.get(key));
			entity.setSyPackingListFabricId(syPackingListFabric.getId());
			entity.setDelFlag("0");
			// 更新发货明细
			SyShippingDetailsItem detailsItem = syShippingDetailsItemMapper.selectById(entity.getSyShippingDetailsItemId());
			detailsItem.setIsReference(1);
			// Excess is computed from the surplus before the packed quantity is taken out of it,
			// e.g. 30 - 100 = -70, and the surplus becomes 100 - 30 = 70.
			detailsItem.setExcessQuantity(entity.getInventoryQuantity().subtract(detailsItem.getSurplusQuantity()));
			detailsItem.setSurplusQuantity(detailsItem.getSurplusQuantity().subtract(entity.getInventoryQuantity()));
			//补充字段
			entity.setSalesman(detailsItem.getSalesman());
			entity.setSalesDepartment(detailsItem.getSalesDepartment());
			entity.setPreDeliveryDate(detailsItem.getPreDeliveryDate());
			entity.setOrderNumber(detailsItem.getOrderNumber());
			entity.setSmallPo(detailsItem.getSmallPo());
			entity.setDistributionPoint(detailsItem.getDistributionPoint());
			entity.setPurOrSubOrder(detailsItem.getPurOrSubOrder());
			entity.setFactoryUnitPrice(detailsItem.getFactoryUnitPrice());
			// The shipping detail is written before the item, inside the same transaction, so a
			// failure on either rolls back both.
			syShippingDetailsItemMapper.updateById(detailsItem);
			syPackingListFabricItemMapper.insert(entity);
		}
		// The total is the sum of the items' inventory quantities, e.g. 30 and 45 give 75, and it
		// also seeds the header's remaining quantity.
		syPackingListFabric.setQuantity(total);
		syPackingListFabric.setRemainingQuantity(total);
		syPackingListFabricMapper.updateById(syPackingListFabric);
		return syPackingListFabric;
	}

	@Override
	@Transactional
	public SyPackingListFabric updateMain(SyPackingListFabric syPackingListFabric,List<SyPackingListFabricItem> syPackingListFabricItemList) {
			syPackingListFabricMapper.updateById(syPackingListFabric);
			
			//1.先删除子表数据
			syPackingListFabricItemMapper.deleteByMainId(syPackingListFabric.getId());
			
			//2.子表数据重新保存
			for(SyPackingListFabricItem entity:syPackingListFabricItemList) {
				//外键设置
				entity.setDelFlag("0");
				entity.setSyPackingListFabricId(syPackingListFabric.getId());
				// Rows flagged as added get their id cleared so insert makes a new one; the rest
				// are updated by their existing id.
				if(entity.getIsAdd()>0){
					entity.setId(null);
					syPackingListFabricItemMapper.insert(entity);
				}else{
					syPackingListFabricItemMapper.updateById(entity);
				}
			}
			return syPackingListFabric;
	}

	@Override
	@Transactional
	public void delMain(String id) {
		// Items go before their header, and the batch version repeats this pair once per id.
		syPackingListFabricItemMapper.deleteByMainId(id);
		syPackingListFabricMapper.deleteByMainId(id);
	}

	@Override
	@Transactional
	public void delBatchMain(Collection<? extends Serializable> idList) {
        	for (Serializable id:idList) {
			syPackingListFabricItemMapper.deleteByMainId(id.toString());
			syPackingListFabricMapper.deleteByMainId(id.toString());
		}
	}

	@Override
	public IPage<SyShippingDetailsVo> queryShippingDetails(IPage<SyShippingDetailsVo> page, QueryWrapper<SyShippingDetailsVo> queryWrapper) {
		// Paging and filters are passed unchanged to the mapper's own shipping-details query.
		return syPackingListFabricMapper.queryShippingDetails(page,queryWrapper);
	}

	@Override
	public List<SyPackingListFabric> getSyShippingDetailsDatas(String[] ids) {
		return null;
	}


	@Override
	public SyPackingListFabric getSyShippingDetailsData(String[] ids, String[] groupIds) throws ParseException {
		// Formatting today's date and parsing it back leaves a Date at midnight, with no time of
		// day.
		String time = new SimpleDateFormat("yyyy-MM-dd").format(System.currentTimeMillis());
		SyPackingListFabric syPackingListFabric = syPackingListFabricMapper.getSyShippingDetailsData(ids);
		// 制单日期只保留当天日期部分
		syPackingListFabric.setPreparedDate(new SimpleDateFormat("yyyy-MM-dd").parse(time));
		System.out.println("ids的数据为:\t" + ids[0] + "\ngroupIds为:\t" + groupIds[0]);
		// Items are chosen by both the shipping-detail ids and the group ids, and the method reads
		// the first element of each array, so neither may be empty.
		syPackingListFabric.setSyPackingListFabricItem(syPackingListFabricItemMapper.getSyShippingDetailsDatas(ids,groupIds));
		return syPackingListFabric;
	}

	@Override
	public SyPackingListFabric selectById(String id) {
		SyPackingListFabric syPackingListFabric = syPackingListFabricMapper.selectById(id);
		// The header is read first, then its items are loaded through selectByMainId2 and attached
		// to it.
		syPackingListFabric.setSyPackingListFabricItem(syPackingListFabricItemMapper.selectByMainId2(id));
		return syPackingListFabric;
	}

	@Override
	public IPage<SyPackingListFabric> selectPage(IPage<SyPackingListFabric> page, QueryWrapper<SyPackingListFabric> queryWrapper) {
		// Paging goes through the mapper's queryMain rather than the default page query.
		return syPackingListFabricMapper.queryMain(page,queryWrapper);
	}

}
