/*
 * Manages packing lists for fabric and accessory goods: a header row plus item rows expanded one
 * per size, linked to pre-assembled packing list items and to shipping order items. Creating goes
 * saveMain2 → randomStr for the document number → header insert → add, which writes one item row
 * per size and subtracts each row's quantity from the linked pre-assembled item's remaining
 * quantity. Updating goes updateMain2 → header update → deleteByMainId on items → update, which
 * inserts rows flagged as new, updates the rest and pushes those onto the matching shipping order
 * item through typeConversion. Deleting removes header and items, soft-deletes the linked shipping
 * order items, and soft-deletes the shipping order once none of its items remain. The query
 * methods rebuild size tables and number them with sort.
 */
package org.jeecg.modules.splt.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.UpdateWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import java.io.Serializable;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.List;

import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.documents.syShippingOrder.entity.SyShippingOrderItem;
import org.jeecg.modules.documents.syShippingOrder.mapper.SyShippingOrderItemMapper;
import org.jeecg.modules.documents.syShippingOrder.mapper.SyShippingOrderMapper;
import org.jeecg.modules.spapl.entity.SizeTable;
import org.jeecg.modules.spapl.entity.SyPreAssembledPackingList;
import org.jeecg.modules.spapl.entity.SyPreAssembledPackingListItem;
import org.jeecg.modules.spapl.mapper.SyPreAssembledPackingListItemMapper;
import org.jeecg.modules.spapl.mapper.SyPreAssembledPackingListMapper;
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
 * @ Description：面辅料装箱单主表
 */
@Service
public class SyPackingListTailoringServiceImpl extends ServiceImpl<SyPackingListTailoringMapper, SyPackingListTailoring> implements ISyPackingListTailoringService {

    @Autowired
    private SyPackingListTailoringMapper syPackingListTailoringMapper;
    @Autowired
    private SyPackingListTailoringItemMapper syPackingListTailoringItemMapper;
    /**
     * Read in add to deduct remaining quantities, and in querySpaplId to load size rows.
     */
    @Autowired
    private SyPreAssembledPackingListItemMapper syPreAssembledPackingListItemMapper;
    /**
     * Its reference flag is set in saveMain2; getOrderNumber reads order numbers from it.
     */
    @Autowired
    private SyPreAssembledPackingListMapper syPreAssembledPackingListMapper;
    /**
     * Only used by delMain, to soft-delete a shipping order left with no live items.
     */
    @Autowired
    private SyShippingOrderMapper syShippingOrderMapper;
    /**
     * Shipping order items are updated from packing rows in typeConversion and soft-deleted in
     * delMain.
     */
    @Autowired
    private SyShippingOrderItemMapper syShippingOrderItemMapper;

