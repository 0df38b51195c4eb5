/*
 * Mapper for report links, adding queryByIds to the inherited BaseMapper CRUD.
 */
package org.jeecg.modules.jmreport.desreport.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.jeecg.modules.jmreport.desreport.entity.JimuReportLink;

public interface JimuReportLinkMapper extends BaseMapper<JimuReportLink> {

    /**
     * Takes one string, bound under the name ids.
     */
    List<JimuReportLink> queryByIds(@Param("ids")String id);
}
