/*
 * Declares the list-view service for design forms, with operations keyed by form code or view id:
 * creating, copying, removing and listing views, updating a single property and reordering fields.
 * It also assembles Spring Data MongoDB queries, returning either a whole Query or lists of
 * Criteria. These are built from a super query, from a request parameter map, or from a
 * super-query group plus extended parameters, and the same inputs feed the summary value of one
 * field. Further methods look up dictionary entries from a table and copy, back up or delete a
 * form's Mongo configuration, with copy and backup returning string maps.
 */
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

public interface IDesignFormListViewService {
    void createBaseView(String formCode);

    /**
     * 新增视图
     */
    String addView(ViewBasicModel viewBasicModel);

    String copyView(String id);

    void removeView(String id);

    List<JSONObject> getAllView(String formCode);

    void updateOneProp(JSONObject jsonObject);

    /**
     * Two overloads load view info: one takes a parsed super query and a raw where string, the
     * other a single param string.
     */
    ListViewModel queryListViewInfo(DesignForm designForm, String id, DesformSuperQuery superQuery, String sqlWhere);

    ListViewModel queryListViewInfo(DesignForm designForm, String viewId, String param);

    List<Map<String, Object>> loadQueryList(String viewId);

    Query getQuery(String viewId, DesignForm designForm, DesformSuperQuery superQuery, ListViewModel listViewModel);

    List<Criteria> getQueryCriterias(String viewId, DesignForm designForm, DesformSuperQuery superQuery, ListViewModel listViewModel);

    List<Criteria> geSystemtInjectionQueryCriterias(String viewId, DesignForm designForm, Map<String, String[]> param, ListViewModel listViewModel);

    /**
     * Takes a criteria list, such as one produced by the other builders, together with the
     * extended parameters, and returns a criteria list.
     */
    List<Criteria> addExpandParametersQueryCriterias(List<Criteria> param, DesformExtentdParam expandParams);

    Criteria getQueryCriteriasGroup(String viewId, DesignForm designForm, DesformSuperQueryGroup group, ListViewModel listViewModel, DesformExtentdParam expandParams);

    List<DictModel> queryTableAsDict(FieldOption fieldConfig, String olFormCode, List<String> ids);

    String getFieldSummaryVal(DesignForm designForm, String id, String widgetModelName, DesformSuperQueryGroup desformSuperQueryGroup, DesformExtentdParam expandParams);

    /**
     * 列表字段顺序重排
     * @param jsonObject
     */
    void resetOrder(JSONObject jsonObject);

    void deleteFormViewData(String formCode);

    List<DesignFormViewVo> queryListViewByCode(List<String> onlineFormCodes);

    void completeDataForDelFlag();

    Map<String, String> copyDesignFormMongo(String sourceFormCode, String targetFormCode);

    Map<String, String> backupDesignFormMongo(String formCode, String originId, String userId);

    void deleteDesignFormMongoConfig(String formCode);

    List<DictModel> queryTableDictDataBySqlInjection(String table, String text, String linkFieldName, List<String> fieldVal, String queryCondition, String sqlInjection);
}
