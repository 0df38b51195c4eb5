/*
 * Keeps assembled packing lists and their item rows in step with the shipping-detail rows they
 * draw quantity from. Saving inserts the header, then expands each submitted item into one stored
 * row per size entry, computing totals, weights and volume. Each row's total is subtracted from
 * the linked shipping detail's surplus. Updating first adds the stored rows' totals back, deletes
 * the rows by main id, then reapplies the same expansion. Deleting returns quantities to the
 * surplus and flags linked letter-deposit items with del_flag 1, and also their header once it has
 * no live items left. The other methods read headers, items and sizes through the mappers, mark
 * documents submitted, and copy shipping-detail fields onto headers.
 */
package org.jeecg.modules.spapl.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.UpdateWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import java.io.Serializable;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.List;

import org.jeecg.common.exception.JeecgBootException;
import org.jeecg.modules.documents.letterDeposit.entity.SyLetterDepositItem;
import org.jeecg.modules.documents.letterDeposit.mapper.SyLetterDepositItemMapper;
import org.jeecg.modules.documents.letterDeposit.mapper.SyLetterDepositMapper;
import org.jeecg.modules.documents.shippingDetails.entity.SyShippingDetailsItem;
import org.jeecg.modules.documents.shippingDetails.entity.VO.SyShippingDetailsVo;
import org.jeecg.modules.documents.shippingDetails.mapper.SyShippingDetailsItemMapper;
import org.jeecg.modules.documents.shippingDetails.mapper.SyShippingDetailsMapper;
import org.jeecg.modules.spapl.entity.SizeTable;
import org.jeecg.modules.spapl.entity.SyPreAssembledPackingList;
import org.jeecg.modules.spapl.entity.SyPreAssembledPackingListItem;
import org.jeecg.modules.spapl.mapper.SyPreAssembledPackingListItemMapper;
import org.jeecg.modules.spapl.mapper.SyPreAssembledPackingListMapper;
import org.jeecg.modules.spapl.service.ISyPreAssembledPackingListService;
import org.jeecg.modules.spapl.vo.PackingHeaderVo;
import org.jeecg.modules.spapl.vo.PackingLineVo;
import org.jeecg.modules.spapl.vo.SyPreAssembledPackingListVo;
import org.jeecg.modules.system.util.oConvertUtils;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * @Description: 组装装箱单表
 */
@Service
public class SyPreAssembledPackingListServiceImpl extends ServiceImpl<SyPreAssembledPackingListMapper, SyPreAssembledPackingList> implements ISyPreAssembledPackingListService {
	@Autowired
	private SyPreAssembledPackingListMapper syPreAssembledPackingListMapper;
	@Autowired
	private SyPreAssembledPackingListItemMapper syPreAssembledPackingListItemMapper;
	@Autowired
	private SyShippingDetailsMapper syShippingDetailsMapper;
	@Autowired
	private SyShippingDetailsItemMapper syShippingDetailsItemMapper;
	/**
	 * The letter-deposit mappers are used by delMain and typeConversion to keep letter-deposit
	 * rows aligned with packing items.
	 */
	@Autowired
	private SyLetterDepositItemMapper syLetterDepositItemMapper;
	@Autowired
	private SyLetterDepositMapper syLetterDepositMapper;