    /**
     * Writes the item rows of a new packing list and returns the sum of boxNumber over all items;
     * e.g. items with 10 and 5 boxes return 15. Each item gets the parent id, the elements id, a
     * fresh groupId shared by its size rows, and delFlag "0". boxNumber, unitPrice, piecesBox,
     * both weights and the three box dimensions must be non-null, since each is used in
     * arithmetic.
     */
    BigDecimal add(List<SyPackingListTailoringItem> syPackingListTailoringItemList, String pid, String elements_id) {
        BigDecimal box = new BigDecimal(0);
        for (SyPackingListTailoringItem splti : syPackingListTailoringItemList) {


            List<SizeTable> sizeTables = splti.getSizeTables();

            splti.setSyPackingListTailoringId(pid);
            splti.setElementsId(elements_id);
            BigDecimal boxFor = splti.getBoxNumber();
            box = box.add(boxFor);
            // One groupId per item ties its size rows together; queryId later fetches each item's
            // sizes by this groupId.
            splti.setGroupId(oConvertUtils.id());
            splti.setDelFlag("0");
            //箱数*配比 --》算总数
            for (SizeTable s : sizeTables) {
                // splt is the same object as splti, not a copy: each size row overwrites the
                // item's fields and still becomes its own row because a fresh id is set before
                // each insert.
                SyPackingListTailoringItem splt = splti;
                // Pieces for this size are boxes × proportion, e.g. 8 boxes at proportion 6 give
                // 48; that figure becomes total and actual packing quantity, and at unit price 2.5
                // the total price is 120.0.
                BigDecimal quantity = boxFor.multiply(new BigDecimal(s.getProportion()));
                splt.setTotal(quantity);
                splt.setActualPackingQty(quantity);
                splt.setPlanQuantity(s.getQuantity());
                splt.setSize(s.getSize());
                splt.setTotalPrice(quantity.multiply(splt.getUnitPrice()));
                // Converts pieces back to boxes at scale 6 with ROUND_HALF_UP. For
                // example, 10 boxes × proportion 12 gives 120 pieces, and 120 / 12 pieces per box
                // gives 10.000000. piecesBox must be non-null and non-zero.
                quantity = quantity.divide(splti.getPiecesBox(), 6, BigDecimal.ROUND_HALF_UP);
                // From here quantity is in boxes, so each total weight is the per-box weight times
                // boxes.
                splt.setTotalNetWeight(quantity.multiply(splt.getNetWeight()));
                splt.setTotalGrossWeight(quantity.multiply(splt.getGrossWeight()));
                // Volume is boxes × height × length × width divided by 1000000; e.g. 10 boxes of
                // 50 × 40 × 30 give 600000 / 1000000 = 0.6. Dividing by a power of ten always
                // terminates, so this divide without a scale cannot throw.
                BigDecimal volume = quantity.multiply(splt.getOuterBoxHeight());
                volume = volume.multiply(splt.getOuterBoxLength());
                volume = volume.multiply(splt.getOuterBoxWidth());
                splt.setTotalVolume(volume.divide(new BigDecimal(1000000)));
                // Because splt and splti are one object, this size row's item id is also the id
                // the deduction below looks up.
                splt.setSyPreAssembledPackingListItemId(s.getItemId());
                splt.setSort(s.getNum());
                splt.setId(oConvertUtils.id());


                //扣减预装箱单明细的剩余数量
                SyPreAssembledPackingListItem priItem = syPreAssembledPackingListItemMapper.selectById(splti.getSyPreAssembledPackingListItemId());
                // The pre-assembled item must exist, or reading its remaining quantity throws.
                // getTotal is this size row's pieces, so a remaining 200 minus 48 leaves 152.
                priItem.setRemainingQuantity(priItem.getRemainingQuantity().subtract(splti.getTotal()));
                // Salesman, department and order number are copied from the pre-assembled item
                // onto the row before it is inserted.
                splt.setSalesman(priItem.getSalesman());
                splt.setSalesDepartment(priItem.getSalesDepartment());
                splt.setSpurOrSubOrder(priItem.getSpurOrSubOrder());
                syPreAssembledPackingListItemMapper.updateById(priItem);

                syPackingListTailoringItemMapper.insert(splt);
            }
        }
        return box;
    }

