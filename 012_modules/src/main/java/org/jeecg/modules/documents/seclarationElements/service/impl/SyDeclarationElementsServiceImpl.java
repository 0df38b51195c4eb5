/*
 * Builds and stores a declaration-elements record from a set of selected shipping detail items.
 * The inventory code, account, item number and inventory name are copied from the first matched
 * item. The record and each of its child items get fresh ids, and the children are saved in one
 * batch. The new id is then written back to the shipping details, replacing the old element id if
 * the incoming record had an id, or onto the selected shipping ids otherwise. The header is saved
 * last.
 */
package org.jeecg.modules.documents.seclarationElements.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import java.util.ArrayList;
import java.util.List;

import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.documents.seclarationElements.entity.SyDeclarationElements;
import org.jeecg.modules.documents.seclarationElements.entity.SyDeclarationElementsItem;
import org.jeecg.modules.documents.seclarationElements.mapper.SyDeclarationElementsMapper;
import org.jeecg.modules.documents.seclarationElements.service.ISyDeclarationElementsItemService;
import org.jeecg.modules.documents.seclarationElements.service.ISyDeclarationElementsService;
import org.jeecg.modules.documents.shippingDetails.entity.SyShippingDetailsItem;
import org.jeecg.modules.documents.shippingDetails.service.ISyShippingDetailsItemService;
import org.jeecg.modules.documents.shippingDetails.service.ISyShippingDetailsService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * @Description: 申报要素
 */
@Service
public class SyDeclarationElementsServiceImpl extends ServiceImpl<SyDeclarationElementsMapper, SyDeclarationElements> implements ISyDeclarationElementsService {
    @Autowired
    private ISyDeclarationElementsItemService syDeclarationElementsItemService;
    @Autowired
    private ISyShippingDetailsItemService syShippingDetailsItemService;
    @Autowired
    private ISyShippingDetailsService syShippingDetailsService;

    @Override
    public SyDeclarationElements syDeclarationElementsAdd(SyDeclarationElements syDeclarationElements){
        List<SyDeclarationElementsItem> syDeclarationElementsItemList = new ArrayList<>();
        // Expected as comma-separated shipping item ids; a null value makes the split throw.
        String ids = syDeclarationElements.getSyShippingids();
        String elementid = syDeclarationElements.getId();
        List<String> shippingList = new ArrayList<>();
        String[] shSplit = ids.split(",");
        for (String s : shSplit) {
            shippingList.add(s);
        }
        // A new id is generated even when the record arrives with one; the old id stays in
        // elementid for the write-back.
        String id = oConvertUtils.id();
        QueryWrapper<SyShippingDetailsItem> shiItemQuery = new QueryWrapper<SyShippingDetailsItem>();
        shiItemQuery.in("id",shippingList);
        List<SyShippingDetailsItem> shList = syShippingDetailsItemService.list(shiItemQuery);
        // Takes whichever matched item the query returns first; if no ids match, get(0) throws
        // before anything is saved.
        SyShippingDetailsItem zero = shList.get(0);
        syDeclarationElements.setId(id);
        syDeclarationElements.setInventoryCode(zero.getInventoryCode());
        syDeclarationElements.setAcSetNo(zero.getAccount());
        syDeclarationElements.setItemNumber(zero.getItemNumber());
        syDeclarationElements.setInventoryName(zero.getInventoryName());
        // Every child is re-keyed and linked to the new header id; a null list would throw here.
        List<SyDeclarationElementsItem> list = syDeclarationElements.getSyDeclarationElementsItemList();
        for (SyDeclarationElementsItem item:list) {
            item.setId(oConvertUtils.id());
            item.setSyDeclarationElementsId(id);
            syDeclarationElementsItemList.add(item);
        }
        // Skips the batch call when there are no children.
        if (syDeclarationElementsItemList.size() != 0){
            syDeclarationElementsItemService.saveBatch(syDeclarationElementsItemList);
        }
        // an existing id means the element is being replaced on its shipping details
        if (oConvertUtils.isNotEmpty(elementid)){
            syShippingDetailsService.updateElenmentId(id,elementid);
        }else {
            syShippingDetailsService.writeBackElenmentId(id,shippingList);
        }
        // The same object, now carrying the new id, is returned whether or not the save succeeded.
        boolean ok = this.save(syDeclarationElements);
        if (ok) {
            return syDeclarationElements;
        }
        return syDeclarationElements;
    }
}
