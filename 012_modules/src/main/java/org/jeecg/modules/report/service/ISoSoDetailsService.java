package org.jeecg.modules.report.service;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.service.IService;

import java.util.List;
import java.util.Map;

import org.jeecg.modules.report.entity.SoSoDetails;

/**
 * <p>
 * 色纱拆单核算明细报表 服务类
 * </p>
 *
 * @Description: 色纱拆单核算明细报表
 */
public interface ISoSoDetailsService extends IService<SoSoDetails> {
    /**
     * 色纱拆单核算明细报表数据
     * @param page
     * @param map
     * @return
     */
    IPage<SoSoDetails> getSO_SOMainReport(IPage<SoSoDetails> page, Map<String, Object> map);

    /**
     * 色纱拆单核算明细报表数据->查询数据 按部门汇总
     * @return
     */
    List<SoSoDetails> QuerySO_SOMainReportBydepartment(String department, String customer, String vendorType, String startYearMonth,
                                                       String endYearMonth);

    /**
     * 色纱拆单核算明细报表数据->查询数据 按客户汇总
     * @return
     */
    List<SoSoDetails> QuerySO_SOMainReportBycustomer(String customer, String department, String vendorType, String startYearMonth,
                                                     String endYearMonth);

    /**
     * 色纱拆单核算明细报表数据
     * @param page
     * @param map
     * @return
     */
    IPage<SoSoDetails> getSO_SOMainReport2(IPage<SoSoDetails> page, Map<String, Object> map);

    /**
     * 色纱拆单核算明细报表数据->查询数据 按部门汇总
     * @return
     */
    List<SoSoDetails> QuerySO_SOMainReportBydepartment2(String department, String customer, String vendorType, String startYearMonth,
                                                       String endYearMonth);

    /**
     * 色纱拆单核算明细报表数据->查询数据 按客户汇总
     * @return
     */
    List<SoSoDetails> QuerySO_SOMainReportBycustomer2(String customer, String department, String vendorType, String startYearMonth,
                                                     String endYearMonth);
}
