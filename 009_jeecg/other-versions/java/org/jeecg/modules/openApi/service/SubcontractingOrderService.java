/*
 * Contract for subcontracting-order work on SubcontractingOrder rows, adding to the generic CRUD
 * inherited from IService. It has three lookups keyed by a plan ID and a template label, a save of
 * map-shaped rows that returns a String, and two max-ID helpers backed by stored procedures.
 * Write-back methods look up a receipt's number by its ID and set its reviewer.
 */
package org.jeecg.modules.openApi.service;

import com.baomidou.mybatisplus.extension.service.IService;

import java.util.List;
import java.util.Map;

import org.jeecg.modules.openApi.entity.SubcontractingOrder;

/**
 * The three selectOrderByCode methods share one signature, so a caller picks the query segment by
 * method name. callGetMaxCode yields a String, while callGetUAMaxPK yields a map of Integers.
 */
public interface SubcontractingOrderService extends IService<SubcontractingOrder> {
    /**
     * 根据接口传输过来的方案ID和模板ID 查询完整数据信息(采购入库单第一段SQL)
     */
    List<SubcontractingOrder> selectOrderByCodeOne(String methodId,String modelLabel);
    /**
     * 根据接口传输过来的方案ID和模板ID 查询完整数据信息(采购入库单第二段SQL)
     */
    List<SubcontractingOrder> selectOrderByCodeTwo(String methodId,String modelLabel);
    /**
     * 根据接口传输过来的方案ID和模板ID 查询完整数据信息(采购入库单第三段SQL)
     */
    List<SubcontractingOrder> selectOrderByCodeThree(String methodId,String modelLabel);
    /**
     *第三步保存模板数据
     * @param oneList
     */
    String saveWarehousing(List<Map<String, Object>> oneList);
    /**
     *调用存储过程获取表中最大值id
     * @param stuNo
     */
    String callGetMaxCode(String stuNo);

    /**
     *调用存储过程获取UA表最大值id
     * @param stuNo
     */
    Map<String, Integer> callGetUAMaxPK(String stuNo);

    //***********************************以下是回写入库单的SQL*******************************************
    /**
     * 根据回写入库单的单据ID查询单据号
     * @param id
     * @return
     */
    Map<String, Object> selectRdRecord01ByCode(String id);
    /**
     * 更新单据审核人
     * @param code
     * @param cHandler
     * @return
     */
    int toExamine(String code,String cHandler);
}
