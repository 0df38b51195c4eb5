/*
 * Declares the start-order service over BusStartOrder rows. It offers paged listing in two styles,
 * entity and Map-based lookups by project id, and saving or updating through the BusStartOrderMain
 * aggregate. Several queries return raw Map rows, so callers read columns by key and not through
 * typed getters.
 */
package org.jeecg.modules.projectstart.service;

import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.baomidou.mybatisplus.extension.service.IService;

import java.util.List;
import java.util.Map;

import org.jeecg.modules.projectstart.entity.BusProductService;
import org.jeecg.modules.projectstart.entity.BusStartOrder;
import org.jeecg.modules.projectstart.entity.BusStartOrderList;
import org.jeecg.modules.projectstart.entity.BusStartOrderMain;

/**
 * @Description: 随处取-开工令项目实施受托方基本信息
 */
public interface IBusStartOrderService extends IService<BusStartOrder> {
    /**
     * This takes the page number and page size as separate values and returns a BusStartOrderList
     * wrapper. pageByParamsPage, by contrast, works on a MyBatis-Plus Page.
     */
    BusStartOrderList getByPage(BusStartOrder busStartOrder, Integer pageNo, Integer pageSize);

    List<Map> queryByOrgCode();

    /**
     * This returns a single BusStartOrder, not a list, for a project id; the capital J in the name
     * must be kept when calling it.
     */
    BusStartOrder getByProJectId(String projectId);
    /**
     * 根据projectid查询第一个部门的开工令信息
     *
     * @param projectId
     * @return
     */
    List<Map> queryStartOrder(String projectId);
    /**
     * 根据projectid查询所有部门的开工令信息
     *
     * @param projectId
     * @return
     */
    List<Map> queryStartOrderAll(String projectId);
    /**
     * 保存开工令信息
     *
     * @param busStartOrderMain
     */
    void saveMain(BusStartOrderMain busStartOrderMain);
    /**
     * 更新开工令信息
     *
     * @param busStartOrderMain
     */
    void updateBusStartOrderMainById(BusStartOrderMain busStartOrderMain);

    /**
     * This is one more per-project query returning Map rows, spelled Finsh.
     */
    List<Map> queryStartOrderFinsh(String projectId);
    /**
     * This filters by the fields of the sample BusStartOrder and fills and returns the same Page
     * type it receives.
     */
    Page<BusStartOrder> pageByParamsPage(Page<BusStartOrder> page, BusStartOrder busStartOrder);

    /**
     * 同步开工令其他页签编码
     * @param productService
     */
    void updateStartBasisByProductServiceId(BusProductService productService);
}
