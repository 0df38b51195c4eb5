/*
 * Manages shipping orders and their links to packing lists and deposit currency rows, with every
 * public method inside the class-level transaction. Adding an order turns each submitted line into
 * order items copied from the referenced fabric or tailoring packing-list items. It also stamps
 * the export invoice number on that packing list and, for fabric, lowers its remaining quantity.
 * Editing replaces the order's RMB and USD rows, recomputes fabric remainders from the change in
 * each line's number and updates the lines. Submit toggles the document state, and delete clears
 * item rows through the mapper before soft-deleting the header.
 */
package org.jeecg.modules.documents.syShippingOrder.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.annotation.Resource;

import org.jeecg.common.exception.JeecgBootException;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.documents.letterDeposit.entity.SyRmb;
import org.jeecg.modules.documents.letterDeposit.entity.SyUsd;
import org.jeecg.modules.documents.letterDeposit.mapper.SyLetterDepositMapper;
import org.jeecg.modules.documents.syShippingOrder.entity.SyShippingOrder;
import org.jeecg.modules.documents.syShippingOrder.entity.SyShippingOrderItem;
import org.jeecg.modules.documents.syShippingOrder.entity.VO.SyPackingList;
import org.jeecg.modules.documents.syShippingOrder.mapper.SyShippingOrderMapper;
import org.jeecg.modules.documents.syShippingOrder.service.ISyShippingOrderService;
import org.jeecg.modules.splfi.entity.SyPackingListFabric;
import org.jeecg.modules.splfi.entity.SyPackingListFabricItem;
import org.jeecg.modules.splfi.service.impl.SyPackingListFabricItemServiceImpl;
import org.jeecg.modules.splfi.service.impl.SyPackingListFabricServiceImpl;
import org.jeecg.modules.splt.entity.SyPackingListTailoring;
import org.jeecg.modules.splt.entity.SyPackingListTailoringItem;
import org.jeecg.modules.splt.service.impl.SyPackingListTailoringItemServiceImpl;
import org.jeecg.modules.splt.service.impl.SyPackingListTailoringServiceImpl;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * @Description: 出货单
 */
@Service
@Transactional
public class SyShippingOrderServiceImpl extends ServiceImpl<SyShippingOrderMapper, SyShippingOrder> implements ISyShippingOrderService {

    /**
     * Custom mapper used for the three paged queries and for deleting item rows by order id.
     */
    @Resource
    private SyShippingOrderMapper syShippingOrderMapper;
    @Autowired
    private SyShippingOrderItemServiceImpl syShippingOrderItemService;
    /**
     * RMB and USD rows belong to letter deposits; here their syLetterDepositId column holds the
     * shipping order id.
     */
    @Resource
    private SyLetterDepositMapper syLetterDepositMapper;
    /**
     * Fabric packing-list headers carry a remaining quantity that add and edit adjust; tailoring
     * headers below only receive the export invoice number.
     */
    @Autowired
    private SyPackingListFabricServiceImpl syPackingListFabricService;
    @Autowired
    private SyPackingListFabricItemServiceImpl syPackingListFabricItemService;
    @Autowired
    private SyPackingListTailoringServiceImpl syPackingListTailoringService;
    @Autowired
    private SyPackingListTailoringItemServiceImpl syPackingListTailoringItemService;

    /**
     * Passes the caller's page and wrapper straight to the mapper's custom query; the tailoring
     * and fabric queries below do the same.
     */
    @Override
    public IPage<SyShippingOrder> syShippingOrderPageList(IPage<SyShippingOrder> page, QueryWrapper<SyShippingOrder> queryWrapper) {
        return syShippingOrderMapper.syShippingOrderPageList(page, queryWrapper);
    }

    @Override
    public IPage<SyPackingList> queryTailoring(IPage<SyPackingList> page, QueryWrapper<SyPackingList> queryWrapper) {
        return syShippingOrderMapper.queryTailoring(page, queryWrapper);
    }

    @Override
    public IPage<SyPackingList> queryFabric(IPage<SyPackingList> page, QueryWrapper<SyPackingList> queryWrapper) {
        return syShippingOrderMapper.queryFabric(page, queryWrapper);
    }

