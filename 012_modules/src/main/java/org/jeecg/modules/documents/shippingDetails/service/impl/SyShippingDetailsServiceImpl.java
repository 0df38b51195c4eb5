/*
 * Keeps shipping detail headers, their item rows and the surplus quantity on linked order data
 * items in step. Adding assigns new ids, gives new documents a number, state "0" and the first
 * item's account, deducts each shipped quantity from its order item and links each item to the
 * newest matching declaration elements record. Editing rejects missing or state "1" headers and
 * re-applies the changed quantities. Deleting returns quantities to the order items and marks the
 * header deleted once none of its live items remain. The other methods pass paging, ids and values
 * straight to the mapper.
 */
package org.jeecg.modules.documents.shippingDetails.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.annotation.Resource;

import org.jeecg.common.exception.JeecgBootException;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.documents.orderData.entity.SyOrderDataItem;
import org.jeecg.modules.documents.orderData.service.impl.SyOrderDataItemServiceImpl;
import org.jeecg.modules.documents.seclarationElements.entity.SyDeclarationElements;
import org.jeecg.modules.documents.seclarationElements.service.ISyDeclarationElementsService;
import org.jeecg.modules.documents.shippingDetails.entity.SyShippingDetails;
import org.jeecg.modules.documents.shippingDetails.entity.SyShippingDetailsItem;
import org.jeecg.modules.documents.shippingDetails.entity.VO.OrderDataVo;
import org.jeecg.modules.documents.shippingDetails.entity.VO.PushShippingDeialVo;
import org.jeecg.modules.documents.shippingDetails.entity.VO.PushShippingVO;
import org.jeecg.modules.documents.shippingDetails.entity.VO.SyShippingDetailsVo;
import org.jeecg.modules.documents.shippingDetails.mapper.SyShippingDetailsMapper;
import org.jeecg.modules.documents.shippingDetails.service.ISyShippingDetailsService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Each public method runs in one transaction, so order-item surplus updates, item saves and the
 * header save commit together, and roll back together on an unchecked exception under Spring's
 * defaults.
 */
@Service
@Transactional
public class SyShippingDetailsServiceImpl extends ServiceImpl<SyShippingDetailsMapper, SyShippingDetails> implements ISyShippingDetailsService {


    @Resource
    private SyShippingDetailsMapper syShippingDetailsMapper;

    @Autowired
    private SyShippingDetailsItemServiceImpl syShippingDetailsItemService;

    @Autowired
    private SyOrderDataItemServiceImpl syOrderDataItemService;

    @Autowired
    private ISyDeclarationElementsService syDeclarationElementsService;

    @Override
    public IPage<OrderDataVo> queryOrderData(IPage<OrderDataVo> page, QueryWrapper<OrderDataVo> queryWrapper) {
        // Paging and filter conditions go to the mapper unchanged, and the page it returns is
        // passed back.
        return syShippingDetailsMapper.queryOrderData(page,queryWrapper);
    }

