package org.jeecg.modules.base.mapper;

import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

/**
 * Rows read under a data rule's condition ({@code ObjDataDto}); the condition's values are
 * bound as parameters from the request's rule.
 */
public interface DataPermiMapper {

    /** The ids of the behaviour records that the condition lets through. */
    @Select("<script><bind name='dp' value='@org.jeecg.common.api.dto.ObjDataDto@currentParams()'/>"
            + "select xwjl.ID from tab_xkzd_xwjl xwjl left join sys_depart dep on dep.org_code = xwjl.SYS_ORG_CODE"
            + " where ${sql} order by xwjl.ID</script>")
    List<String> test(@Param("sql") String sql);
}
