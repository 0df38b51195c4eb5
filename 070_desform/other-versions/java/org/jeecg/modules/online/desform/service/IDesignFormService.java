/*
 * Declares the service for designer form definitions (DesignForm), built on MyBatis-Plus IService.
 * Besides saving and deleting a main record, singly or in batch, it looks forms up by code and
 * fills Spring ModelAndView objects to show a form by entity, id or code. An overload of
 * queryFormViewByCode also takes an isMobile flag. Further methods rebuild indexes under a task id
 * and clear a cached entry by code. Others add or update widgets in a form's JSON model, attach a
 * form to an app menu, and group view records by app id.
 */
package org.jeecg.modules.online.desform.service;

import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.extension.service.IService;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.jeecg.common.api.vo.Result;
import org.jeecg.modules.online.desform.entity.DesignForm;
import org.jeecg.modules.online.desform.vo.DesignFormViewVo;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.servlet.ModelAndView;

/**
 * @Description: 在线设计器表单
 */
public interface IDesignFormService extends IService<DesignForm> {

    void saveMain(DesignForm designForm);

    void delMain(String id);

    void delBatchMain(Collection<? extends Serializable> idList);

    DesignForm getByCode(String code);

    ModelAndView queryFormViewData(DesignForm designForm, String type, String userName, ModelAndView mv);

    ModelAndView queryFormViewById(String id, String type, String userName, ModelAndView mv);

    ModelAndView queryFormViewByCode(String code, String type, String userName, ModelAndView mv);

    ModelAndView queryFormAutoViewByCode(String code, String type, String userName, ModelAndView mv);

    /**
     * Overload that adds isMobile, and its last argument is named as a default view.
     */
    ModelAndView queryFormViewByCode(String code, String type, String userName, boolean isMobile, ModelAndView defaultModelAndView);

    void updateHasWidgets(String tableName, ModelAndView mv);

    DesignForm queryAllDictItem(DesignForm table);

    Result redoAllIndex(String taskId, Integer start, boolean isCreate);

    Result redoAllIndexForce(String taskId, Integer executeTime);

    /**
     * rollbackFor = Exception.class rolls back on checked exceptions too; by default Spring rolls
     * back only on unchecked ones.
     */
    @Transactional(rollbackFor = Exception.class)
    boolean updateDefMobileViewStatus(String id, String mobileViewStatus);

    void deleteRedisCache(String code);

    /**
     * The efficient flag is passed with the code; the fields come back as one JSONObject.
     */
    JSONObject getEfficientFieldsByCode(String code, boolean efficient);

    boolean addWidgetByDesformCode(String desformCode, JSONObject model);

    boolean updateWidgetByKeyModel(String code, JSONObject model);

    boolean subToWorksheet(DesignForm designForm, String appId, String menuId, String userId, String menuName);

    boolean deleteAll(String designFormCode);

    /**
     * 根据应用id  查询应用下面的配置
     * @param appId
     * @return
     */
    Map<String, List<DesignFormViewVo>> queryFormByAppId(String appId);

}