    @Override
    public SyShippingDetails syShippingDetailsAdd(SyShippingDetails syShippingDetails) {
        int sort = 1;
        List<SyShippingDetailsItem> syShippingDetailsItemList = new ArrayList<>();
        // The incoming id is kept before it is replaced, because an empty one is what marks a
        // brand new document.
        String syId = syShippingDetails.getId();
        // A fresh header id is assigned even when the caller sent one, so the header is always
        // saved as a new row.
        String id = oConvertUtils.id();
        syShippingDetails.setId(id);
      if(oConvertUtils.isEmpty(syId)){
                // The document number is "F" and twelve digits: two each for year, month, day,
                // hour, minute and second. Two documents added in the same second get the same
                // number.
                SimpleDateFormat sf=new SimpleDateFormat("yyMMddHHmmss");
                String createTime=sf.format(new Date());
                syShippingDetails.setDocumentNo("F" + createTime);
                syShippingDetails.setState("0");
                // Needs at least one item. An empty item list throws here for a new document.
                syShippingDetails.setAccount(syShippingDetails.getSyShippingDetailsItemList().get(0).getAccount());
                }
        List<SyShippingDetailsItem> list = syShippingDetails.getSyShippingDetailsItemList();
        if (list.size() != 0){
            for (SyShippingDetailsItem li : list){
                li.setSort(sort);
                li.setShippingDetailsId(id);
                li.setId(oConvertUtils.id());
                // An item's surplus quantity starts equal to its shipment quantity.
                li.setSurplusQuantity(li.getShipmentQuantity());
                syShippingDetailsItemList.add(li);
                sort++;
                // Deduct the shipped quantity from the order line's remaining quantity
                SyOrderDataItem orderDataItem = syOrderDataItemService.getById(li.getSyOrderDataItemId());
                if (oConvertUtils.isNotEmpty(orderDataItem)){
                    // For example, an order item with surplus 100 and a shipment of 30 is left
                    // with 70. Nothing stops the result going below zero.
                    BigDecimal suerBox = orderDataItem.getSurplusNum().subtract(li.getShipmentQuantity());
                    orderDataItem.setSurplusNum(suerBox);
                    syOrderDataItemService.updateById(orderDataItem);
                }
                // Link the newest matching declaration elements record
                QueryWrapper<SyDeclarationElements> elementsQueryWrapper = new QueryWrapper<>();
                // A match needs the same inventory name, account set number (taken from the item's
                // ompo account) and item number, on a row that is not deleted.
                elementsQueryWrapper.eq("inventory_name",li.getInventoryName())
                           .eq("ac_set_no",li.getOmpoAccount())
                           .eq("item_number",li.getItemNumber())
                           .eq("del_flag",0);
                elementsQueryWrapper.orderByDesc("create_time");
                List<SyDeclarationElements> elementsList = syDeclarationElementsService.list(elementsQueryWrapper);
                // Because the list is sorted by create_time descending, the first row is the
                // newest match.
                if (elementsList.size() != 0){
                    String elementId = elementsList.get(0).getId();
                    li.setElementsId(elementId);
                }
            }
            if (syShippingDetailsItemList.size() != 0){
                // The batch save runs after the loop, so the elements id set inside the loop is
                // stored with each item.
                syShippingDetailsItemService.saveBatch(syShippingDetailsItemList);
            }
        }

        // The header is saved after its items. The method returns null only if this save reports
        // failure.
        boolean ok = this.save(syShippingDetails);
        if (ok) {
            return syShippingDetails;
        }
        return null;
    }

    @Override
    public IPage<SyShippingDetailsVo> queryShippingDetails(IPage<SyShippingDetailsVo> page, QueryWrapper<SyShippingDetailsVo> queryWrapper) {
        return syShippingDetailsMapper.queryShippingDetails(page,queryWrapper);
    }

    @Override
    public IPage<SyShippingDetailsVo> queryShippingDetailsGarment(IPage<SyShippingDetailsVo> page, QueryWrapper<SyShippingDetailsVo> queryWrapper) {
        return syShippingDetailsMapper.queryShippingDetailsGarment(page,queryWrapper);
    }

    @Override
    public SyShippingDetails syShippingDetailsEdit(SyShippingDetails syShippingDetails) {
        // This is the same object as the argument, not a copy.
        SyShippingDetails entity = syShippingDetails;
        String id = syShippingDetails.getId();
        SyShippingDetails syShippingDetailsEntity = getById(id);
        // The header must exist. State "1" blocks editing.
        if (syShippingDetailsEntity == null){
            throw new JeecgBootException("未找到对应数据！");
        }
        if ("1".equals(syShippingDetailsEntity.getState())){
            throw new JeecgBootException("\u63d0\u4ea4\u5355\u636e\u4e0d\u80fd\u4fee\u6539\uff01");
        }
        List<SyShippingDetailsItem> list = entity.getSyShippingDetailsItemList();
        // Every item sent in is updated, including those whose order item is not found. Those keep
        // whatever surplus quantity the caller sent.
        for (SyShippingDetailsItem li : list){
            SyOrderDataItem orderDataItem = syOrderDataItemService.getById(li.getSyOrderDataItemId());
            if (oConvertUtils.isNotEmpty(orderDataItem)){
                // This returns the item's previously stored shipped quantity to the current surplus,
                // then deducts the new one, e.g. surplus 70 with 30 before and 40 now gives 60.
                SyShippingDetailsItem oldItem = syShippingDetailsItemService.getById(li.getId());
                // If the stored item is not found, the old quantity counts as zero and the full
                // new quantity is deducted.
                BigDecimal oldQty = oConvertUtils.isNotEmpty(oldItem) ? oldItem.getShipmentQuantity() : BigDecimal.ZERO;
                BigDecimal suerBox = orderDataItem.getSurplusNum().add(oldQty).subtract(li.getShipmentQuantity());
                orderDataItem.setSurplusNum(suerBox);
                syOrderDataItemService.updateById(orderDataItem);
                li.setSurplusQuantity(li.getShipmentQuantity());
            }
            syShippingDetailsItemService.updateById(li);
        }
        boolean boo = updateById(syShippingDetails);
        if (boo){
            return entity;
        }
        return entity;
    }

