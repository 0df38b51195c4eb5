package org.jeecg.modules.projectstart.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Param;
import org.jeecg.modules.projectstart.entity.BusRegionalManagement;

/**
 * @Description: 地区管理
 */
public interface BusRegionalManagementMapper extends BaseMapper<BusRegionalManagement> {
    /**
     * 查询省市区
     * @param code
     * @param cityCode
     * @param id
     * @return
     */
    List<Map> queryWz(@Param("xzVal")String code,@Param("yzVal")String cityCode,@Param("id")String id)throws Exception;
    /**
     * 查询北京大区
     * @return
     */
    List<Map> queryBjd()throws Exception;

    /**
     * 查询code
     * @param code
     * @param name
     * @return
     */
    List<Map> queryCode(@Param("xzVal")String code,@Param("yzVal")String name);

    /**
     * 查询名称
     * @param code
     * @return
     */
    List<Map> queryNamesByCode(@Param("code")String code);

    /**
     * 查询是否有项目
     * @param code
     * @return
     */
    int queryByProjectId(@Param("projectId") String code);
}