	/**
	 * Stores each item once per entry of its size table and returns the sum of the items' box
	 * numbers, which saveMain2 writes as totalBoxes. item1 is the same object as item, so each
	 * size pass overwrites its fields and gives it a fresh id before insert, yielding one row per
	 * size. groupId is set once per item, so all rows of one item share it.
	 */
	BigDecimal add(List<SyPreAssembledPackingListItem> items, String pid) {
		BigDecimal box = new BigDecimal(0);
		for (SyPreAssembledPackingListItem item : items) {
			List<SizeTable> sizes = item.getSizeTables();
			item.setSyPreAssembledPackingListId(pid);
			BigDecimal boxNumber1 = item.getBoxNumber();
			// This value is replaced by each size entry's quantity inside the loop.
			item.setActualPackingQty(item.getTotal());
			item.setGroupId(oConvertUtils.getId());
			box = box.add(boxNumber1);
			item.setDelFlag("0");
			BigDecimal boxNumber = new BigDecimal(0);

			for (SizeTable size : sizes) {
				SyPreAssembledPackingListItem item1 = item;
				// The per-size piece total is the box number times the size's proportion; for
				// example, 5 boxes at proportion 6 give 30.
				boxNumber = boxNumber1.multiply(new BigDecimal(size.getProportion()));
				item1.setTotal(boxNumber);
				item1.setRemainingQuantity(boxNumber);
				item1.setSize(size.getSize());
				item1.setActualPackingQty(size.getQuantity());
				item1.setTotalPrice(boxNumber.multiply(item1.getUnitPrice()));
				// Rounding is ROUND_HALF_UP, so the box count keeps six decimals. For
				// example, 30 pieces at 6 pieces per box gives 5.000000. A zero piecesBox throws
				// ArithmeticException.
				boxNumber = boxNumber.divide(item.getPiecesBox(), 6, BigDecimal.ROUND_HALF_UP);
				// From here boxNumber holds the box count rather than the piece count, so both
				// weights scale with boxes.
				item1.setTotalNetWeight(boxNumber.multiply(item1.getNetWeight()));
				item1.setTotalGrossWeight(boxNumber.multiply(item1.getGrossWeight()));
				BigDecimal volume = boxNumber.multiply(item1.getOuterBoxHeight());
				volume = volume.multiply(item1.getOuterBoxLength());
				volume = volume.multiply(item1.getOuterBoxWidth());
				// Dividing by 1000000 always gives an exact decimal, so this divide with no scale
				// cannot throw; for example, 5 × 30 × 50 × 40 = 300000 gives 0.3.
				item1.setTotalVolume(volume.divide(new BigDecimal(1000000)));
				// The size entry's itemId is taken as the shipping-detail item id that the lookup
				// below uses. If no row is found, syItem is null and the getters throw, which
				// rolls back the caller's transaction.
				item1.setSyDeclarationElementsItemId(size.getItemId());
				item1.setSort(size.getNum());
				item1.setId(org.jeecg.common.util.oConvertUtils.id());
				SyShippingDetailsItem syItem = syShippingDetailsItemMapper.selectById(item1.getSyDeclarationElementsItemId());

				item1.setOmpoIdItem(syItem.getOmpoIdItem());
				item1.setOrderNumber(syItem.getOrderNumber());
				item1.setSpurOrSubOrder(syItem.getPurOrSubOrder());
				item1.setSyOrderDataItemId(syItem.getSyOrderDataItemId());
				item1.setSalesman(syItem.getSalesman());
				item1.setSalesDepartment(syItem.getSalesDepartment());
				syPreAssembledPackingListItemMapper.insert(item1);
				// Surplus drops by the row's piece total, and excess is recomputed as surplus
				// minus shipment quantity; for example, surplus 100, total 30 and shipment 50 give
				// surplus 70 and excess 20.
				syItem.setSurplusQuantity(syItem.getSurplusQuantity().subtract(item1.getTotal()));
				syItem.setExcessQuantity(syItem.getSurplusQuantity().subtract(syItem.getShipmentQuantity()));
				syShippingDetailsItemMapper.updateById(syItem);
			}
		}
		return box;
	}