    /**
     * Rewrites the item rows of an edited packing list and returns the summed boxNumber, computing
     * quantity, price, weights and volume as add does. The row id comes from the size row's item
     * id; a stored row with that id, if found, supplies the pre-assembled item link.
     */
    BigDecimal update(List<SyPackingListTailoringItem> syPackingListTailoringItemList, String pid) {
        BigDecimal box = new BigDecimal(0);
        for (SyPackingListTailoringItem splti : syPackingListTailoringItemList) {


            List<SizeTable> sizeTables = splti.getSizeTables();
            BigDecimal boxFor = splti.getBoxNumber();
            box = box.add(boxFor);
            splti.setGroupId(oConvertUtils.id());
            splti.setDelFlag("0");
            //箱数*配比 --》算总数
            for (SizeTable s : sizeTables) {
                SyPackingListTailoringItem splt = splti;
                BigDecimal quantity = boxFor.multiply(new BigDecimal(s.getProportion()));
                splt.setSize(s.getSize());
                splt.setTotal(quantity);
                splt.setActualPackingQty(quantity);
                splt.setTotalPrice(quantity.multiply(splt.getUnitPrice()));
                quantity = quantity.divide(splti.getPiecesBox(), 6, BigDecimal.ROUND_HALF_UP);
                splt.setTotalNetWeight(quantity.multiply(splt.getNetWeight()));
                splt.setTotalGrossWeight(quantity.multiply(splt.getGrossWeight()));
                BigDecimal volume = quantity.multiply(splt.getOuterBoxHeight());
                volume = volume.multiply(splt.getOuterBoxLength());
                volume = volume.multiply(splt.getOuterBoxWidth());
                splt.setTotalVolume(volume.divide(new BigDecimal(1000000)));
                splt.setId(s.getItemId());

                SyPackingListTailoringItem splt1 = syPackingListTailoringItemMapper.selectById(splt.getId());
                if (splt1 != null) {
                    splt.setSyPreAssembledPackingListItemId(splt1.getSyPreAssembledPackingListItemId());
                }
                // isAdd above zero marks an item added during the edit: it gets the parent id and
                // a fresh id and is inserted. Existing rows keep their id, so updateById and the
                // shipping item lookup by tailoring_fabric_item_id both match it.
                if (splti.getIsAdd() > 0) {
                    splt.setSyPackingListTailoringId(pid);
                    splt.setId(oConvertUtils.id());

                    syPackingListTailoringItemMapper.insert(splt);
                } else {
                    syPackingListTailoringItemMapper.updateById(splt);
                    //同步到发货明细
                    typeConversion(splt);
                }
            }
        }
        return box;
    }

    /**
     * 生成单据编号：CY + 日期 + 当日序号
     */
    String randomStr() {
        SimpleDateFormat sf = new SimpleDateFormat("yyyyMMdd");
        QueryWrapper<SyPackingListTailoring> queryWrapperCount = new QueryWrapper<>();
        // Counts headers whose create_time text contains today's yyyy-MM-dd; lpad(count(0)+1,6,0)
        // turns e.g. 4 such rows into 000005, which is read back through the entity's id field.
        queryWrapperCount.like("create_time", new SimpleDateFormat("yyyy-MM-dd").format(System.currentTimeMillis()));
        queryWrapperCount.select("lpad(count(0)+1,6,0) as id");
        // getOne expects a single row, which the aggregate count always yields.
        return "CY" + sf.format(System.currentTimeMillis()) + getOne(queryWrapperCount).getId();
    }


    /**
     * 新增面辅料装箱单
     *
     * @param syPackingListTailoring 管理信息
     * @return 装箱单
     */
    @Override
    @Transactional
    public SyPackingListTailoring saveMain2(SyPackingListTailoring syPackingListTailoring) {
        syPackingListTailoring.getSyPackingListTailoringItemList();
        syPackingListTailoring.setDelFlag("0");
        syPackingListTailoring.setPushState("0");
        syPackingListTailoring.setStatus("0");

        syPackingListTailoring.setDocumentNo(randomStr());
        // Insert fills in the header id, which add then uses as the parent id of every item row.
        syPackingListTailoringMapper.insert(syPackingListTailoring);
        //修改预装箱单的引用状态
        UpdateWrapper<SyPreAssembledPackingList> uw = new UpdateWrapper<>();
        // Sets is_Reference to "2" on the pre-assembled list this packing list was built from.
        uw.set("is_Reference", "2");
        uw.eq("id", syPackingListTailoring.getSyPreAssembledPackingListId());
        syPreAssembledPackingListMapper.update(null, uw);

        //新增明细表
        if (syPackingListTailoring.getSyPackingListTailoringItemList() != null) {
            BigDecimal box = add(syPackingListTailoring.getSyPackingListTailoringItemList(), syPackingListTailoring.getId(),
                    syPackingListTailoring.getElementsId());
            // The header is saved a second time because the box total is known only after all
            // items are written; with a null item list, totalBoxes stays as submitted.
            syPackingListTailoring.setTotalBoxes(box);
            syPackingListTailoringMapper.updateById(syPackingListTailoring);
        }
        return syPackingListTailoring;
    }