    /**
     * Builds the order, its items and its currency rows. The incoming lines act only as selectors
     * of packing-list items and are not saved themselves.
     */
    @Override
    public SyShippingOrder syShippingOrderAdd(SyShippingOrder syShippingOrder) {
        //出货单子表添加
        List<SyShippingOrderItem> itemList=new ArrayList<>();
        //出货单ID赋值
        String id = oConvertUtils.id();
        // The id is generated before anything is written, so items and currency rows can reference
        // it before the header is saved at the end.
        syShippingOrder.setId(id);
        syShippingOrder.setDelFlag("0");
        syShippingOrder.setCreateTime(new Date());
        // The line, RMB and USD lists must be non-null; an empty list skips its section.
        List<SyShippingOrderItem> list = syShippingOrder.getSyShippingOrderItemList();
        if(list.size() != 0){
            for(SyShippingOrderItem li:list){
                List<String> fabricItemIdList = new ArrayList<>();
                String fabricTailoring = li.getTailoringFabricItemId();
                // The comma-separated ids of packing-list items; for example "a,b" gives [a, b]
                // for the IN query.
                String[] fabricTailoringSplit = fabricTailoring.split(",");
                for(String str : fabricTailoringSplit){
                    fabricItemIdList.add(str);
                }
                //类型为面料
                if(li.getReadyFabric().equals("面料")){
                    QueryWrapper<SyPackingListFabricItem> queryWrapper = new QueryWrapper<>();
                    queryWrapper.in("id",fabricItemIdList);
                    // Ids with no matching row are skipped, so one order item is created per row
                    // found, not per id given.
                    List<SyPackingListFabricItem> itemslist = syPackingListFabricItemService.list(queryWrapper);
                    for(SyPackingListFabricItem itemli:itemslist){
                        SyShippingOrderItem syShippingOrderItem=new SyShippingOrderItem();
                        syShippingOrderItem.setId(oConvertUtils.id());
                        // This field holds the parent order id, linking the item to the header.
                        syShippingOrderItem.setSyShippingOrderItemId(id);
                        syShippingOrderItem.setDelFlag("0");
                        syShippingOrderItem.setStyleNumber(itemli.getItemNumber());
                        syShippingOrderItem.setNumber(itemli.getInventoryQuantity());
                        itemList.add(syShippingOrderItem);
                    }
                    //根据ID查询装箱单
                    SyPackingListFabric syPackingListFabric = syPackingListFabricService.getById(li.getTailoringFabricId());
                    if(oConvertUtils.isEmpty(syPackingListFabric)){
                        throw new JeecgBootException("没有查询到装箱单数据！");
                    }else{
                        syPackingListFabric.setExportInvoiceNo(syShippingOrder.getExportInvoiceNo());
                        BigDecimal rem = syPackingListFabric.getRemainingQuantity();
                        // Deducts this line's number from the header's remainder; for example
                        // remaining 60 and number 15 leave 45. The line number must be non-null.
                        BigDecimal tatol = rem.subtract(li.getNumber());
                        syPackingListFabric.setRemainingQuantity(tatol);
                        syPackingListFabricService.updateById(syPackingListFabric);
                    }
                } else {//非面料
                    QueryWrapper<SyPackingListTailoringItem> queryWrapper = new QueryWrapper<>();
                    queryWrapper.in("id",fabricItemIdList);
                    List<SyPackingListTailoringItem> itemslist = syPackingListTailoringItemService.list(queryWrapper);
                    for (SyPackingListTailoringItem lit:itemslist) {
                        SyShippingOrderItem syShippingOrderItem=new SyShippingOrderItem();
                        syShippingOrderItem.setId(oConvertUtils.id());
                        syShippingOrderItem.setSyShippingOrderItemId(id);
                        syShippingOrderItem.setDelFlag("0");
                        syShippingOrderItem.setSmailPo(lit.getSmallPo());
                        syShippingOrderItem.setBoxNumber(lit.getBoxNumber());
                        syShippingOrderItem.setGrossWeight(lit.getGrossWeight());
                        syShippingOrderItem.setNetWeight(lit.getNetWeight());
                        syShippingOrderItem.setDistributionPoint(lit.getDistributionPoint());
                        syShippingOrderItem.setUnitPrice(lit.getUnitPrice());
                        itemList.add(syShippingOrderItem);
                    }
                    // Tailoring headers get only the invoice number; no quantity is tracked.
                    SyPackingListTailoring syPackingListTailoring = syPackingListTailoringService.getById(li.getTailoringFabricId());
                    if(oConvertUtils.isEmpty(syPackingListTailoring)){
                        throw new JeecgBootException("没有查询到装箱单数据！");
                    }else{
                        syPackingListTailoring.setExportInvoiceNo(syShippingOrder.getExportInvoiceNo());
                        syPackingListTailoringService.updateById(syPackingListTailoring);
                    }
                }
            }
            // One batch insert after all lines, holding the items generated by both branches.
            syShippingOrderItemService.saveBatch(itemList);
        }

        List<SyRmb> rmbList = syShippingOrder.getRmbList();
        if(rmbList.size() != 0){
            for (SyRmb li : rmbList) {
                // Each currency row gets a fresh id, the new order id as parent and delFlag "0"
                // before the bulk insert.
                li.setId(oConvertUtils.id());
                li.setSyLetterDepositId(id);
                li.setDelFlag("0");
            }
            syLetterDepositMapper.syRmbAdd(rmbList);
        }

        List<SyUsd> usdList = syShippingOrder.getUsdList();
        if(usdList.size() != 0){
            for (SyUsd li : usdList) {
                li.setId(oConvertUtils.id());
                li.setSyLetterDepositId(id);
                li.setDelFlag("0");
            }
            syLetterDepositMapper.syUsdAdd(usdList);
        }
        // The header is saved last; a false result from save returns null instead of the order.
        boolean boo = this.save(syShippingOrder);
        if(boo){
            return syShippingOrder;
        }else{
            return null;
        }
    }

