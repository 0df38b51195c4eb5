package org.jeecg.modules.projectstart.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Param;
import org.jeecg.modules.projectstart.entity.BusProductService;
import org.jeecg.modules.projectstart.entity.BusStartOrder;
import org.jeecg.modules.projectstart.entity.BusStartOrderList;

/**
 * @Description: 开工令流程数据
 */
public interface BusStartOrderMapper extends BaseMapper<BusStartOrder> {

    /**
     * 分页查询流程数据
     * @param busStartOrderList
     * @return
     */
    List<BusStartOrder> findByPage(BusStartOrderList busStartOrderList);

    /**
     * 分页查询流程数据总数
     * @param busStartOrderList
     * @return
     */
    Integer findByPageTotal(BusStartOrderList busStartOrderList);

    /**
     * 根据部门code查询
     * @param code
     * @return
     */
    List<Map> queryByOrgCode(@Param("whereSql") String code);

    /**
     * 根据项目id查询单个数据
     * @param id
     * @return
     */
    BusStartOrder getByProJectId(@Param("projectId") String id);

    /**
     * 根据部门code查询实施进度
     * @param code
     * @return
     */
    List<Map> queryStartOrder(@Param("orgCode") String code,@Param("whereSql") String whereSql);
    
    /**
     * 根据部门code查询实施进度
     * @param code
     * @return
     */
    List<Map> queryStartOrderAll(@Param("orgCode") String code,@Param("whereSql") String whereSql);

    /**
     * 根据部门code查询实施进度完成的
     * @param code
     * @return
     */
    List<Map> queryStartOrderFinsh(@Param("orgCode") String code,@Param("whereSql") String whereSql);

    /**
     * 分页查询
     * @param page
     * @param bc
     * @return
     */
    Page<BusStartOrder> pageByParamsPage(Page<BusStartOrder> page, @Param("bc") BusStartOrder bc,@Param("whereSql") String whereSql);

    /**
     * 根据产品服务表更新立项依据
     * @param busProductService
     */
    void updateStartBasisByProductServiceId(BusProductService busProductService);
}
