/*
 * Supplies chart-data rows and counts to the export machinery inherited from BaseExportService,
 * under the bean name charDataExportServiceImpl. The export list is limited to the current tenant,
 * and loadData hands paging and the request's filters to the inherited builderWrapper along with
 * the chart data service.
 */
package com.selbelor.modules.dashboard.excel;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.selbelor.common.excel.service.BaseExportService;
import com.selbelor.common.system.base.entity.BaseEntity;
import com.selbelor.config.mybatis.TenantContext;
import com.selbelor.modules.base.api.service.ExportDataLoaderService;
import com.selbelor.modules.dashboard.entity.ChartData;
import com.selbelor.modules.dashboard.service.ChartDataService;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("charDataExportServiceImpl")
public class CharDataExportServiceImpl extends BaseExportService<ChartData, ChartData, ChartData> implements ExportDataLoaderService {
    @Autowired
    private ChartDataService chartDataService;

    @Override
    public List<ChartData> queryExportData(QueryWrapper<ChartData> queryWrapper, ChartData modeAndCountObj, Map<String, String[]> parameterMap) {
        // Adds an equality between the elsAccount column and the tenant held in TenantContext to
        // the caller's own wrapper, so the list returns only that tenant's rows.
        queryWrapper.lambda()
                .eq(BaseEntity::getElsAccount,TenantContext.getTenant());
        return chartDataService.list(queryWrapper);
    }

    @Override
    public long queryExportDataCount(QueryWrapper<ChartData> queryWrapper, ChartData modeAndCountObj, Map<String, String[]> parameterMap) {
        return chartDataService.count(queryWrapper);
    }

    public String getBusinessType() {
        return "ChartData";
    }

    /**
     * Bean name string reported to the export framework, separate from this class's own Spring
     * bean name.
     */
    public String getBeanName() {
        return "chartDataExcelDataBatchQueryLoader";
    }

    public String loadData(Integer pageNumber, Integer pageSize, Map<String, Object> entityMap, Map<String, String[]> requestParamMap) {
        return builderWrapper(entityMap, requestParamMap, pageNumber, pageSize,chartDataService);
    }
}