    //出货单编辑
    @Override
    public SyShippingOrder syShippingOrderEdit(SyShippingOrder syShippingOrder) {
        //美金删除
        syLetterDepositMapper.syUsdDelete(syShippingOrder.getId());
        // Replace-all: the delete above removes every USD row of the order, then each incoming row
        // is reinserted with a fresh id, so row ids change on every edit. The list must be
        // non-null.
        List<SyUsd> usdList = syShippingOrder.getUsdList();
        for (SyUsd li:usdList) {
            li.setId(oConvertUtils.id());
            li.setSyLetterDepositId(syShippingOrder.getId());
            li.setDelFlag("0");
        }
        syLetterDepositMapper.syUsdAdd(usdList);
        //人民币删除
        syLetterDepositMapper.syRmbDelete(syShippingOrder.getId());
        // RMB rows follow the same delete-then-reinsert pattern.
        List<SyRmb> rmbList = syShippingOrder.getRmbList();
        for (SyRmb li:rmbList) {
            li.setId(oConvertUtils.id());
            li.setSyLetterDepositId(syShippingOrder.getId());
            li.setDelFlag("0");
        }
        syLetterDepositMapper.syRmbAdd(rmbList);
        // Each line must carry its existing id, since it is updated in place and its saved number
        // is read back.
        List<SyShippingOrderItem> itemList = syShippingOrder.getSyShippingOrderItemList();
        for (SyShippingOrderItem li:itemList) {
            if(li.getReadyFabric().equals("面料")){
                //根据ID查询装箱单
                SyPackingListFabric syPackingListFabric = syPackingListFabricService.getById(li.getTailoringFabricId());
                if(oConvertUtils.isEmpty(syPackingListFabric)){
                    throw new JeecgBootException("没有查询到装箱单数据！");
                }else{
                    syPackingListFabric.setExportInvoiceNo(syShippingOrder.getExportInvoiceNo());
                    BigDecimal sub = syPackingListFabric.getQuantity().subtract(syPackingListFabric.getRemainingQuantity());
                    // quantity - (quantity - remaining) - (number - saved number) reduces to
                    // remaining - (number - saved number). For example, quantity 100, remaining 60,
                    // saved number 5 and number 5 give sub 40 and a result of 60. Each edit deducts
                    // only the change of the line's number from the current remainder.
                    SyShippingOrderItem saved = syShippingOrderItemService.getById(li.getId());
                    // A line with no saved row or no saved number counts as 0, so its whole number
                    // is deducted.
                    BigDecimal before = (saved == null || saved.getNumber() == null) ? BigDecimal.ZERO : saved.getNumber();
                    BigDecimal tatol = syPackingListFabric.getQuantity().subtract(sub).subtract(li.getNumber().subtract(before));
                    syPackingListFabric.setRemainingQuantity(tatol);
                    syPackingListFabricService.updateById(syPackingListFabric);
                }
            } else {
                // Tailoring headers again receive only the invoice number.
                SyPackingListTailoring syPackingListTailoring = syPackingListTailoringService.getById(li.getTailoringFabricId());
                if(oConvertUtils.isEmpty(syPackingListTailoring)){
                    throw new JeecgBootException("没有查询到装箱单数据！");
                }else{
                    syPackingListTailoring.setExportInvoiceNo(syShippingOrder.getExportInvoiceNo());
                    syPackingListTailoringService.updateById(syPackingListTailoring);
                }
            }
            // Must run after the remainder calculation, because getById above has to read the
            // line's old number; swapping the order would make the change zero.
            syShippingOrderItemService.updateById(li);
        }
        // Returns null when the header update reports false.
        boolean boo = this.updateById(syShippingOrder);
        if(boo){
            return syShippingOrder;
        }else{
            return null;
        }
    }

    //出货单提交
    @Override
    public int syShippingOrderSubmit(String id,String type) {
        int i = 0;
        SyShippingOrder syShippingOrder = this.getById(id);
        // type must be non-null. Type "1" sets state "1"; a missing order or any type other than
        // "1" or "2" changes nothing and returns 0.
        if(oConvertUtils.isNotEmpty(syShippingOrder) && type.equals("1")){
            syShippingOrder.setTheDocumentsState("1");
            this.updateById(syShippingOrder);
            i = 1;
        }else if(oConvertUtils.isNotEmpty(syShippingOrder) && type.equals("2")){
            // Type "2" sets the state back to "0".
            syShippingOrder.setTheDocumentsState("0");
            this.updateById(syShippingOrder);
            i = 1;
        }
        return i;
    }

    @Override
    public void syShippingOrderItemDelete(String id) {
        // Item rows are removed through the mapper using the order id before the header is
        // touched.
        syShippingOrderMapper.syShippingOrderItemDelete(id);
        // The order must exist; entity is used without a null check.
        SyShippingOrder entity = this.getById(id);
        // The header is soft-deleted by setting delFlag to "1" rather than removing the row.
        entity.setDelFlag("1");
        this.updateById(entity);
    }
}
