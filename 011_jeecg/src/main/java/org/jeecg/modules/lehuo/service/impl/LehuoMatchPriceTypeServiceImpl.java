/*
 * Loads the price types of a match, each with its list of prices. It does this through the price
 * service, so a caller gets the whole price setup in one call.
 */
package org.jeecg.modules.lehuo.service.impl;

import cn.hutool.core.util.ObjectUtil;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import java.util.List;

import me.zhyd.oauth.utils.StringUtils;

import org.jeecg.modules.lehuo.entity.LehuoMatchPrice;
import org.jeecg.modules.lehuo.entity.LehuoMatchPriceType;
import org.jeecg.modules.lehuo.mapper.LehuoMatchPriceTypeMapper;
import org.jeecg.modules.lehuo.service.ILehuoMatchPriceService;
import org.jeecg.modules.lehuo.service.ILehuoMatchPriceTypeService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * @Description: 经费类型
 */
@Service
public class LehuoMatchPriceTypeServiceImpl extends ServiceImpl<LehuoMatchPriceTypeMapper, LehuoMatchPriceType> implements ILehuoMatchPriceTypeService {

    @Autowired
    ILehuoMatchPriceService lehuoMatchPriceService;

    /**
     * Runs one price query for each type found. An empty result is returned as it is, with no
     * price lookups.
     */
    @Override
    public List<LehuoMatchPriceType> listByMatchId(String matchId) {
        // without a match id the shared default price types are used
        if(StringUtils.isEmpty(matchId)) {
            matchId = "default";
        }
        LambdaQueryWrapper<LehuoMatchPriceType> wrapper = new LambdaQueryWrapper<>();
        wrapper.eq(LehuoMatchPriceType::getMatchId, matchId);
        List<LehuoMatchPriceType> list = this.list(wrapper);
        if(ObjectUtil.isNotEmpty(list) && list.size() > 0) {
            for(LehuoMatchPriceType item : list) {
                List<LehuoMatchPrice> listPrice = lehuoMatchPriceService.listByTypeId(item.getId());
                item.setPrices(listPrice);
            }
        }
        return list;
    }
}
