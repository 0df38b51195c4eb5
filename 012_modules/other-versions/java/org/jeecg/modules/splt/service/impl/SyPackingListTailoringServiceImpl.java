/*
 * Service for cutting packing lists that stores a header row and its item rows together. Saving
 * and updating a header pass its items to add or update. These expand each item into one row per
 * size entry and derive quantity, price, weight and volume from the box count. They return the
 * summed box count, which the caller writes back to the header. Reads rebuild the same shape and
 * attach size tables numbered by sort.
 */
package org.jeecg.modules.splt.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import java.io.Serializable;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.List;

import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.spapl.entity.SizeTable;
import org.jeecg.modules.spapl.mapper.SyPreAssembledPackingListItemMapper;
import org.jeecg.modules.splt.entity.SyPackingListTailoring;
import org.jeecg.modules.splt.entity.SyPackingListTailoringItem;
import org.jeecg.modules.splt.mapper.SyPackingListTailoringItemMapper;
import org.jeecg.modules.splt.mapper.SyPackingListTailoringMapper;
import org.jeecg.modules.splt.service.ISyPackingListTailoringService;
import org.jeecg.modules.splt.vo.SyPackingListTailoringVo;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * @Description: SPLT 发货，剪裁装箱单表
 */
@Service
public class SyPackingListTailoringServiceImpl extends ServiceImpl<SyPackingListTailoringMapper, SyPackingListTailoring> implements ISyPackingListTailoringService {
	/**
	 * @Description: SPLT 发货，剪裁装箱单表
	 */
	@Autowired
	private SyPackingListTailoringMapper syPackingListTailoringMapper;
	/**
	 * @Description: SPLT 发货，剪裁装箱单明细表
	 */
	@Autowired
	private SyPackingListTailoringItemMapper syPackingListTailoringItemMapper;

	/**
	 * Reads upstream pre-assembled size tables, used here only by querySpaplId.
	 */
	@Autowired
	private SyPreAssembledPackingListItemMapper syPreAssembledPackingListItemMapper;

	/**
	 * Writes one row per size entry for each item and returns the sum of every item's boxNumber.
	 * All rows of one item share a fresh group id and link to header pid. The same item object is
	 * reused, so each insert takes the values set just before it, with a new id.
	 */
	BigDecimal add(List<SyPackingListTailoringItem> items,String pid){
		BigDecimal box = new BigDecimal(0);
		for(SyPackingListTailoringItem item:items){
			List<SizeTable> sizes = item.getSizeTables();
			item.setSyPackingListTailoringId(pid);
			BigDecimal boxNumber1 = item.getBoxNumber();
			box = box.add(boxNumber1);
			item.setGroupId(oConvertUtils.id());
			item.setDelFlag("0");
			for(SizeTable size :sizes){
				//数量
				BigDecimal boxNumber = boxNumber1.multiply(new BigDecimal(size.getProportion()));
				item.setTotal(boxNumber);
				item.setActualPackingQty(boxNumber);
				//计划数量
				item.setPlanQuantity(size.getQuantity());
				//尺寸
				item.setSize(size.getSize());
				//总价
				item.setTotalPrice(boxNumber.multiply(item.getUnitPrice()));
				//总净重
				//单件净重×数量÷每盒件数=盒子总数×单件净重
				boxNumber = boxNumber.divide(item.getPiecesBox(),6, BigDecimal.ROUND_HALF_UP);
				item.setTotalNetWeight(boxNumber.multiply(item.getNetWeight()));
				//总毛重
				//单件毛重*数量÷每盒件数=盒子总数*单件毛重
				item.setTotalGrossWeight(boxNumber.multiply(item.getGrossWeight()));
				//总体积
				BigDecimal volume = boxNumber.multiply(item.getOuterBoxHeight());
				volume = volume.multiply(item.getOuterBoxLength());
				volume = volume.multiply(item.getOuterBoxWidth());
				item.setTotalVolume(volume.divide(new BigDecimal(1000000)));
				//上游主表中的外箱尺码明细表id
				item.setSyPreAssembledPackingListItemId(size.getItemId());
				// Sort takes the num set by sort, so rows keep the 1-based order of the size list.
				item.setSort(size.getNum());
				item.setId(oConvertUtils.id());
				syPackingListTailoringItemMapper.insert(item);
			}
		}
		return box;
	}

