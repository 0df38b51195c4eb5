/*
 * Mapper for data sources, inheriting CRUD through JmSuperMapper plus lookups by creator and by
 * id.
 */
package org.jeecg.modules.jmreport.desreport.mapper;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.jeecg.modules.jmreport.common.base.mapper.JmSuperMapper;
import org.jeecg.modules.jmreport.desreport.entity.JmReportDataSource;

@Mapper
public interface JmReportDbSourceMapper extends JmSuperMapper<JmReportDataSource> {

    List<JmReportDataSource> selectListByUser(@Param("createBy") String createBy);

    /**
     * The argument named code is bound under the name id, the same name excelQueryId uses.
     */
    JmReportDataSource getDbSourceById(@Param("id") String code);

    /**
     * 查询 excel 中数据库唯一 id
     * @param id
     * @return
     */
    Integer excelQueryId(@Param("id") String id);
}
