package org.jeecg.modules.report.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.baomidou.mybatisplus.core.metadata.IPage;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Param;
import org.jeecg.modules.report.entity.SoSoDetails;

/**
 * <p>
 * 色纱拆单核算明细报表 Mapper 接口
 * </p>
 *
 * @Description: 色纱拆单核算明细报表
 */
public interface SoSoDetailsMapper extends BaseMapper<SoSoDetails> {
    /**
     * 色纱拆单核算明细报表数据
     * @param page
     * @param map
     * @return
     */
    IPage<SoSoDetails> getSO_SOMainReport(IPage<SoSoDetails> page, @Param("map") Map<String, Object> map);

    /**
     * 色纱拆单核算明细报表数据->查询数据 按部门汇总
     * @return
     */
    List<SoSoDetails> QuerySO_SOMainReportBydepartment(@Param("department") String department, @Param("customer") String customer, @Param("vendorType") String vendorType, @Param("startYearMonth") String startYearMonth,
                                                      @Param("endYearMonth") String endYearMonth);

    /**
     * 色纱拆单核算明细报表数据->查询数据 按客户汇总
     * @return
     */
    List<SoSoDetails> QuerySO_SOMainReportBycustomer(@Param("customer") String customer, @Param("department") String department, @Param("vendorType") String vendorType, @Param("startYearMonth") String startYearMonth,
                                                     @Param("endYearMonth") String endYearMonth);
}
