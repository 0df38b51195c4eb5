/*
 * Mapper for reports, inheriting JimuReport CRUD through JmSuperMapper and declaring queries for
 * name counts, report parameters, dictionaries, expression values and per-user reports, whose SQL
 * is bound by parameter name.
 */
package org.jeecg.modules.jmreport.desreport.mapper;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.jeecg.modules.jmreport.common.base.mapper.JmSuperMapper;
import org.jeecg.modules.jmreport.common.vo.JmDictModel;
import org.jeecg.modules.jmreport.desreport.entity.JimuReport;
import org.jeecg.modules.jmreport.desreport.entity.JmReportDbParam;
import org.jeecg.modules.jmreport.desreport.model.JmExpBacker;

/**
 * queryDictBySql and queryExpValue take SQL text, bound under the name sql although the Java
 * parameter is called code; getReportByUser binds both username and reportId.
 */
@Mapper
public interface JimuReportMapper extends JmSuperMapper<JimuReport> {


    /**
     * 查询 excel 唯一 name
     * @param name
     * @return
     */
    Integer excelQueryName(@Param("name")String name);

    /**
     * 根据报表id获取报表参数
     * @param reportId
     * @return
     */
    List<JmReportDbParam> queryReportParam(@Param("reportId") String reportId);

    /**
     * 根据报表查询sql查询字典
     * @param code
     * @return
     */
    List<JmDictModel> queryDictBySql(@Param("sql") String code);


    /**
     * 获取表达式返回值
     * @param code
     * @return
     */
    JmExpBacker queryExpValue(@Param("sql") String code);

    /**
     * 根据用户查询报表
     * @param username
     * @return
     */
    List<JimuReport> getReportByUser(@Param("username") String username, @Param("reportId") String reportId);


}