	/**
	 * Applies edits in the same way as add, but here the size entry's itemId is the id of an
	 * existing packing item row. That stored row's syDeclarationElementsItemId links it back to
	 * its shipping detail. After the row is written, typeConversion pushes it to any matching
	 * letter-deposit item.
	 */
	BigDecimal update(List<SyPreAssembledPackingListItem> items, String pid) {
		BigDecimal box = new BigDecimal(0);
		for (SyPreAssembledPackingListItem item : items) {
			List<SizeTable> sizes = item.getSizeTables();
			BigDecimal boxNumber1 = item.getBoxNumber();
			item.setActualPackingQty(item.getTotal());
			item.setGroupId(oConvertUtils.getId());
			box = box.add(boxNumber1);
			item.setDelFlag("0");
			BigDecimal boxNumber = new BigDecimal(0);
			for (SizeTable size : sizes) {
				SyPreAssembledPackingListItem item1 = item;
				boxNumber = boxNumber1.multiply(new BigDecimal(size.getProportion()));
				item1.setSize(size.getSize());
				item1.setTotal(boxNumber);
				item1.setRemainingQuantity(boxNumber);
				item1.setTotalPrice(boxNumber.multiply(item1.getUnitPrice()));
				boxNumber = boxNumber.divide(item.getPiecesBox(), 6, BigDecimal.ROUND_HALF_UP);
				item1.setTotalNetWeight(boxNumber.multiply(item1.getNetWeight()));
				item1.setTotalGrossWeight(boxNumber.multiply(item1.getGrossWeight()));
				BigDecimal volume = boxNumber.multiply(item1.getOuterBoxHeight());
				volume = volume.multiply(item1.getOuterBoxLength());
				volume = volume.multiply(item1.getOuterBoxWidth());
				item1.setTotalVolume(volume.divide(new BigDecimal(1000000)));
				item1.setId(size.getItemId());
				// The shipping-detail link is read from the stored row, not from the submitted
				// item.
				SyPreAssembledPackingListItem storedRow = syPreAssembledPackingListItemMapper.selectById(item1.getId());
				String syDeclarationElementsItemId = storedRow.getSyDeclarationElementsItemId();
				item1.setSyDeclarationElementsItemId(syDeclarationElementsItemId);

				SyShippingDetailsItem syItem = syShippingDetailsItemMapper.selectById(item1.getSyDeclarationElementsItemId());
				item1.setOmpoIdItem(syItem.getOmpoIdItem());
				item1.setOrderNumber(syItem.getOrderNumber());
				item1.setSyOrderDataItemId(syItem.getSyOrderDataItemId());

				// Any positive isAdd inserts a new row under pid with a fresh id. Zero or less
				// updates the row whose id came from the size entry.
				if (item.getIsAdd() > 0) {
					item1.setSyPreAssembledPackingListId(pid);
					item1.setId(org.jeecg.common.util.oConvertUtils.id());
					syPreAssembledPackingListItemMapper.insert(item1);
				} else {
					syPreAssembledPackingListItemMapper.updateById(item1);
				}

				// Only this row's total is taken off the shipping detail's surplus, as on save.
				syItem.setSurplusQuantity(syItem.getSurplusQuantity().subtract(item1.getTotal()));
				syItem.setExcessQuantity(syItem.getSurplusQuantity().subtract(syItem.getShipmentQuantity()));
				syShippingDetailsItemMapper.updateById(syItem);
				// typeConversion runs after the insert or update, so it looks up the
				// letter-deposit item by the row's final id.
				this.typeConversion(item1);
			}
		}
		return box;
	}

	@Override
	@Transactional
	public SyPreAssembledPackingList saveMain2(SyPreAssembledPackingList syPreAssembledPackingList) {
		List<SyPreAssembledPackingListItem> syPreAssembledPackingListItemList = syPreAssembledPackingList.getSyPreAssembledPackingListItemList();
		SimpleDateFormat sf = new SimpleDateFormat("yyyyMMdd");
		QueryWrapper<SyPreAssembledPackingList> queryWrapperCount = new QueryWrapper<>();
		// The document number is "YCY", then today's yyyyMMdd, then the count of headers whose
		// create_time contains today's yyyy-MM-dd, plus 1 and left-padded to six digits. For
		// example, 4 earlier headers give suffix 000005.
		queryWrapperCount.like("create_time", new SimpleDateFormat("yyyy-MM-dd").format(System.currentTimeMillis()));
		queryWrapperCount.select("lpad(count(0)+1,6,0) as id");
		// The padded count comes back in the entity's id property because of the "as id" alias.
		SyPreAssembledPackingList sequence = this.getOne(queryWrapperCount);
		String dateNo = "YCY" + sf.format(System.currentTimeMillis()) + sequence.getId();

		syPreAssembledPackingList.setDocumentNo(dateNo);
		syPreAssembledPackingList.setDelFlag("0");
		syPreAssembledPackingList.setPushStatus("0");
		syPreAssembledPackingList.setStatus("0");
		// The header is inserted first so its generated id exists before add links items to it.
		// totalBoxes is then written by a second update.
		syPreAssembledPackingListMapper.insert(syPreAssembledPackingList);
		//更新主表插入组装装箱数
		if (syPreAssembledPackingList.getSyPreAssembledPackingListItemList() != null) {
			BigDecimal box = this.add(syPreAssembledPackingListItemList, syPreAssembledPackingList.getId());
			syPreAssembledPackingList.setTotalBoxes(box);
			syPreAssembledPackingListMapper.updateById(syPreAssembledPackingList);
		}

		return syPreAssembledPackingList;
	}