	/**
	 * Recomputes the same per-size figures as add and returns the summed boxNumber in the same
	 * way. Each size row takes the stored id carried in its size entry. Rows flagged isAdd get a
	 * new id and the pid link and are inserted; the rest are updated by id. A new group id is set
	 * on every call.
	 */
	BigDecimal update(List<SyPackingListTailoringItem> items,String pid){
		BigDecimal box = new BigDecimal(0);
		for(SyPackingListTailoringItem item:items){
			List<SizeTable> sizes = item.getSizeTables();
			BigDecimal boxNumber1 = item.getBoxNumber();
			box = box.add(boxNumber1);
			 item.setGroupId(oConvertUtils.id());
			 item.setDelFlag("0");
			for(SizeTable size :sizes){
				//数量
				BigDecimal boxNumber = boxNumber1.multiply(new BigDecimal(size.getProportion()));
				item.setSize(size.getSize());
				item.setTotal(boxNumber);
				item.setActualPackingQty(boxNumber);
				//总价
				item.setTotalPrice(boxNumber.multiply(item.getUnitPrice()));
				//总净重
				boxNumber = boxNumber.divide(item.getPiecesBox(),6, BigDecimal.ROUND_HALF_UP);
				item.setTotalNetWeight(boxNumber.multiply(item.getNetWeight()));
				//总毛重
				item.setTotalGrossWeight(boxNumber.multiply(item.getGrossWeight()));
				//总体积
				BigDecimal volume = boxNumber.multiply(item.getOuterBoxHeight());
				volume = volume.multiply(item.getOuterBoxLength());
				volume = volume.multiply(item.getOuterBoxWidth());
				item.setTotalVolume(volume.divide(new BigDecimal(1000000)));
				//拿到之前查询带出来的明细id
				item.setId(size.getItemId());
				// The upstream item link is copied from the stored row with this id, not taken
				// from the request, and is left empty when no row is stored under this id.
				SyPackingListTailoringItem splt = item.getId() == null ? null : syPackingListTailoringItemMapper.selectById(item.getId());
				//上游主表中的外箱尺码明细表id
				item.setSyPreAssembledPackingListItemId(splt != null ? splt.getSyPreAssembledPackingListItemId() : null);
				if(item.getIsAdd()>0){
					item.setSyPackingListTailoringId(pid);
					item.setId(oConvertUtils.id());
					syPackingListTailoringItemMapper.insert(item);
				}else {
					syPackingListTailoringItemMapper.updateById(item);
				}
			}
		}
		return box;
	}

	/**
	 * 订单号
	 * @return
	 */
	String randomStr(){
		// Builds CY, today's date as yyyyMMdd, then one more than the count of headers whose
		// create_time contains today's yyyy-MM-dd. The database pads that number to six digits, so
		// four such rows give the tail 000005. getOne returns the count through the id column.
		SimpleDateFormat sf = new SimpleDateFormat("yyyyMMdd");
		QueryWrapper<SyPackingListTailoring> queryWrapperCount = new QueryWrapper<>();
		queryWrapperCount.like("create_time",new SimpleDateFormat("yyyy-MM-dd").format(System.currentTimeMillis()));
		queryWrapperCount.select("lpad(count(0)+1,6,0) as id");
		return "CY"+sf.format(System.currentTimeMillis())+getOne(queryWrapperCount).getId();
	}

	@Override
	@Transactional
	public SyPackingListTailoring saveMain2(SyPackingListTailoring syPackingListTailoring) {
		List<SyPackingListTailoringItem> syPackingListTailoringItemList = syPackingListTailoring.getSyPackingListTailoringItemList();
		// Flags start at 0 and the order number is made before insert, so the insert assigns the
		// id that add links items to. The second updateById only stores totalBoxes.
		syPackingListTailoring.setDelFlag("0");
		syPackingListTailoring.setPushState("0");
		syPackingListTailoring.setStatus("0");
		syPackingListTailoring.setOrderNumber(randomStr());
		syPackingListTailoringMapper.insert(syPackingListTailoring);
		if(syPackingListTailoring.getSyPackingListTailoringItemList()!=null) {
			BigDecimal box = add(syPackingListTailoring.getSyPackingListTailoringItemList(),syPackingListTailoring.getId());
			syPackingListTailoring.setTotalBoxes(box);
			syPackingListTailoringMapper.updateById(syPackingListTailoring);
		}
		return syPackingListTailoring;
	}

