/*
 * Keeps letter deposit headers and their child rows in step with the pre-assembled packing lists
 * and shipping detail items that they reference. Adding expands each requested entry into one
 * child row per matching packing list item. It flags the source shipping item and packing list
 * header as referenced and saves the children before the header. Editing clears those flags and
 * soft-flags the old header, then runs the add path again on the same object, so an edit always
 * writes a header under a fresh id. Deleting clears the references and flags the header. The
 * class-level @Transactional puts each public call in one transaction, so an exception partway
 * rolls back every update made before it.
 */
package org.jeecg.modules.documents.letterDeposit.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.annotation.Resource;

import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.documents.letterDeposit.entity.SyLetterDeposit;
import org.jeecg.modules.documents.letterDeposit.entity.SyLetterDepositItem;
import org.jeecg.modules.documents.letterDeposit.entity.VO.SyPreAssembledPackingListVo;
import org.jeecg.modules.documents.letterDeposit.mapper.SyLetterDepositMapper;
import org.jeecg.modules.documents.letterDeposit.service.ISyLetterDepositService;
import org.jeecg.modules.documents.shippingDetails.entity.SyShippingDetailsItem;
import org.jeecg.modules.documents.shippingDetails.service.impl.SyShippingDetailsItemServiceImpl;
import org.jeecg.modules.spapl.entity.SyPreAssembledPackingList;
import org.jeecg.modules.spapl.entity.SyPreAssembledPackingListItem;
import org.jeecg.modules.spapl.service.impl.SyPreAssembledPackingListItemServiceImpl;
import org.jeecg.modules.spapl.service.impl.SyPreAssembledPackingListServiceImpl;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * @Description: 预托书
 */
@Service
@Transactional
public class SyLetterDepositServiceImpl extends ServiceImpl<SyLetterDepositMapper, SyLetterDeposit> implements ISyLetterDepositService {

    /**
     * This is the same mapper the base class uses, injected directly so the custom statements it
     * declares can be called.
     */
    @Resource
    private SyLetterDepositMapper syLetterDepositMapper;
    @Autowired
    private SyLetterDepositItemServiceImpl syLetterDepositItemService;
    @Autowired
    private SyPreAssembledPackingListServiceImpl syPreAssembledPackingListService;
    @Autowired
    private SyPreAssembledPackingListItemServiceImpl syPreAssembledPackingListItemService;
    @Autowired
    private SyShippingDetailsItemServiceImpl syShippingDetailsItemService;

    @Override
    public IPage<SyLetterDeposit> querySyLetterDeposit(IPage<SyLetterDeposit> page, QueryWrapper<SyLetterDeposit> queryWrapper) {
        // The page and the wrapper go to the mapper's custom query, where the wrapper is bound as
        // "ew" for its conditions.
        return syLetterDepositMapper.querySyLetterDeposit(page,queryWrapper);
    }

    @Override
    public IPage<SyPreAssembledPackingListVo> querySyPreAssembledPackingList(IPage<SyPreAssembledPackingListVo> page, QueryWrapper<SyPreAssembledPackingListVo> queryWrapper) {
        return syLetterDepositMapper.querySyPreAssembledPackingList(page,queryWrapper);
    }

