/*
 * Declares a MyBatis-Plus mapper for SubcontractingOrder. Its extra methods read unit, info and
 * vendor maps and orders by code, call the next-code and next-key lookups, insert a receipt header
 * and its item, look receipts up by code, id or barcode, and run updates that return an int count.
 */
package org.jeecg.modules.openApi.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import io.lettuce.core.dynamic.annotation.Param;

import java.util.List;
import java.util.Map;

import org.jeecg.modules.openApi.entity.SubcontractingOrder;

public interface SubcontractingOrderMapper extends BaseMapper<SubcontractingOrder> {

    Map<String, String> selectUnitByCode(@Param("code") String code);

    Map<String, String> selectInfoByCode(@Param("code") String code);

    Map<String, String> selectVendorByCode(@Param("code") String code);

    int callGetMaxCode(@Param("StuNo") String StuNo);

    Map<String, Integer> callGetUAMaxPK(@Param("StuNo") String StuNo,
                                        @Param("accId") String accId
    );

    List<SubcontractingOrder> selectOrderByCode(@Param("code") String code,
                                                @Param("MoDetailsID") String MoDetailsID
    );

    void saveRdRecord01One(@Param("rdRecord01") Map<String, Object> rdRecord01);

    void saveRdrecords01One(@Param("item") Map<String, Object> item);

    Map<String, Object> selectRdRecord01ByCode(String code);

    List<Map<String, Object>> selectRdChildById(String id);

    Map<String, Object> selectRdAllByBar(String bar);

    int toExamine(@Param("id") String id,
                  @Param("cHandler") String cHandler
    );

    int updateDef(@Param("cbSysBarCode") String cbSysBarCode);

    int selectNum(@Param("id") String id);

}
