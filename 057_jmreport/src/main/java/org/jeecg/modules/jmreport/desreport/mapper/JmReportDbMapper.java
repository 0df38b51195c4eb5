/*
 * Mapper for report SQL definitions that also runs caller-supplied SQL text with a parameter map,
 * returning rows as column-to-value maps.
 */
package org.jeecg.modules.jmreport.desreport.mapper;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.jeecg.modules.jmreport.common.base.mapper.JmSuperMapper;
import org.jeecg.modules.jmreport.desreport.entity.JmReportDb;

@Mapper
public interface JmReportDbMapper extends JmSuperMapper<JmReportDb> {

    /**
     * The Page passed first lets MyBatis-Plus pagination fill and return it with one page of rows;
     * SQL and parameters bind as sqlStr and sqlParamsMap.
     */
    IPage<Map<String, Object>> selectPageBySql(Page<Map<String, Object>> page, @Param("sqlStr") String parseSql, @Param("sqlParamsMap") Map<String, Object> sqlParamsMap);

    List<Map<String, Object>> selectListBySql(@Param("sqlStr") String parseSql, @Param("sqlParamsMap") Map<String, Object> sqlParamsMap);

    /**
     * 通过报表id和报表sql的编码获取这个sql语句在数据库中的相关信息
     * @param reportId
     * @param dbCode
     * @return
     */
    JmReportDb getReportDb(@Param("reportId") String reportId,@Param("dbCode") String dbCode);
}