    /**
     * 企业端新增
     *
     * @param syPackingListTailoring 管理信息
     * @return 装箱单列表
     */
    @Override
    @Transactional
    public List<SyPackingListTailoring> saveList(List<SyPackingListTailoring> syPackingListTailoring) {
        // Stores a batch of packing lists as new rows, each with a fresh id, a CY order number and
        // whetherCloudFactoryPush "y". Items are saved as given under the new header id, without
        // the per-size expansion of add. Every header must carry a non-null item list.
        for (SyPackingListTailoring ptm : syPackingListTailoring) {
            //修改字段
            ptm.setWhetherCloudFactoryPush("y");
            // Clearing the id makes insert generate a new one, so an incoming id is never reused;
            // items are treated the same way.
            ptm.setId(null);
            ptm.setOrderNumber(randomStr());
            syPackingListTailoringMapper.insert(ptm);
            for (SyPackingListTailoringItem ptmi : ptm.getSyPackingListTailoringItemList()) {
                ptmi.setId(null);
                ptmi.setSyPackingListTailoringId(ptm.getId());
                syPackingListTailoringItemMapper.insert(ptmi);
            }
        }
        return syPackingListTailoring;
    }


    /**
     * 修改面辅料装箱单
     *
     * @param syPackingListTailoring 管理信息
     * @return 装箱单
     */
    @Override
    @Transactional
    public SyPackingListTailoring updateMain2(SyPackingListTailoring syPackingListTailoring) {
        //第一步：修改主表数据
        syPackingListTailoring.getSyPackingListTailoringItemList();

        syPackingListTailoringMapper.updateById(syPackingListTailoring);
        //第二步：先删除子表数据
         syPackingListTailoringItemMapper.deleteByMainId(syPackingListTailoring.getId());
        //第三步：子表数据重新写入
        if (syPackingListTailoring.getSyPackingListTailoringItemList() != null) {
            // update reuses each size row's item id, so surviving rows come back under their old
            // ids and keep their shipping order link; if the item list is null, the items stay
            // deleted and totalBoxes is unchanged.
            BigDecimal box = update(syPackingListTailoring.getSyPackingListTailoringItemList(), syPackingListTailoring.getId());
            syPackingListTailoring.setTotalBoxes(box);
            syPackingListTailoringMapper.updateById(syPackingListTailoring);
        }
        return syPackingListTailoring;
    }

    /**
     * 删除面辅料装箱单
     *
     * @param id 主键
     */
    @Override
    @Transactional
    public void delMain(String id) {
        //子表数据更新状态
        syPackingListTailoringItemMapper.deleteByMainId(id);
        //主表数据更新状态
        syPackingListTailoringMapper.deleteByMainId(id);


        // Shipping order items point back to the packing list through tailoring_Fabric_Id; with
        // none, there is nothing to cascade.
        QueryWrapper<SyShippingOrderItem> sySOIW = new QueryWrapper<>();
        sySOIW.eq("tailoring_Fabric_Id", id);
        // Several shipping items may carry this packing list id; the first one supplies the parent
        // shipping order.
        List<SyShippingOrderItem> linkedItems = syShippingOrderItemMapper.selectList(sySOIW);
        SyShippingOrderItem syShippingOrderItem = linkedItems.isEmpty() ? null : linkedItems.get(0);
        if (syShippingOrderItem == null) {
            //为空，则直接返回
            return;
        }
        //删除明细数据
        UpdateWrapper sysoiUW = new UpdateWrapper();
        // Soft-deletes every shipping item of this packing list by setting del_flag to "1", not
        // only the first one found.
        sysoiUW.eq("tailoring_Fabric_Id", id);
        sysoiUW.set("del_flag", "1");
        syShippingOrderItemMapper.update(null, sysoiUW);
        //再判断是否为唯一明细数据,是则删除父表数据
        sySOIW = new QueryWrapper<>();
        sySOIW.eq("del_flag", "0");
        // syShippingOrderItemId holds the parent shipping order id: it is matched against
        // sy_Shipping_Order_Item_Id on items and against id on the shipping order. Only live items
        // (del_flag "0") are counted, so the order is soft-deleted once the items just flagged
        // were its last.
        sySOIW.eq("sy_Shipping_Order_Item_Id", syShippingOrderItem.getSyShippingOrderItemId());
        List<SyShippingOrderItem> syShippingOrderItems = syShippingOrderItemMapper.selectList(sySOIW);
        if (syShippingOrderItems.size() < 1) {
            sysoiUW = new UpdateWrapper();
            sysoiUW.eq("id", syShippingOrderItem.getSyShippingOrderItemId());
            sysoiUW.set("del_flag", "1");
            syShippingOrderMapper.update(null, sysoiUW);
        }
    }

