/*
 * Manages shipping detail headers and their item rows through MyBatis-Plus, with the mapper
 * supplying the paged queries, the push lookups and an item update keyed by header id. Adding
 * gives the header and each item fresh ids and state "0", saves the items in one batch and then
 * saves the header. Editing does not update in place: it flags the stored header with delFlag "1"
 * and adds the incoming data again as a new header. State "1" marks a submitted header, which
 * editing refuses; submit and withdraw switch the state between "1" and "0".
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
import org.jeecg.modules.documents.shippingDetails.entity.VO.PushShippingDeialVo;
import org.jeecg.modules.documents.shippingDetails.entity.VO.PushShippingVO;
import org.jeecg.modules.documents.shippingDetails.entity.VO.SyShippingDetailsVo;
import org.jeecg.modules.documents.shippingDetails.mapper.SyShippingDetailsMapper;
import org.jeecg.modules.documents.shippingDetails.service.ISyShippingDetailsService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 出货明细单
 */
@Service
@Transactional
public class SyShippingDetailsServiceImpl extends ServiceImpl<SyShippingDetailsMapper, SyShippingDetails> implements ISyShippingDetailsService {

    @Resource
    private SyShippingDetailsMapper syShippingDetailsMapper;

    /**
     * Used only for its batch save of item rows.
     */
    @Autowired
    private SyShippingDetailsItemServiceImpl syShippingDetailsItemService;

    @Override
    public IPage<OrderDataVo> queryOrderData(IPage<OrderDataVo> page, QueryWrapper<OrderDataVo> queryWrapper) {
        return syShippingDetailsMapper.queryOrderData(page, queryWrapper);
    }

    @Override
    public SyShippingDetails syShippingDetailsAdd(SyShippingDetails syShippingDetails) {

        // Collects the items once they have been relinked and renumbered, and this list is what
        // goes to saveBatch.
        List<SyShippingDetailsItem> syShippingDetailsItemList = new ArrayList<>();
        syShippingDetails.getId();
        // A fresh id replaces any id the caller sent, so the edit path can pass the same object
        // back in and get a new header. Each item is linked to this new id before saving.
        String id = oConvertUtils.id();
        syShippingDetails.setId(id);
        syShippingDetails.setState("0");
        List<SyShippingDetailsItem> list = syShippingDetails.getSyShippingDetailsItemList();
        // The item list must be non-null, since size() is called on it. An empty list skips the
        // batch save, and only the header is stored.
        if(list.size()!=0){
            for (SyShippingDetailsItem li :list){
                li.setShippingDetailsId(id);
                li.setId(oConvertUtils.id());
                syShippingDetailsItemList.add(li);

            }
            if(syShippingDetailsItemList.size()!=0){
                syShippingDetailsItemService.saveBatch(syShippingDetailsItemList);
            }
        }
        // The items are saved before the header. When save reports failure, the method returns
        // null instead of the header.
        boolean ok = save(syShippingDetails);
        if(ok){
            return syShippingDetails;
        }else {
            return null;
        }
    }

    @Override
    public IPage<SyShippingDetailsVo> queryShippingDetails(IPage<SyShippingDetailsVo> page, QueryWrapper<SyShippingDetailsVo> queryWrapper) {
        return syShippingDetailsMapper.queryShippingDetails(page, queryWrapper);
    }

    @Override
    public SyShippingDetails syShippingDetailsEdit(SyShippingDetails syShippingDetails) {

        SyShippingDetails entity = syShippingDetails;
        String id = syShippingDetails.getId();
        // The mapper's item update for this id runs before the state check below.
        syShippingDetailsMapper.syshippingDetailsItemUpdate(id);
        SyShippingDetails syShippingDetailsEntity = getById(id);
        // The stored state must not be null. State "1" means submitted and blocks the edit.
        if(syShippingDetailsEntity.getState().equals("1")){
            throw new JeecgBootException("提交单据不能修改！");
        }
        syShippingDetailsEntity.setDelFlag("1");
        updateById(syShippingDetailsEntity);
        // This call gives the incoming object a new id and state "0". The entity returned is
        // therefore the new header, not the one named by the original id.
        syShippingDetailsAdd(entity);
        return entity;
    }

    @Override
    public int syShippingDetailsDelete(String id) {
        int i = 0;
        SyShippingDetails syShippingDetails = getById(id);
        // Returns 1 only when a header was found and updateById reported success. A missing id
        // returns 0 without touching any items.
        if(oConvertUtils.isNotEmpty(syShippingDetails)){
            syShippingDetailsMapper.syshippingDetailsItemUpdate(id);
            syShippingDetails.setDelFlag("1");
            boolean boo = updateById(syShippingDetails);
            if(boo){
                i = 1;
            }
        }
        return i;
    }

    @Override
    public int syShippingDetailsSubmit(String id,String type) {
        int i = 0;
        SyShippingDetails shippingDetails = getById(id);
        // Type "1" submits (state "1") and type "2" withdraws (state "0"). Any other type, or a
        // missing header, returns 0. A found header returns 1 whatever updateById reports.
        if(oConvertUtils.isNotEmpty(shippingDetails) && type.equals("1")){
            shippingDetails.setState("1");
            updateById(shippingDetails);
            i = 1;
        }else if(oConvertUtils.isNotEmpty(shippingDetails) && type.equals("2")){
            shippingDetails.setState("0");
            updateById(shippingDetails);
            i = 1;
        }
        return i;
    }

    @Override
    public void syshippingDetailsItemUpdate(String shippingDetailsId) {

        syShippingDetailsMapper.syshippingDetailsItemUpdate(shippingDetailsId);
    }

    @Override
    public PushShippingVO pushSyShipping(String id) {
        return syShippingDetailsMapper.pushSyShipping(id);
    }

    @Override
    public List<PushShippingDeialVo> pushSyShippingDeial(String shippingDetailsId) {
        return syShippingDetailsMapper.pushSyShippingDeial(shippingDetailsId);
    }


}
