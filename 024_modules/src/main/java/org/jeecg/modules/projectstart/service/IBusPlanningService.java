package org.jeecg.modules.projectstart.service;

import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.baomidou.mybatisplus.extension.service.IService;

import java.util.List;
import java.util.Map;

import org.jeecg.modules.projectstart.entity.BusPlanning;
import org.jeecg.modules.projectstart.entity.BusPlanningMain;
import org.jeecg.modules.projectstart.entity.BusPlanningQuery;

/**
 * @Description: 项目计划
 */
public interface IBusPlanningService extends IService<BusPlanning> {

    /**
     * 分页查询
     * @param page
     * @param planningQuery
     * @return
     */
    Page<BusPlanningQuery> pageByParams(Page<BusPlanningQuery> page, BusPlanningQuery planningQuery);

    /**
     * 查询已办结项目计划，包括子项目展示
     * @param orgCode
     * @return
     */
    List<Map> queryPlanningAll(String orgCode);

    /**
     * 查询已办结项目计划
     * @param orgCode
     * @return
     */
    List<Map> queryPlanning(String orgCode);

    /**
     * 根据传参，新增子项目
     * @param planningMain
     * @return
     */
    BusPlanning saveMain(BusPlanningMain planningMain);

    /**
     * 根据传参，更新立项计划项目及子项
     * @param planningMain
     */
    void updateBusPlanningMainById(BusPlanningMain planningMain);

    //项目删除
    void removeSonByProject(String proid, String proChildId);

    //根据项目id列出立项（公司级项目立项）
    BusPlanning getByProJectId(String proid);

}
