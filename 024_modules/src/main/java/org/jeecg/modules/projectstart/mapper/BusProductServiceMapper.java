package org.jeecg.modules.projectstart.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Param;
import org.jeecg.modules.projectstart.entity.BusProductService;
import org.jeecg.modules.projectstart.entity.BusProductServiceSelect;

public interface BusProductServiceMapper extends BaseMapper<BusProductService> {

    /**
     * @param year
     * @return: java.lang.Integer
     * @Description ：获得传入年份数据的最大值
     */
    public Integer selectMaxVal(@Param("year") String year) throws Exception;

    /**
     * @param orgCode
     * @return: java.util.List<org.jeecg.modules.projectstart.entity.BusProductService>
     * @Description ：查询项目状态为0的 * 进度单列表内容
     */
    public List<BusProductService> queryByProjectStatus(@Param("orgCode") String orgCode) throws Exception;

    /**
     * @param id
     * @return: org.jeecg.modules.projectstart.entity.BusProductServiceSelect
     * @Description ：根据id获得当前处于选中状态的 项目信息
     */
    public BusProductServiceSelect getMxById(@Param("id") String id) throws Exception;

    /**
     * @param orgCode
     * @param whereSql
     * @return: java.util.List<org.jeecg.modules.projectstart.entity.BusProductService>
     * @Description ：查询除项目状态为0以外的 * 进度单列表内容
     */
    public List<BusProductService> queryByProjectStatusNo(@Param("orgCode") String orgCode, @Param("whereSql") String whereSql) throws Exception;

    /**
     * @param orgCode
     * @param whereSql
     * @return: java.util.List<org.jeecg.modules.projectstart.entity.BusProductService>
     * @Description ：查询所有项目
     */
    public List<BusProductService> queryByProjectAll(@Param("orgCode") String orgCode, @Param("whereSql") String whereSql) throws Exception;

    /**
     * @param sql
     * @return: java.util.List<java.util.Map>
     * @Description ：执行sql 返回一个map对象
     */
    public List<Map> executeSql(@Param("sql") String sql);

    /**
     * 分页查询
     *
     * @param page
     * @param bc
     * @param whereSql
     * @return
     */
    Page<BusProductService> pageByParamsPage(Page<BusProductService> page, @Param("bc") BusProductService bc, @Param("whereSql") String whereSql);

    /**
    * @Description ： 根据项目编号获取项目策划
    * @param itemNo 项目编号
    * @return : java.util.List<org.jeecg.modules.projectstart.entity.BusProductService>
    */
    List<BusProductService> queryByItemNo(@Param("itemNo") String itemNo, @Param("id") String id);

    BusProductService queryByIn(String value);

}