    @Override
    public int syShippingDetailsDelete(String id,List<String> itemIds) {
        int i = 0;

        SyShippingDetails syShippingDetails = getById(id);

        QueryWrapper<SyShippingDetailsItem> queryWrapper = new QueryWrapper<>();
        // Only live items among the given ids are processed.
        queryWrapper.in("id",itemIds).eq("del_flag",0);
        List<SyShippingDetailsItem> list = syShippingDetailsItemService.list(queryWrapper);

        QueryWrapper<SyShippingDetailsItem> queryWrapperItem = new QueryWrapper<>();
        // "in" with a single value acts as an equality test. This counts all live items of the
        // header before anything is changed.
        queryWrapperItem.in("shipping_details_id",id).eq("del_flag",0);
        List<SyShippingDetailsItem> listCount = syShippingDetailsItemService.list(queryWrapperItem);

        if (list.size() != 0){
            for (SyShippingDetailsItem li : list){
                SyOrderDataItem orderDataItem = syOrderDataItemService.getById(li.getSyOrderDataItemId());
                if (oConvertUtils.isNotEmpty(orderDataItem)){
                    // The shipped quantity goes back to the order item: surplus 70 plus 30 gives
                    // 100.
                    BigDecimal suerBox = orderDataItem.getSurplusNum().add(li.getShipmentQuantity());
                    orderDataItem.setSurplusNum(suerBox);
                    syOrderDataItemService.updateById(orderDataItem);
                }
              // The mapper update is applied for each processed item's id.
              syShippingDetailsMapper.syshippingDetailsItemUpdate(li.getId());
              i=1;
            }
        }
        // All remaining items removed: mark the header as deleted too
        if (listCount.size() ==  list.size()){
            syShippingDetails.setDelFlag("1");
            boolean boo = updateById(syShippingDetails);
            if (boo){
              i = 1;
            }
        }
        // Returns 1 if any item was processed or the header update succeeded, and 0 otherwise.
        return i;
    }

    @Override
    public void syshippingDetailsItemUpdate(String shippingDetailsId) {
      // The given id goes straight to the mapper statement.
      syShippingDetailsMapper.syshippingDetailsItemUpdate(shippingDetailsId);
    }

    @Override
    public PushShippingVO pushSyShipping(String id) {
        // Returns the single push view the mapper builds for this id.
        return syShippingDetailsMapper.pushSyShipping(id);
    }

    @Override
    public List<PushShippingDeialVo> pushSyShippingDeial(String shippingDetailsId) {
        // Returns the detail rows the mapper builds for the header id.
        return syShippingDetailsMapper.pushSyShippingDeial(shippingDetailsId);
    }

    @Override
    public int updateByTcNumberMaterial(String ids, String itemNumber,String materialComposition,
                                         String tc) {
       // Ids arrive as one comma-separated string. Each piece becomes its own update.
       String[] idsSplit = ids.split(",");
        int i=0;
        for (String str : idsSplit){
          // Only the id and these three fields are set. Under MyBatis-Plus's default null-skipping
          // update, the item's other columns are left untouched.
          SyShippingDetailsItem itemEntity = new SyShippingDetailsItem();
              itemEntity.setId(str);
              itemEntity.setItemNumber(itemNumber);
              itemEntity.setMaterialComposition(materialComposition);
              itemEntity.setIsTc(tc);
          Boolean boo = syShippingDetailsItemService.updateById(itemEntity);
          // The result reflects only the last id. With "a,b", if a succeeds and b fails, the
          // method returns 0.
          if (boo){
              i=1;
          }else {
              i=0;
          }
        }
        return i;
    }

    @Override
    public void updateElenmentId(String elementsId,String id) {
        // Both values go straight to the mapper statement.
        syShippingDetailsMapper.updateElenmentId(elementsId,id);
    }

    @Override
    public void writeBackElenmentId(String elementsId,List<String> id) {
        // One elements id is passed with the whole id list in a single mapper call.
        syShippingDetailsMapper.writeBackElenmentId(elementsId,id);
    }

    @Override
    public int batchSubmission(List<String> submitListId, String type) {
        // The mapper's affected row count is reduced to a flag: any positive count returns 1, and
        // zero returns 0.
        int i = syShippingDetailsMapper.batchSubmission(submitListId,type);
        if (i > 0){
            return 1;
        }
        return 0;
    }


}
