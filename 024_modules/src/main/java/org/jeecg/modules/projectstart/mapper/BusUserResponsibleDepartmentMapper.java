package org.jeecg.modules.projectstart.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Param;
import org.jeecg.modules.projectstart.entity.BusUserResponsibleDepartment;

/**
 * @Description: 用户归属于市场或者部门
 */
public interface BusUserResponsibleDepartmentMapper extends BaseMapper<BusUserResponsibleDepartment> {

    /***
     * 根据部门code 查询部门ID
     * @param orgCode
     * @return
     */
    String queryDepartIdByOrgCode(@Param("orgCode") String orgCode);

    /**
     * 根据用户id和部门code查询职责分工
     * @param id
     * @param orgCode
     * @return
     */
    List<Map> queryUnitByOrgCode(@Param("userId") String id, @Param("orgCode") String orgCode);

    /**
     * 根据参数进行查询分页数据
     * @param page
     * @param bc
     * @return
     */
    Page<BusUserResponsibleDepartment> pageByParamsPage(Page<BusUserResponsibleDepartment> page, @Param("bc") BusUserResponsibleDepartment bc);

    /**
     * 根据用户id查询所有部门code
     * @param id
     * @return
     */
    List<String> queryOrgCodeByUserId(@Param("userId") String id);
}