    /**
     * 批量删除面辅料装箱单
     *
     * @param idList 主键集合
     */
    @Override
    @Transactional
    public void delBatchMain(Collection<? extends Serializable> idList) {
        // delMain is called on this object, so the Spring proxy starts no separate transaction for
        // it; all ids are deleted in this method's transaction, and a runtime exception on any id
        // rolls back the whole batch.
        for (Serializable id : idList) {
            delMain(id.toString());
        }
    }

    @Override
    public SyPackingListTailoring querySpaplId(String id) {
        // Returns null when no header matches; otherwise the header's size tables come from its
        // pre-assembled list and are numbered from 1.
        SyPackingListTailoring splt = syPackingListTailoringMapper.querySpaplId(id);
        if (splt == null) return null;
        //设置尺码
        List<SizeTable> sizeTables = syPreAssembledPackingListItemMapper.querySizes2(splt.getSyPreAssembledPackingListId());
        if (sizeTables.size() > 0) {
            //设置序号
            splt.setSizeTables(sort(sizeTables));
        }
        List<SyPackingListTailoringItem> spapl = syPackingListTailoringItemMapper.querySpaplItemId(id);
        if (spapl.size() > 0) {
            for (SyPackingListTailoringItem splti : spapl) {
                //根据groupId 和 外键id查询
                splti.setSizeTables(sort(syPreAssembledPackingListItemMapper.querySize2(splti.getGroupId(), splti.getSyPreAssembledPackingListId())));
                String planSize = "";
                //循环加入尺码属性
                for (SizeTable sizeTable : splti.getSizeTables()) {
                    // Builds size:quantity pairs joined by +, e.g. S with 10 and M with 20 give
                    // S:10+M:20 once the trailing + is cut; with no sizes the string stays empty,
                    // and the isEmpty check keeps substring from getting length -1.
                    planSize += sizeTable.getSize() + ":" + sizeTable.getQuantity() + "+";
                }
                splti.setPlanSize(planSize.isEmpty() ? planSize : planSize.substring(0, planSize.length() - 1));
            }
            splt.setSyPackingListTailoringItemList(spapl);
        }
        return splt;
    }

    @Override
    public SyPackingListTailoring queryId(String id) {
        //获取主表数据
        SyPackingListTailoring syPackingListTailoring = syPackingListTailoringMapper.getMainId(id);
        //主子表关联查询子表数据
        List<SyPackingListTailoringItem> syPackingListTailoringItemById = syPackingListTailoringItemMapper.queryId(id);
        // The header must exist, since its id is read without a null check. Header sizes are read
        // by header id and each item's sizes by its groupId and parent id, unlike querySpaplId,
        // which reads them from the pre-assembled list and numbers them.
        List<SizeTable> sizeTableS = syPackingListTailoringItemMapper.sizes(syPackingListTailoring.getId());
        syPackingListTailoring.setSizeTables(sizeTableS);

        for (SyPackingListTailoringItem syPackingListTailoringItem : syPackingListTailoringItemById) {
            syPackingListTailoringItem.setSizeTables(syPackingListTailoringItemMapper.size(syPackingListTailoringItem.getGroupId(), syPackingListTailoringItem.getSyPackingListTailoringId()));
        }
        syPackingListTailoring.setSyPackingListTailoringItemList(syPackingListTailoringItemById);

        return syPackingListTailoring;
    }

    @Override
    public IPage<SyPackingListTailoringVo> selectList(IPage<SyPackingListTailoringVo> page, QueryWrapper<SyPackingListTailoringVo> queryWrapper) {
        // Paging and filtering are delegated to the mapper's selectList2 query, which fills the
        // given page.
        return syPackingListTailoringMapper.selectList2(page, queryWrapper);
    }

