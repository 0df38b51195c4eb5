package org.jeecg.modules.jmreport.desreport.mapper;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.jeecg.modules.jmreport.common.base.mapper.JmSuperMapper;
import org.jeecg.modules.jmreport.desreport.entity.JimuReportShare;

/**
 * 报表分享Mapper
 * 
 */
@Mapper
public interface JimuReportShareMapper extends JmSuperMapper<JimuReportShare> {

    /**
     * 获取分享权限
     * @param reportId
     * @return
     */
    JimuReportShare selectJurisdiction(@Param("reportId") String reportId);


}
