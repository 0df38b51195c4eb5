/*
 * Serves the colour-yarn split-order accounting detail report from two databases using the same
 * mapper queries. Each method without a suffix is annotated @DS("multi-one"), and each "2" variant
 * is annotated @DS("multi-two"). The data source is therefore chosen at the service layer while
 * the SQL stays shared. Besides the paged query, there are summaries grouped by department and by
 * customer that take the same filters.
 */
package org.jeecg.modules.report.service.impl;

import com.baomidou.dynamic.datasource.annotation.DS;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import java.util.List;
import java.util.Map;

import org.jeecg.modules.report.entity.SoSoDetails;
import org.jeecg.modules.report.mapper.SoSoDetailsMapper;
import org.jeecg.modules.report.service.ISoSoDetailsService;
import org.springframework.stereotype.Service;

/**
 * <p>
 * 色纱拆单核算明细报表 服务实现类
 * </p>
 *
 * @Description: 色纱拆单核算明细报表
 */
@Service
public class SoSoDetailsServiceImpl extends ServiceImpl<SoSoDetailsMapper, SoSoDetails> implements ISoSoDetailsService {

    @Override
    @DS("multi-one")
    public IPage<SoSoDetails> getSO_SOMainReport(IPage<SoSoDetails> page, Map<String, Object> map) {
        // The map is passed on as the "map" parameter, and the page object carries the paging and
        // receives the results.
        return this.baseMapper.getSO_SOMainReport(page, map);
    }

    /**
     * Parameter order differs between the two summaries: department comes first here and customer
     * comes first in the by-customer method, so arguments must be passed in matching positions.
     */
    @Override
    @DS("multi-one")
    public List<SoSoDetails> QuerySO_SOMainReportBydepartment(String department, String customer, String vendorType,
                                                             String startYearMonth, String endYearMonth) {
        return this.baseMapper.QuerySO_SOMainReportBydepartment(department, customer, vendorType, startYearMonth, endYearMonth);
    }

    @Override
    @DS("multi-one")
    public List<SoSoDetails> QuerySO_SOMainReportBycustomer(String customer, String department, String vendorType,
                                                            String startYearMonth, String endYearMonth) {
        return this.baseMapper.QuerySO_SOMainReportBycustomer(customer, department, vendorType, startYearMonth, endYearMonth);
    }

    /**
     * Same mapper query as getSO_SOMainReport, but it reads from multi-two.
     */
    @Override
    @DS("multi-two")
    public IPage<SoSoDetails> getSO_SOMainReport2(IPage<SoSoDetails> page, Map<String, Object> map) {
        return this.baseMapper.getSO_SOMainReport(page, map);
    }

    @Override
    @DS("multi-two")
    public List<SoSoDetails> QuerySO_SOMainReportBydepartment2(String department, String customer, String vendorType,
                                                              String startYearMonth, String endYearMonth) {
        // Reuses the multi-one department query unchanged, and only the data source differs.
        return this.baseMapper.QuerySO_SOMainReportBydepartment(department, customer, vendorType, startYearMonth, endYearMonth);
    }

    @Override
    @DS("multi-two")
    public List<SoSoDetails> QuerySO_SOMainReportBycustomer2(String customer, String department, String vendorType,
                                                             String startYearMonth, String endYearMonth) {
        // Reuses the customer query, with customer again first in the parameter order.
        return this.baseMapper.QuerySO_SOMainReportBycustomer(customer, department, vendorType, startYearMonth, endYearMonth);
    }

}