	@Override
	@Transactional
	public List<SyPackingListTailoring> saveList(List<SyPackingListTailoring> syPackingListTailoring) {
		// Each header is inserted as a new row: its id is cleared so a new one is generated, the
		// push marker is set to y and a fresh order number is taken. Items are copied as given,
		// without the size expansion of add.
		for (SyPackingListTailoring splt: syPackingListTailoring) {
			splt.setWhetherCloudFactoryPush("y");
			splt.setId(null);
			splt.setOrderNumber(randomStr());
			syPackingListTailoringMapper.insert(splt);
			for(SyPackingListTailoringItem item : splt.getSyPackingListTailoringItemList()){
				item.setId(null);
				item.setSyPackingListTailoringId(splt.getId());
				 syPackingListTailoringItemMapper.insert(item);
			}
		}
		return syPackingListTailoring;
	}

	@Override
	@Transactional
	public SyPackingListTailoring updateMain2(SyPackingListTailoring syPackingListTailoring) {
		List<SyPackingListTailoringItem> syPackingListTailoringItemList = syPackingListTailoring.getSyPackingListTailoringItemList();
		//1.先更新主表信息
		syPackingListTailoringMapper.updateById(syPackingListTailoring);

		// The header's existing item rows are deleted by main id before update writes the incoming
		// rows.
		syPackingListTailoringItemMapper.deleteByMainId(syPackingListTailoring.getId());
		if(syPackingListTailoring.getSyPackingListTailoringItemList()!=null) {
			BigDecimal box = update(syPackingListTailoring.getSyPackingListTailoringItemList(),syPackingListTailoring.getId());
			syPackingListTailoring.setTotalBoxes(box);
			syPackingListTailoringMapper.updateById(syPackingListTailoring);
		}
		return syPackingListTailoring;
	}

	@Override
	@Transactional
	public void delMain(String id) {
		// Items are removed before their header, in the same transaction.
		syPackingListTailoringItemMapper.deleteByMainId(id);
		syPackingListTailoringMapper.deleteByMainId(id);
	}

	@Override
	@Transactional
	public void delBatchMain(Collection<? extends Serializable> idList) {
		// Each id is handled like delMain, items first, all within one transaction.
		for(Serializable id:idList) {
			syPackingListTailoringItemMapper.deleteByMainId(id.toString());
			syPackingListTailoringMapper.deleteByMainId(id.toString());
		}
	}

	@Override
	public SyPackingListTailoring querySpaplId(String id) {
		// Loads the list by its upstream pre-assembled id. Header sizes come from the upstream
		// list and each item's sizes from its group id, both numbered by sort.
		SyPackingListTailoring syPackingListTailoring = syPackingListTailoringMapper.querySpaplId(id);
		List<SizeTable> sizes = syPreAssembledPackingListItemMapper.querySizes2(syPackingListTailoring.getSyPreAssembledPackingListId());
		if(sizes.size()>0){
			syPackingListTailoring.setSizeTables(sort(sizes));
		}
		List<SyPackingListTailoringItem> items = syPackingListTailoringItemMapper.querySpaplItemId(id);
		if(items.size()>0){
			for (SyPackingListTailoringItem item:items) {
				item.setSizeTables(sort(syPreAssembledPackingListItemMapper.querySize2(item.getGroupId(),item.getSyPreAssembledPackingListId())));
			}
			syPackingListTailoring.setSyPackingListTailoringItemList(items);
		}
		return syPackingListTailoring;
	}

	@Override
	public SyPackingListTailoring queryId(String id) {
		// Unlike querySpaplId, sizes here come from this list's own item rows, both for the header
		// and per group id.
		SyPackingListTailoring syPackingListTailoring = syPackingListTailoringMapper.selectById(id);
		List<SyPackingListTailoringItem> items = syPackingListTailoringItemMapper.queryId(id);
		List<SizeTable> size = syPackingListTailoringItemMapper.sizes(syPackingListTailoring.getId());
		syPackingListTailoring.setSizeTables(size);
		for (SyPackingListTailoringItem item:items){
			//查询尺码
			item.setSizeTables( syPackingListTailoringItemMapper.size(item.getGroupId(),item.getSyPackingListTailoringId()));
		}
		syPackingListTailoring.setSyPackingListTailoringItemList(items);
		return syPackingListTailoring;
	}

	@Override
	public IPage<SyPackingListTailoringVo> selectList(IPage<SyPackingListTailoringVo> page, QueryWrapper<SyPackingListTailoringVo> queryWrapper) {
		// Passes paging and conditions straight to the mapper and returns the page it fills.
		return syPackingListTailoringMapper.selectList(page,queryWrapper);
	}

	/**
	 * Numbers the entries 1, 2, 3 and so on in list order, in place, and returns the same list;
	 * add copies these numbers into sort.
	 */
	public List<SizeTable> sort(List<SizeTable> sizes){
		int i = 0;
		for (SizeTable siz:sizes) {
			siz.setNum(++i);
		}
		return sizes;
	}
}
