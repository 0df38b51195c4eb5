/*
 * Data access for list views stored as JSONObject. Beyond the base CRUD it offers sequence
 * numbering, reordering, grouped counts and field summary statistics for a form, and reading a
 * table as dictionary entries.
 */
package org.jeecg.modules.online.desform.datafactory.inter.dao;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

import org.jeecg.common.system.vo.DictModel;
import org.jeecg.modules.online.desform.entity.DesignForm;
import org.jeecg.modules.online.desform.mongo.model.DictCount;
import org.jeecg.modules.online.desform.mongo.model.FieldOption;
import org.jeecg.modules.online.desform.mongo.model.ListViewModel;
import org.jeecg.modules.online.desform.vo.query.DesformSuperQuery;
import org.jeecg.modules.online.desform.vo.query.DesformSuperQueryGroup;
import org.jeecg.modules.online.desform.vo.query.params.DesformExtentdParam;
import org.springframework.data.mongodb.core.query.Criteria;

public interface IDesformViewDao extends IDesformBaseDao<JSONObject> {
    Integer getNextSeq(String userId);

    void resetOrder(JSONObject o);

    List<JSONObject> getAllViewByCodeList(List<String> userId);

    List<DictCount> getGroupData(DesignForm designForm, String tableName, String statisticsType, ListViewModel listView, DesformSuperQuery superQuery, List<String> dataColumn);
    String getFieldSummaryVal(DesignForm designForm, String field, String statisticsType, DesformSuperQueryGroup superQuery, ListViewModel listView, DesformExtentdParam param);
    /**
     * The two overloads compute the same statistic from either a list of Mongo Criteria or a
     * single Criteria.
     */
    String statisticalValueByCriteria(String tableName,String field,String statisticsType,List<Criteria> criteria);
    String statisticalValueByCriteria(String tableName,String field,String statisticsType,Criteria criteria);

    /**
     * AbstractCardViewService calls this with both last arguments null to build titles for
     * link-record group fields.
     */
    List<DictModel> queryTableAsDict(FieldOption fieldOpt, String checkCode, List<String> CheckValList);
}
