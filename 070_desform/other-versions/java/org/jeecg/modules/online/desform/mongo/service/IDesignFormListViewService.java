/*
 * Declares the list-view contract for design forms in terms of fastjson objects and Spring Data
 * MongoDB query types. It covers view upkeep (create a base view, add, copy, remove, list, update
 * one property, reorder and delete by form code). It also covers building queries and the read
 * calls that return card, calendar, dictionary and statistic results. A DesignForm, a table type,
 * a DesformSuperQuery and a ListViewModel are turned into either a whole Query or a Criteria list.
 * That Criteria list has the same type statisticalValue accepts, so one built list can feed a
 * statistic directly.
 */
package org.jeecg.modules.online.desform.mongo.service;

import com.alibaba.fastjson.JSONObject;

import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Map;

import org.jeecg.common.system.vo.DictModel;
import org.jeecg.modules.online.desform.entity.DesignForm;
import org.jeecg.modules.online.desform.entity.DesignFormData;
import org.jeecg.modules.online.desform.mongo.model.CardData;
import org.jeecg.modules.online.desform.mongo.model.FieldOption;
import org.jeecg.modules.online.desform.mongo.model.ListViewModel;
import org.jeecg.modules.online.desform.mongo.model.ViewBasicModel;
import org.jeecg.modules.online.desform.vo.DesignFormViewVo;
import org.jeecg.modules.online.desform.vo.query.DesformSuperQuery;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;

/**
 * @Description: 表单列表视图
 *
 **/
public interface IDesignFormListViewService {

    void createBaseView(String formCode);

    String addView(ViewBasicModel viewBasicModel);

    String copyView(String params);

    void removeView(String id);

    List<JSONObject> getAllView(String formCode);

    void updateOneProp(JSONObject baseView);

    ListViewModel queryListViewInfo(DesignForm designForm, String formCode);

    List<Map<String, Object>> loadQueryList(String formCode);

    /**
     * Returns a ready Query, while getQueryCriterias takes the same four arguments but returns
     * only the Criteria list, for callers that combine it further.
     */
    Query getQuery(String tableType, DesignForm designFormEntity, DesformSuperQuery superQuery, ListViewModel listView);

    List<Criteria> getQueryCriterias(String tableType, DesignForm designFormEntity, DesformSuperQuery superQuery, ListViewModel listView);

    /**
     * Super-query parameters arrive as a raw String and custom parameters as a multi-valued map
     * shaped like a servlet parameter map. UnsupportedEncodingException is checked, so every
     * caller must catch or declare it.
     */
    List<CardData> queryCardList(String formCode, String tableName, String keyword, String superQueryParams, Map<String, String[]> customQueryParams) throws UnsupportedEncodingException;

    List<DesignFormData> queryCalendarList(String formCode, String tableName, String superQueryParams, String superQueryMatchType, Map<String, String[]> customQueryParams) throws UnsupportedEncodingException;

    List<DictModel> queryMongoTableAsDict(FieldOption fieldOption, String id, List<String> noHasList);

    /**
     * The statistic is returned as a String, not a number, so callers parse or format it
     * themselves.
     */
    String statisticalValue(String tableName, String field, String statisticType, List<Criteria> criterias);

    /**
     * Unlike statisticalValue, this takes a view id and a DesformSuperQuery instead of prebuilt
     * criteria.
     */
    String getFieldSummaryVal(DesignForm designForm, String viewId, String field, DesformSuperQuery superQuery, String statisticType);

    void resetOrder(JSONObject queryParams);

    void deleteFormViewData(String formCode);

    List<DesignFormViewVo> queryListViewByCode(List<String> codeList);

    void completeDataForDelFlag();

}
