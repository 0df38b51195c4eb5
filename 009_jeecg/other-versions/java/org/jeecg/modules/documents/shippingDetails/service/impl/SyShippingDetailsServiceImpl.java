/*
 * Saves, replaces and soft-deletes shipping notices and their item rows inside Spring
 * transactions. Adding gives the header and each item a fresh id, numbers the notice from the
 * highest live document number, batch-saves the items and then saves the header. Editing refuses
 * submitted notices, calls the mapper's item statement, marks the old header deleted and re-adds
 * the caller's entity through the add path, so an edit produces a new row with a new id. Queries
 * go straight to the mapper.
 */
package org.jeecg.modules.documents.shippingDetails.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Resource;

import org.jeecg.common.exception.JeecgBootException;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.documents.shippingDetails.entity.SyShippingDetails;
import org.jeecg.modules.documents.shippingDetails.entity.SyShippingDetailsItem;
import org.jeecg.modules.documents.shippingDetails.entity.VO.OrderDataVo;
import org.jeecg.modules.documents.shippingDetails.entity.VO.SyShippingDetailsVo;
import org.jeecg.modules.documents.shippingDetails.mapper.SyShippingDetailsMapper;
import org.jeecg.modules.documents.shippingDetails.service.ISyShippingDetailsService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

// 发货通知单
@Service
@Transactional
public class SyShippingDetailsServiceImpl extends ServiceImpl<SyShippingDetailsMapper, SyShippingDetails> implements ISyShippingDetailsService {

    @Resource
    private SyShippingDetailsMapper syShippingDetailsMapper;

    /**
     * Item rows are batch-saved through the item service, which is injected by its concrete class.
     */
    @Autowired
    private SyShippingDetailsItemServiceImpl syShippingDetailsItemService;


    @Override
    public IPage<OrderDataVo> queryOrderData(IPage<OrderDataVo> page, QueryWrapper<OrderDataVo> queryWrapper) {
        return syShippingDetailsMapper.queryOrderData(page,queryWrapper);
    }

    @Override
    public SyShippingDetails syShippingDetailsAdd(SyShippingDetails syShippingDetails) {
        List<SyShippingDetailsItem> syShippingDetailsItemList = new ArrayList<>();
        // A non-empty incoming id marks the edit path, which keeps the caller's document number
        // instead of generating a new one.
        String syId = syShippingDetails.getId();
        // 把存放的单号覆盖
        String id = oConvertUtils.id();
        syShippingDetails.setId(id);

        // 生成发货通知单编码
        QueryWrapper<SyShippingDetails> queryWrapper = new QueryWrapper<>();
        // Picks the one live notice with the highest document_no. For example, a top value of "41"
        // makes the next number "42".
        queryWrapper.eq("del_flag",0).orderByDesc("document_no").last("limit 0,1");
        List<SyShippingDetails> documentNoList = super.list(queryWrapper);
        if(documentNoList.size() == 0){
            if(oConvertUtils.isEmpty(syId)){
                syShippingDetails.setDocumentNo("1");
            }
        } else {
            if(oConvertUtils.isEmpty(syId)){
                // Throws NumberFormatException if the stored number is not an integer string.
                int codeno = Integer.parseInt(documentNoList.get(0).getDocumentNo());
                Integer documentNo = codeno + 1;
                syShippingDetails.setDocumentNo(documentNo.toString());
            }
            // State is reset to "0" only when at least one live notice already exists; otherwise
            // it keeps whatever the caller supplied.
            syShippingDetails.setState("0");
        }
        // 子表信息
        List<SyShippingDetailsItem> list = syShippingDetails.getSyShippingDetailsItemList();
        // The item list must be non-null, and an empty list saves the header alone.
        if(list.size() != 0){
            for (SyShippingDetailsItem li : list){
                li.setShippingDetailsId(id);
                // 子表id
                li.setId(oConvertUtils.id());
                syShippingDetailsItemList.add(li);
            }
            if(syShippingDetailsItemList.size() != 0){
                syShippingDetailsItemService.saveBatch(syShippingDetailsItemList);
            }
        }
        // Returns null rather than throwing when the header insert reports failure.
        boolean ok = super.save(syShippingDetails);
        if (ok) {
            return syShippingDetails;
        } else {
            return null;
        }
    }


    @Override
    public IPage<SyShippingDetailsVo> queryShippingDetails(IPage<SyShippingDetailsVo> page, QueryWrapper<SyShippingDetailsVo> queryWrapper) {
        return syShippingDetailsMapper.queryShippingDetails(page,queryWrapper);
    }

    /**
     * 修改
     */
    @Override
    public SyShippingDetails syShippingDetailsEdit(SyShippingDetails syShippingDetails) {
        // This is an alias, not a copy. The add call below overwrites its id, so the returned
        // object carries the newly generated id.
        SyShippingDetails entity = syShippingDetails;
        String id = syShippingDetails.getId();
        // 把发货通知单的子表内容删除
        syShippingDetailsMapper.syshippingDetailsItemUpdate(id);

        // 修改删除状态为1；
        SyShippingDetails syShippingDetailsEntity = super.getById(id);
        // State "1" is the submitted state. The comparison requires the loaded row to exist and to
        // have a non-null state.
        if(syShippingDetailsEntity.getState().equals("1")){
            throw new JeecgBootException("提交单据不能修改！");
        }
        // 删除标志：0-未删除，1-删除
        syShippingDetailsEntity.setDelFlag("1");
        // The old header is marked deleted before re-adding, so only the replacement stays live
        // under the same document number.
        super.updateById(syShippingDetailsEntity);
        // 添加修改 后的内容
        syShippingDetailsAdd(entity);

        return entity;
    }

    /**
     * 删除
     */
    @Override
    public int syShippingDetailsDelete(String id) {
        int i = 0;
        SyShippingDetails syShippingDetails = super.getById(id);
        // An unknown id leaves the result at 0 and changes nothing, while 1 means the header
        // update reported success.
        if(oConvertUtils.isNotEmpty(syShippingDetails)){
            // 把发货通知单的子表内容删除
            syShippingDetailsMapper.syshippingDetailsItemUpdate(id);
            // 修改删除状态为1；
            // 删除标志：0-未删除，1-删除
            syShippingDetails.setDelFlag("1");
            boolean boo = super.updateById(syShippingDetails);
            if(boo){
                i = 1;
            }
        }
        return i;
    }

    /**
     * 提交
     */
    @Override
    public int syShippingDetailsSubmit(String id) {

        return 0;
    }

    @Override
    public void syshippingDetailsItemUpdate(String shippingDetailsId) {
        syShippingDetailsMapper.syshippingDetailsItemUpdate(shippingDetailsId);

    }

}
