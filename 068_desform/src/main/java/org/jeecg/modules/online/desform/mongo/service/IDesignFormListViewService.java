package org.jeecg.modules.online.desform.mongo.service;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

import org.jeecg.common.system.vo.DictModel;
import org.jeecg.modules.online.desform.entity.DesignForm;
import org.jeecg.modules.online.desform.mongo.model.FieldOption;
import org.jeecg.modules.online.desform.mongo.model.ListViewModel;
import org.jeecg.modules.online.desform.mongo.model.ViewBasicModel;
import org.jeecg.modules.online.desform.vo.DesignFormViewVo;
import org.jeecg.modules.online.desform.vo.query.DesformSuperQuery;
import org.jeecg.modules.online.desform.vo.query.DesformSuperQueryGroup;
import org.jeecg.modules.online.desform.vo.query.params.DesformExtentdParam;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;

/**
 * 表单视图模型(列表查询)服务
 */
public interface IDesignFormListViewService {

    /**
     * 获取视图配置数量
     *
     * @param desformCode 表单code
     * @return 视图配置数量
     */
    long countView(String desformCode);

    /**
     * 创建基础视图
     *
     * @param desformCode 表单code
     */
    void createBaseView(String desformCode);

    /**
     * 增加视图
     *
     * @param viewModel 视图配置
     * @return 视图id
     */
    String addView(ViewBasicModel viewModel);

    /**
     * 复制视图
     * @param viewId   目标视图id
     * @return 新视图id
     */
    String copyView(String viewId);

    /**
     * 删除视图
     *
     * @param viewId 视图id
     */
    void removeView(String viewId);

    /**
     * 获取所有视图
     *
     * @param desformCode 表单code
     * @return 视图配置列表
     */
    List<JSONObject> getAllView(String desformCode);

    /**
     * 获取视图
     *
     * @param viewId 视图id
     * @return 视图配置
     */
    JSONObject getViewById(String viewId);

    /**
     * 修改任意属性值
     *
     * @param prop 属性参数
     */
    void updateOneProp(JSONObject prop);

    /**
     * 获取列表视图信息
     *
     * @param designForm 表单配置
     * @param viewCode   视图编码
     * @return 视图配置
     */
    ListViewModel queryListViewInfo(DesignForm designForm, String viewCode, DesformSuperQuery superQuery,String dataId);

    /**
     * Same lookup as the overload above, but without a superQuery argument.
     */
    ListViewModel queryListViewInfo(DesignForm designForm, String viewCode,String dataId);
    /**
     * 获取自定义查询列表
     *
     * @param viewCode 视图编码
     * @return 自定义查询条件配置
     */
    List<Map<String, Object>> loadQueryList(String viewCode);

    /**
     * 获取查询条件
     *
     * @param viewCode   视图编码
     * @param designForm 表单配置
     * @param superQuery 系统级别查询(superQuery)参数
     * @param listView   主表视图配置
     * @return 查询对象
     */
    Query getQuery(String viewCode, DesignForm designForm, DesformSuperQuery superQuery, ListViewModel listView);

    /**
     * Returns the separate criteria instead of a finished Query, so callers can add more
     * conditions before building one.
     */
    List<Criteria> getQueryCriterias(String viewCode, DesignForm designForm, DesformSuperQuery superQuery, ListViewModel listView);

    /**
     * Parameters arrive as a map from name to an array of values, so one name can carry several
     * values.
     */
    List<Criteria> geSystemtInjectionQueryCriterias(String viewCode, DesignForm designForm, Map<String, String[]> params, ListViewModel listView);

    /**
     * Takes criteria already built and returns a list that also reflects extendParam.
     */
    List<Criteria> addExpandParametersQueryCriterias(List<Criteria> criterias, DesformExtentdParam extendParam);

    /**
     * Builds one combined Criteria for a whole query group, not a list.
     */
    Criteria getQueryCriteriasGroup(String viewCode, DesignForm designForm, DesformSuperQueryGroup superQueryGroup, ListViewModel listView, DesformExtentdParam extendParam);


    /**
     * Looks up dictionary entries for a field option, filtered by searchText and limited to the
     * given codes.
     */
    List<DictModel> queryTableAsDict(FieldOption fieldOption, String searchText, List<String> codes);
    /**
     * 合计列的总和
     *
     * @param designForm       表单配置
     * @param viewCode         视图编码
     * @param fieldName        合计字段
     * @param superQueryGroup  查询条件配置
     * @param extendParam      扩展查询参数
     * @return 总和
     */
    String getFieldSummaryVal(DesignForm designForm, String viewCode, String fieldName, DesformSuperQueryGroup superQueryGroup, DesformExtentdParam extendParam);

    /**
     * 重置列的顺序
     *
     * @param order 重置顺序参数
     */
    void resetOrder(JSONObject order);

    /**
     * 拖动排序
     *
     * @param viewId    视图id
     * @param sortValue 排序值
     */
    void sortView(String viewId, String sortValue);

    /**
     * Removes view data by form code.
     */
    void deleteFormViewData(String code);

    /**
     * Takes a list of view codes and returns one result per matching view.
     */
    List<DesignFormViewVo> queryListViewByCode(List<String> viewCode);

    void completeDataForDelFlag();

    /**
     * Copies the form's MongoDB configuration under a new code and name. The result is returned as
     * a string map.
     */
    Map<String, String> copyDesignFormMongo(String code, String formName);

    /**
     * Copies configuration from srcCode to destCode. The back argument is passed through as given.
     */
    Map<String, String> backupDesignFormMongo(String srcCode, String destCode, String back);

    void deleteDesignFormMongoConfig(String code);

    List<DictModel> queryTableDictDataBySqlInjection(String dictCode, String text, String key, List<String> values, String dictCondition, String str);
}