    @Override
    public SyLetterDeposit syLetterDepositAdd(SyLetterDeposit syLetterDeposit) {
        List<SyLetterDepositItem> syLetterDepositItemList = new ArrayList<>();
        // The incoming id is captured before it is overwritten, because it decides below whether
        // this is a first add or an edit.
        String syId = syLetterDeposit.getId();
        String id = oConvertUtils.id();
        syLetterDeposit.setId(id);
        // The create time is set only when the header arrived without an id; when
        // syLetterDepositEdit calls this method the old id is present, so the create time that
        // came in is kept.
        if (oConvertUtils.isEmpty(syId)){
            syLetterDeposit.setCreateTime(new Date());
        }
        syLetterDeposit.setDelFlag("0");
        List<SyLetterDepositItem> list = syLetterDeposit.getSyLetterDepositItemList();
        // Each entry in the request's item list names one or more packing list items, which are
        // expanded into child rows below.
        if (list.size() != 0){
            for (SyLetterDepositItem li : list){
                List<String> itemIds = new ArrayList<>();
                // One group id is made per request entry and shared by every child row made from
                // that entry.
                String letterGroupid = oConvertUtils.id();
                String perid = li.getSyPreAssembledPackingListItemId();
                // The id field holds a comma-separated list, so "p1,p2" gives two ids, and these
                // are fetched together with an IN query. An id with no matching packing item
                // produces no child row.
                String[] itemIdSplit = perid.split(",");
                for (String item : itemIdSplit){
                    itemIds.add(item);
                }
                QueryWrapper<SyPreAssembledPackingListItem> syPreAssembledPackingListItemQueryWrapper = new QueryWrapper<>();
                syPreAssembledPackingListItemQueryWrapper.in("id",itemIds);
                List<SyPreAssembledPackingListItem> syPerList = syPreAssembledPackingListItemService.list(syPreAssembledPackingListItemQueryWrapper);
                                for (SyPreAssembledPackingListItem syper : syPerList){
                    SyLetterDepositItem itenPojo = new SyLetterDepositItem();
                    itenPojo.setId(oConvertUtils.id());
                    itenPojo.setSyLetterDepositId(id);
                    itenPojo.setLetterGroupid(letterGroupid);
                    itenPojo.setSyPreAssembledPackingListItemId(syper.getId());
                    itenPojo.setSyPreAssembledPackingListId(syper.getSyPreAssembledPackingListId());
                    itenPojo.setAcSetNo(syper.getAcSetNo());
                    itenPojo.setGarmentFactory(syper.getGarmentFactory());
                    itenPojo.setHod(syper.getHod());
                    itenPojo.setStyleNo(syper.getStyleNo());
                    itenPojo.setPoNo(syper.getPoNo());
                    itenPojo.setItemCode(syper.getItemCode());
                    itenPojo.setDistributionPoint(syper.getDistributionPoint());
                    itenPojo.setPrepackSku(syper.getPrepackSku());
                    itenPojo.setSize(syper.getSize());
                    itenPojo.setStartingBoxNumber(syper.getStartingBoxNumber());
                    itenPojo.setEndCaseNumber(syper.getEndCaseNumber());
                    itenPojo.setColour(syper.getColour());
                    BigDecimal piecesBox = syper.getPiecesBox();
                    // A missing pieces-per-box value is stored as the string "0" rather than left
                    // empty.
                    if (oConvertUtils.isEmpty(piecesBox)){
                        piecesBox = BigDecimal.ZERO;
                    }
                    itenPojo.setPiecesBox(piecesBox.toString());
                    itenPojo.setBoxNumber(syper.getBoxNumber());
                    itenPojo.setTotal(syper.getTotal());
                    itenPojo.setNetWeight(syper.getNetWeight());
                    itenPojo.setTotalNetWeight(syper.getTotalNetWeight());
                    itenPojo.setGrossWeight(syper.getGrossWeight());
                    itenPojo.setTotalNetWeight(syper.getTotalNetWeight());
                    itenPojo.setOuterBoxHeight(syper.getOuterBoxHeight());
                    itenPojo.setOuterBoxLength(syper.getOuterBoxLength());
                    itenPojo.setTotalNetWeight(syper.getTotalNetWeight());
                    itenPojo.setTotalVolume(syper.getTotalVolume());
                    itenPojo.setNetWeightToo(syper.getNetWeightToo());
                    itenPojo.setUnitPrice(syper.getUnitPrice());
                    itenPojo.setPkOrg(syper.getPkOrg());
                    itenPojo.setGroupid(syper.getGroupId());
                    itenPojo.setContainerCode(li.getContainerCode());
                    itenPojo.setContainerNumber(li.getContainerNumber());
                    itenPojo.setDelFlag("0");
                    // The comma-joined id string is kept on each child, which lets
                    // syLetterDepositEdit put it back as the item id list when it runs this method
                    // again.
                    itenPojo.setPreIds(perid);
                    itenPojo.setOrderNumber(li.getOrderNumber());
                    itenPojo.setItemNumber(li.getItemNumber());
                    itenPojo.setSmallPo(syper.getSmallPo());
                    itenPojo.setPreAssembledPackingNo(li.getPreAssembledPackingNo());
                    syLetterDepositItemList.add(itenPojo);
                    // The entity holds only the id and the reference flag, so under MyBatis-Plus's
                    // default strategy, which leaves null fields out of an update, just the flag
                    // column changes on the shipping detail item.
                    String shippingIds = syper.getSyDeclarationElementsItemId();
                    SyShippingDetailsItem syshippingItem = new SyShippingDetailsItem();
                    syshippingItem.setId(shippingIds);
                    syshippingItem.setIsReference(1);
                    syShippingDetailsItemService.updateById(syshippingItem);
                }
                // The packing list header gets the receipt number and the container details and is
                // flagged as referenced; an entry that carries no header id skips this step.
                String preId = li.getSyPreAssembledPackingListId();
                 if (oConvertUtils.isNotEmpty(preId)){
                    SyPreAssembledPackingList preEntity = new SyPreAssembledPackingList();
                    preEntity.setId(preId);
                    preEntity.setDepositaryReceiptNo(syLetterDeposit.getDepositaryReceiptNo());
                    preEntity.setContainerCode(li.getContainerCode());
                    preEntity.setContainerNumber(li.getContainerNumber());
                    preEntity.setIsReference(1);
                    syPreAssembledPackingListService.updateById(preEntity);
                }
            }
            // The batch insert is skipped when no packing items matched, leaving the header with
            // no children.
            if (syLetterDepositItemList.size() != 0){
                syLetterDepositItemService.saveBatch(syLetterDepositItemList);
            }
        }
        // The header is saved after its children; null is returned when save reports failure, and
        // otherwise the same object comes back with its new id.
        boolean boo = this.save(syLetterDeposit);
        if (boo){
            return syLetterDeposit;
        }
        return null;
    }