	@Override
	@Transactional
	public SyPreAssembledPackingList updateMain2(SyPreAssembledPackingList syPreAssembledPackingList) {
		// Only documents with status "0" may be changed; submitBatch sets status "1".
		String status = syPreAssembledPackingListMapper.selectById(syPreAssembledPackingList.getId()).getStatus();
		if (!status.equals("0")) {
			throw new JeecgBootException("单据已提交不能修改！");
		}
		List<SyPreAssembledPackingListItem> syPreAssembledPackingListItemList = syPreAssembledPackingList.getSyPreAssembledPackingListItemList();
		syPreAssembledPackingListMapper.updateById(syPreAssembledPackingList);

		// This pass runs before deleteByMainId and gives each live row's quantity back to the
		// surplus.
		List<SyPreAssembledPackingListItem> storedItems = syPreAssembledPackingListItemMapper.selectAll(syPreAssembledPackingList.getId());
		for (SyPreAssembledPackingListItem item : storedItems) {
			if (!"0".equals(item.getDelFlag())) {
				continue;
			}
			SyShippingDetailsItem syItem = syShippingDetailsItemMapper.selectById(item.getSyDeclarationElementsItemId());
			// For example, surplus 70 plus the row's total of 30 restores 100, reversing the
			// subtraction made when the row was stored.
			syItem.setSurplusQuantity(syItem.getSurplusQuantity().add(item.getTotal()));
			syItem.setExcessQuantity(syItem.getSurplusQuantity().subtract(syItem.getShipmentQuantity()));
			syShippingDetailsItemMapper.updateById(syItem);
		}

		// Runs after the surplus has been restored and before update applies the submitted rows.
		syPreAssembledPackingListItemMapper.deleteByMainId(syPreAssembledPackingList.getId());

		if (syPreAssembledPackingList.getSyPreAssembledPackingListItemList() != null) {
			// totalBoxes is recomputed from the submitted box numbers, not carried over from the
			// stored header.
			BigDecimal box = this.update(syPreAssembledPackingListItemList, syPreAssembledPackingList.getId());
			syPreAssembledPackingList.setTotalBoxes(box);
			syPreAssembledPackingListMapper.updateById(syPreAssembledPackingList);
		}

		return syPreAssembledPackingList;
	}

