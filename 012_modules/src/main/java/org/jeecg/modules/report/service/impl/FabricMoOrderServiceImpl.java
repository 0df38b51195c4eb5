/*
 * Serves production processing-order data. getFabricOMOrderData loads the orders for a sales order
 * code and gives each one a two-element children list that places its outbound quantity according
 * to the order's unit type. The other methods pass their arguments straight to the mapper, which
 * runs them on the multi-three data source.
 */
package org.jeecg.modules.report.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.report.entity.FabricMoOrderCK;
import org.jeecg.modules.report.entity.FabricMoOrderRK;
import org.jeecg.modules.report.entity.FabricOMOrder;
import org.jeecg.modules.report.mapper.FabricOmOrderMapper;
import org.jeecg.modules.report.service.IFabricOmOrderService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * @Description: 生产加工单
 */
@Service
public class FabricMoOrderServiceImpl extends ServiceImpl<FabricOmOrderMapper, FabricOMOrder> implements IFabricOmOrderService {
    private static final Logger log = LoggerFactory.getLogger(FabricMoOrderServiceImpl.class);

    @Autowired
    private FabricOmOrderMapper fabricOmOrderMapper;

    @Override
    public List<FabricOMOrder> getFabricOMOrderData(String csocode) {
        List<FabricOMOrder> fabricOMOrderData = fabricOmOrderMapper.getFabricOMOrderData(csocode);
        // A null or empty result is returned unchanged, without children.
        if (fabricOMOrderData != null && fabricOMOrderData.size() > 0) {
            fabricOMOrderData.forEach(order -> {
                List<Map<String, Object>> list = new ArrayList<>();
                Map<String, Object> map = new HashMap<>();
                Map<String, Object> maps = new HashMap<>();
                // Both keys start as "" so every order gets both maps, and at most one of them
                // holds the quantity. For example, type "M" with quantity 12 gives
                // [{m:12},{g:""}], type "PCS" gives [{m:""},{g:12}], and any other or empty type
                // leaves both "". The equals checks are case-sensitive.
                map.put("m", "");
                maps.put("g", "");
                if (oConvertUtils.isNotEmpty(order.getType()) && order.getType().equals("M")) {
                    map.put("m", order.getIQuantityCK());
                } else if (oConvertUtils.isNotEmpty(order.getType()) && order.getType().equals("PCS")) {
                    maps.put("g", order.getIQuantityCK());
                }
                // The order matters to consumers: index 0 always holds "m" and index 1 always
                // holds "g".
                list.add(map);
                list.add(maps);
                order.setChildren(list);
            });
        }

        return fabricOMOrderData;
    }

    /**
     * Both this method and the two RK variants below only pass through to the mapper.
     */
    @Override
    public List<FabricMoOrderCK> getFabricOMOrderDataCK(String iOMoDID, String cInvCode, String cInvName, String cbatch, String cVenAbbName) {
        return fabricOmOrderMapper.getFabricOMOrderDataCK(iOMoDID, cInvCode, cInvName, cbatch, cVenAbbName);
    }

    @Override
    public List<FabricMoOrderRK> getFabricOMOrderDataRK(String iOMoDID, String cordercode) {
        return fabricOmOrderMapper.getFabricOMOrderDataRK(iOMoDID, cordercode);
    }

    @Override
    public List<FabricMoOrderRK> getFabricOMOrderDataRK2(String iOMoDID, String comcode) {
        return fabricOmOrderMapper.getFabricOMOrderDataRK2(iOMoDID, comcode);
    }

}
