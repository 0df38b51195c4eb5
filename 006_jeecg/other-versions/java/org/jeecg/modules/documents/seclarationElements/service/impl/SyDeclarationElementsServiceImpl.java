/*
 * Saves a declaration-elements header together with its child items in one transaction. When the
 * header has no id, a new id is generated and stamped on every item along with fresh item ids; the
 * items are batch-inserted and then the header is saved. When an id is present, the live items for
 * that id (del_flag 0) are soft-deleted by setting del_flag to "1", and the incoming items are
 * inserted as new rows with fresh ids linked to that id. Both paths return the same object that
 * was passed in.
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
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class SyDeclarationElementsServiceImpl extends ServiceImpl<SyDeclarationElementsMapper, SyDeclarationElements> implements ISyDeclarationElementsService {

    /**
     * Child service used for every item read and write; its calls run inside the transaction
     * opened by the add method.
     */
    @Autowired
    private ISyDeclarationElementsItemService syDeclarationElementsItemService;

    /**
     * Rolling back on any Exception means a failure in a later batch call undoes the soft delete
     * or inserts already made in the same call.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public SyDeclarationElements syDeclarationElementsAdd(SyDeclarationElements syDeclarationElements) {
        List<SyDeclarationElementsItem> syDeclarationElementsItemListUpdate = new ArrayList<>();
        String ids=syDeclarationElements.getId();
        // A null or empty id selects the create path; any other id is treated as an edit of an
        // existing header.
        if (oConvertUtils.isEmpty(ids)){
            //申报要素生成ID
            String id=oConvertUtils.id();
            List<SyDeclarationElementsItem> syDeclarationElementsItemList = new ArrayList<>();
            //申报要素数据填入生成的ID
            syDeclarationElements.setId(id);
            // The item list is iterated directly, so it must not be null on either path.
            List<SyDeclarationElementsItem> list = syDeclarationElements.getSyDeclarationElementsItemList();
            //遍历项目数据填入ID
            for(SyDeclarationElementsItem item:list){
                // Each item gets a new id even if the caller supplied one.
                item.setId(oConvertUtils.id());
                item.setSyDeclarationElementsId(id);
                syDeclarationElementsItemList.add(item);
            }
            // Skips the batch call when no items were sent.
            if(syDeclarationElementsItemList.size()!=0){
                syDeclarationElementsItemService.saveBatch(syDeclarationElementsItemList);
            }
            // Items are written before the header, relying on the shared transaction to keep the
            // two consistent.
            boolean ok = save(syDeclarationElements);
            if(ok) {
                return syDeclarationElements;
            }
        } else {
            //查询申报要素子表数据
            QueryWrapper<SyDeclarationElementsItem> queryWrapperItem =new QueryWrapper<>();
            // Only rows not already flagged are loaded, so item sets replaced by earlier edits
            // stay as they are.
            queryWrapperItem.eq("sy_declaration_elements_id",ids).eq("del_flag",0);
            List<SyDeclarationElementsItem> syDeclarationElementsItemsList = syDeclarationElementsItemService.list(queryWrapperItem);
            for (SyDeclarationElementsItem li:syDeclarationElementsItemsList){
                li.setDelFlag("1");
            }
            // Old rows are kept and marked rather than removed: a header with 3 live items edited
            // to 2 ends with 5 rows, 3 flagged "1" and 2 new.
            syDeclarationElementsItemService.updateBatchById(syDeclarationElementsItemsList);
            //修改申报要素维护子表数据
            List<SyDeclarationElementsItem> list = syDeclarationElements.getSyDeclarationElementsItemList();
            //遍历项目数据填入ID
            for(SyDeclarationElementsItem item:list){
                // Fresh ids keep the new rows distinct from the flagged rows just kept.
                item.setId(oConvertUtils.id());
                item.setSyDeclarationElementsId(syDeclarationElements.getId());
                syDeclarationElementsItemListUpdate.add(item);
            }
            if(syDeclarationElementsItemListUpdate.size()!=0){
                syDeclarationElementsItemService.saveBatch(syDeclarationElementsItemListUpdate);
            }
        }

        // The returned object carries the generated ids.
        return syDeclarationElements;
    }
}