	@Override
	@Transactional
	public Integer delMain(String id) {
		QueryWrapper<SyPreAssembledPackingListItem> queryWrapperCount = new QueryWrapper<>();
		queryWrapperCount.select("id");
		queryWrapperCount.ne("del_Flag", "0");
		queryWrapperCount.eq("sy_Pre_Assembled_Packing_List_Id", id);
		List<Object> objs = syPreAssembledPackingListItemMapper.selectObjs(queryWrapperCount);

		syPreAssembledPackingListItemMapper.deleteByMainId(id);
		int row = syPreAssembledPackingListMapper.deleteId(id);

		List<SyPreAssembledPackingListItem> storedItems = syPreAssembledPackingListItemMapper.selectAll(id);
		for (SyPreAssembledPackingListItem item : storedItems) {
			// Rows flagged before this call are skipped; indexOf compares each item id against the
			// collected ids with equals.
			if (objs.indexOf(item.getId()) != -1) {
				continue;
			}
			SyShippingDetailsItem syItem = syShippingDetailsItemMapper.selectById(item.getSyDeclarationElementsItemId());
			syItem.setSurplusQuantity(syItem.getSurplusQuantity().add(item.getTotal()));
			syItem.setExcessQuantity(syItem.getSurplusQuantity().subtract(syItem.getShipmentQuantity()));
			syShippingDetailsItemMapper.updateById(syItem);
		}
		QueryWrapper queryWrapper = new QueryWrapper<>();
		queryWrapper.eq("sy_pre_assembled_packing_list_id", id);
		List<SyLetterDepositItem> syLetterDepositItem = syLetterDepositItemMapper.selectList(queryWrapper);
		if (syLetterDepositItem.size() > 0) {
			UpdateWrapper deleteFlagUpdate = new UpdateWrapper();
			deleteFlagUpdate.eq("sy_pre_assembled_packing_list_id", id);
			deleteFlagUpdate.set("del_flag", "1");
			syLetterDepositItemMapper.update((SyLetterDepositItem) null, deleteFlagUpdate);
			// The letter-deposit header to check comes from the first matched item. It is flagged
			// only when no live items with del_flag "0" remain under it.
			String letId = syLetterDepositItem.get(0).getSyLetterDepositId();
			queryWrapper = new QueryWrapper<>();
			queryWrapper.eq("sy_letter_deposit_id", letId);
			queryWrapper.eq("del_flag", "0");
			syLetterDepositItem = syLetterDepositItemMapper.selectList(queryWrapper);
			if (syLetterDepositItem.size() == 0) {
				UpdateWrapper wrapper11 = new UpdateWrapper();
				wrapper11.eq("id", letId);
				wrapper11.set("del_flag", "1");
				syLetterDepositMapper.update(null, wrapper11);
			}
		}
		return row;
	}

	@Override
	@Transactional
	public Integer delBatchMain(Collection<? extends Serializable> idList) {
		int row = 0;
		for (Serializable id : idList) {
			this.delMain(id.toString());
		}
		return row;
	}

	@Override
	public IPage<SyShippingDetailsVo> queryShippingDetails(IPage<SyShippingDetailsVo> page, QueryWrapper<SyShippingDetailsVo> queryWrapper) {
		return syPreAssembledPackingListMapper.queryShippingDetails(page, queryWrapper);
	}

	@Override
	public SyPreAssembledPackingList queryPageList3(String id, String gqroupId) {
		SyPreAssembledPackingList syPreAssembledPackingList = syPreAssembledPackingListMapper.selectSyShippingDetailsData(id, gqroupId);
		if (org.jeecg.common.util.oConvertUtils.isEmpty(syPreAssembledPackingList)) {
			return null;
		}
		List<SizeTable> sizes = null;
		List<SyPreAssembledPackingListItem> list = syPreAssembledPackingListItemMapper.selectSyShippingDetailsItemData(id, gqroupId);
		for (SyPreAssembledPackingListItem item : list) {
			sizes = syPreAssembledPackingListItemMapper.querySize(item.getSyDeclarationElementsId(), item.getGroupId());
			int row = 0;
			String planSize = "";
			for (SizeTable size : sizes) {
				// intValue drops any fraction, so a quantity of 10.5 shows as 10.
				planSize += size.getSize() + ":" + size.getQuantity().intValue() + "+";
				row++;
				size.setNum(row);
			}
			// Removes the trailing "+". An item with no sizes leaves planSize empty, so
			// substring(0, -1) throws StringIndexOutOfBoundsException.
			planSize = planSize.substring(0, planSize.length() - 1);
			item.setPlanSize(planSize);
			item.setSizeTables(sizes);
		}
		sizes = syPreAssembledPackingListItemMapper.querySizes(id, gqroupId);
		// Sizes and items are attached only when non-empty; otherwise the header keeps the lists
		// as they were loaded.
		if (sizes.size() > 0) {
			syPreAssembledPackingList.setSizeTables(sizes);
		}
		if (list.size() > 0) {
			syPreAssembledPackingList.setSyPreAssembledPackingListItemList(list);
		}
		return syPreAssembledPackingList;
	}

	@Override
	public IPage<SyPreAssembledPackingListVo> selectPage(IPage<SyPreAssembledPackingListVo> page, QueryWrapper<SyPreAssembledPackingListVo> queryWrapper) {
		return syPreAssembledPackingListMapper.selectPage(page, queryWrapper);
	}