    @Override
    public SyLetterDeposit syLetterDepositEdit(SyLetterDeposit syLetterDeposit) {
        String id = syLetterDeposit.getId();
        if (oConvertUtils.isNotEmpty(id)){
            QueryWrapper<SyLetterDepositItem> storedWrapper = new QueryWrapper<>();
            // Only children whose del_flag is 0 are read, so their packing list headers can be
            // released before the children are removed.
            storedWrapper.eq("sy_letter_deposit_id",id).eq("del_flag",0);
            List<SyLetterDepositItem> storedList = syLetterDepositItemService.list(storedWrapper);
            for (SyLetterDepositItem stored : storedList){
                SyPreAssembledPackingList storedEntit = new SyPreAssembledPackingList();
                storedEntit.setId(stored.getSyPreAssembledPackingListId());
                storedEntit.setIsReference(0);
                syPreAssembledPackingListService.updateById(storedEntit);
            }
            // The current children are removed through the mapper's custom statement keyed by the
            // deposit id.
            syLetterDepositMapper.syLetterDepositItemDelete(id);
            // The old header row is flagged with delete flag "1". The add call below then gives
            // this object a new id and delete flag "0" and saves it as a new row.
            syLetterDeposit.setDelFlag("1");
            updateById(syLetterDeposit);
            List<SyLetterDepositItem> list = syLetterDeposit.getSyLetterDepositItemList();
            for (SyLetterDepositItem li : list){
                // Puts back the comma-joined ids saved when the rows were added, so the add path
                // can split them and fetch the packing items again.
                li.setSyPreAssembledPackingListItemId(li.getPreIds());
                SyPreAssembledPackingList entit = new SyPreAssembledPackingList();
                entit.setId(li.getSyPreAssembledPackingListId());
                entit.setIsReference(0);
                syPreAssembledPackingListService.updateById(entit);
            }
            // When the id is empty nothing is changed, and the input object is returned as it
            // came.
            syLetterDepositAdd(syLetterDeposit);
        }
        return syLetterDeposit;
    }

    @Override
    public int syLetterDepositSubmit(String id,String type) {
        int i=0;
        SyLetterDeposit entity = getById(id);
        // Type "1" sets the documents state to "1" and type "2" sets it back to "0". Any other
        // type, or an id with no record, changes nothing and returns 0.
        if (oConvertUtils.isNotEmpty(entity) && type.equals("1")){
            entity.setTheDocumentsState("1");
            updateById(entity);
            i = 1;
        }
        else if (oConvertUtils.isNotEmpty(entity) && type.equals("2")){
            entity.setTheDocumentsState("0");
            updateById(entity);
            i = 1;
        }
        return i;
    }

    @Override
    public void syLetterDepositItemDelete(String id) {
        // Passes the deposit id straight to the same mapper statement that the edit and delete
        // paths use.
        syLetterDepositMapper.syLetterDepositItemDelete(id);
    }

    @Override
    public int syLetterDepositDelete(String id) {
        QueryWrapper<SyLetterDepositItem> queryWrapper = new QueryWrapper();
        // Reads the active children first, because each one's packing list header must be released
        // before the children are removed.
        queryWrapper.eq("sy_letter_deposit_id",id).eq("del_flag",0);
        List<SyLetterDepositItem> list = syLetterDepositItemService.list(queryWrapper);
        for (SyLetterDepositItem li : list){
            SyPreAssembledPackingList entit = new SyPreAssembledPackingList();
            entit.setId(li.getSyPreAssembledPackingListId());
            entit.setIsReference(0);
            syPreAssembledPackingListService.updateById(entit);
        }
        syLetterDepositMapper.syLetterDepositItemDelete(id);
        SyLetterDeposit entity = getById(id);
        entity.setDelFlag("1");
        // Returns 1 when the header's delete flag was written and 0 otherwise.
        boolean boo = updateById(entity);
        if (boo){
            return 1;
        }
        return 0;
    }

    @Override
    public IPage<SyPreAssembledPackingListVo> mergeSyPreAssembledPackingList(IPage<SyPreAssembledPackingListVo> page, QueryWrapper<SyPreAssembledPackingListVo> queryWrapper) {
        // The merge query uses the same page-plus-"ew" binding as the other packing list query,
        // but runs its own mapper statement.
        return syLetterDepositMapper.mergeSyPreAssembledPackingList(page,queryWrapper);
    }
}