    /**
     * Numbers the rows in list order by setting num in place and returns the same list, so three
     * sizes get 1, 2 and 3.
     */
    public List<SizeTable> sort(List<SizeTable> sizeTables) {
        int i = 0;
        for (SizeTable sizeTable : sizeTables) {
            i++;
            sizeTable.setNum(i);
        }
        return sizeTables;
    }

    /**
     * 根据面辅料明细数据 进行数据转换 到发货明细中
     *
     * @param syPackingListTailoringItem 面辅料装箱单-子表
     * @return 更新后的发货明细，未找到时为null
     */
    @Override
    public SyShippingOrderItem typeConversion(SyPackingListTailoringItem syPackingListTailoringItem) {
        //根据面辅料明细数据的id进行查询
        QueryWrapper<SyShippingOrderItem> queryWrapper = new QueryWrapper<>();
        // Finds the shipping item created from this packing row; selectOne throws if more than one
        // row matches.
        queryWrapper.eq("tailoring_fabric_item_id", syPackingListTailoringItem.getId());
        SyShippingOrderItem syShippingOrderItem = syShippingOrderItemMapper.selectOne(queryWrapper);
        System.out.println("syShippingOrderItem的数据为\n" + syShippingOrderItem);
        if (syShippingOrderItem == null) {
            //为空，则直接返回
            return null;
        }
        // Copies the row's computed totals onto the shipping item: boxes, volume, pieces as number
        // and both weights, plus order data, unit price and the links back to the row and its
        // header. readyFabric is set to a fixed literal.
        syShippingOrderItem.setBoxNumber(syPackingListTailoringItem.getBoxNumber());
        syShippingOrderItem.setVolume(syPackingListTailoringItem.getTotalVolume());
        syShippingOrderItem.setNumber(syPackingListTailoringItem.getTotal());
        syShippingOrderItem.setGrossWeight(syPackingListTailoringItem.getTotalGrossWeight());
        syShippingOrderItem.setNetWeight(syPackingListTailoringItem.getTotalNetWeight());
        syShippingOrderItem.setSmailPo(syPackingListTailoringItem.getSmallPo());
        syShippingOrderItem.setStyleNumber(syPackingListTailoringItem.getStyleNo());
        syShippingOrderItem.setDistributionPoint(syPackingListTailoringItem.getDistributionPoint());
        syShippingOrderItem.setUnitPrice(syPackingListTailoringItem.getUnitPrice());
        syShippingOrderItem.setTailoringFabricItemId(syPackingListTailoringItem.getId());
        syShippingOrderItem.setTailoringFabricId(syPackingListTailoringItem.getSyPackingListTailoringId());
        syShippingOrderItem.setPreShipmentDate(syPackingListTailoringItem.getHod());
        syShippingOrderItem.setPurchaseOutsourcingOrderNo(syPackingListTailoringItem.getSpurOrSubOrder());
        syShippingOrderItem.setReadyFabric("成衣");
        syShippingOrderItemMapper.updateById(syShippingOrderItem);
        return syShippingOrderItem;
    }

    //原订单号移到单据编号，订单号改取预装箱单的订单号
    @Override
    @Transactional
    public SyPackingListTailoring getOrderNumber(){
        // Only headers with a pre-assembled list id whose list still exists are changed; the rest
        // are skipped. The method always returns null, and a second run would also move the list's
        // order number into documentNo.
        QueryWrapper<SyPackingListTailoring> queryWrapper = new QueryWrapper<>();
        queryWrapper.isNotNull("sy_Pre_Assembled_Packing_List_Id");
        List<SyPackingListTailoring> syPackingListTailorings = syPackingListTailoringMapper.selectList(queryWrapper);
        for (SyPackingListTailoring item : syPackingListTailorings){
            SyPreAssembledPackingList item1 = syPreAssembledPackingListMapper.selectById(item.getSyPreAssembledPackingListId());
            if (item1 == null){
                continue;
            }
            System.out.println("item1的ordernumber为:\t" + item1.getOrderNumber());
            item.setDocumentNo(item.getOrderNumber());
            item.setOrderNumber(item1.getOrderNumber());
            syPackingListTailoringMapper.updateById(item);
        }
        return null;
    }
}
