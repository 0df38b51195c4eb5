package org.jeecg.modules.openApi.service;

import com.baomidou.mybatisplus.extension.service.IService;

import java.util.List;
import java.util.Map;

import org.jeecg.modules.openApi.entity.SubcontractingOrder;

public interface SubcontractingOrderService extends IService<SubcontractingOrder> {

    /**
     * 根据缸号查询委外单
     *
     * @param code        缸号
     * @param MoDetailsID omid
     */
    List<SubcontractingOrder> selectOrderByCodeOne(String code, String MoDetailsID);

    /**
     * 根据缸号查询委外单
     *
     * @param code        缸号
     * @param MoDetailsID omid
     */
    List<SubcontractingOrder> selectOrderByCodeTwo(String code, String MoDetailsID);

    /**
     * 根据缸号查询委外单
     *
     * @param code        缸号
     * @param MoDetailsID omid
     */
    List<SubcontractingOrder> selectOrderByCodeThree(String code, String MoDetailsID);

    /**
     * 新增
     */
    String saveWarehousing(List<Map<String, Object>> saveMap);

    String callGetMaxCode(String StuNo);

    Map<String, Integer> callGetUAMaxPK(String StuNo);

    /**
     * 根据条码查询收货单信息
     */
    Map<String, Object> selectRdRecord01ByCode(String code);

    // 通过条码查询收货单信息
    Map<String, Object> selectRdAllByBar(String bar);

    // 通过id修改收货单审核状态
    int toExamine(String id, String cHandler, String cbSysBarCode);
}