	@Override
	public SyPreAssembledPackingList queryById(QueryWrapper<SyPreAssembledPackingList> queryWrapper) {
		SyPreAssembledPackingList syPreAssembledPackingList = syPreAssembledPackingListMapper.selectOne(queryWrapper);
		if (syPreAssembledPackingList != null) {
			// 尺码
			if (syPreAssembledPackingList.getId() != null) {
				syPreAssembledPackingList.setSizeTables(syPreAssembledPackingListItemMapper.querySizes2(syPreAssembledPackingList.getId()));
			}
		}
		SyPreAssembledPackingList stored = syPreAssembledPackingListMapper.selectByOneId(syPreAssembledPackingList.getId());

		syPreAssembledPackingList.setEnglishProductName(stored.getEnglishProductName());
		syPreAssembledPackingList.setProductName(stored.getProductName());

		return syPreAssembledPackingList;
	}

	@Override
	public PackingHeaderVo pushData(String id) {
		PackingHeaderVo vo = syPreAssembledPackingListMapper.pushData(id);
		List<PackingLineVo> lines = syPreAssembledPackingListItemMapper.pushData(id);
		if (lines.size() > 0) {
			vo.setLines(lines);
		}
		return vo;
	}

	@Override
	public List<PackingHeaderVo> pushDataBatch(String[] ids) {
		List<PackingHeaderVo> vo = syPreAssembledPackingListMapper.pushDataBatch(ids);
		int row = 0;
		for (PackingHeaderVo v : vo) {
			List<PackingLineVo> packingLineVoList = syPreAssembledPackingListItemMapper.pushData(ids[row]);
			if (packingLineVoList.size() > 0) {
				v.setLines(packingLineVoList);
			}
			row++;
		}
		return vo;
	}

	@Override
	@Transactional
	public String submitBatch(String[] ids) {
		for (String id : ids) {
			SyPreAssembledPackingList stored = syPreAssembledPackingListMapper.selectById(id);
			if (org.jeecg.common.util.oConvertUtils.isEmpty(stored)) {
				throw new JeecgBootException("未找到id:" + id + "对应的数据!");
			} else {
				stored.setStatus("1");
				syPreAssembledPackingListMapper.updateById(stored);
			}
		}
		return "提交成功";
	}

	@Override
	public String updateShipping() {
		QueryWrapper queryWrapper = new QueryWrapper<>();
		queryWrapper.groupBy("sy_pre_assembled_packing_list_id");
		List<SyPreAssembledPackingListItem> items = syPreAssembledPackingListItemMapper.selectList(queryWrapper);
		SyShippingDetailsItem syItem = null;
		SyPreAssembledPackingList main = null;
		for (SyPreAssembledPackingListItem item : items) {
			syItem = syShippingDetailsItemMapper.selectById(item.getSyDeclarationElementsItemId());
			if (syItem != null) {
				main = syPreAssembledPackingListMapper.selectById(item.getSyPreAssembledPackingListId());
				main.setCustomerAbbreviation(syItem.getCustomerAbbreviation());
				main.setOrderNumber(syItem.getOrderNumber());
				main.setSpurOrSubOrder(syItem.getPurOrSubOrder());
				main.setElementsId(syItem.getElementsId());
				main.setOmpoId(syItem.getOmpoId());
				syPreAssembledPackingListMapper.updateById(main);
			}
		}
		return "true";
	}

	@Override
	public SyLetterDepositItem typeConversion(SyPreAssembledPackingListItem syPreAssembledPackingListItem) {
		QueryWrapper queryWrapper = new QueryWrapper<>();
		queryWrapper.eq("sy_pre_assembled_packing_list_item_id", syPreAssembledPackingListItem.getId());
		SyLetterDepositItem syLetterDepositItem = syLetterDepositItemMapper.selectOne(queryWrapper);
		if (syLetterDepositItem != null) {
			String id = syLetterDepositItem.getId();
			BeanUtils.copyProperties((Object) syPreAssembledPackingListItem, syLetterDepositItem);
			syLetterDepositItem.setId(id);
			syLetterDepositItemMapper.updateById(syLetterDepositItem);
		}
		return syLetterDepositItem;
	}
}
