/*
 * Gives plain access to match price rows, adding a lookup of all prices of one price type.
 */
package org.jeecg.modules.lehuo.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import java.util.List;

import org.jeecg.modules.lehuo.entity.LehuoMatchPrice;
import org.jeecg.modules.lehuo.mapper.LehuoMatchPriceMapper;
import org.jeecg.modules.lehuo.service.ILehuoMatchPriceService;
import org.springframework.stereotype.Service;

/**
 * @Description: 经费
 */
@Service
public class LehuoMatchPriceServiceImpl extends ServiceImpl<LehuoMatchPriceMapper, LehuoMatchPrice> implements ILehuoMatchPriceService {

    /**
     * The rows come back in no set order, and the list is empty when the type has none.
     */
    @Override
    public List<LehuoMatchPrice> listByTypeId(String typeId) {
        LambdaQueryWrapper<LehuoMatchPrice> wrapper = new LambdaQueryWrapper<>();
        wrapper.eq(LehuoMatchPrice::getTypeId, typeId);
        return this.list(wrapper);
    }
}
