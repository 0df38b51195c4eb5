/*
 * Stores design-form list views as JSON objects through the JSON table service, keyed by form code
 * and ordered by their order number, and answers grouped-count, dictionary and field-summary
 * queries. The grouped-count and summary queries take the form's conditions from the data DAO's
 * generateConditions and embed them as a subquery of matching design_form_data ids. They then run
 * that subquery against the column-data table, which holds one row per form, field and data
 * record. The generic save, update and find methods cast their Object argument to JSONObject and
 * delegate to the entity helpers. Spring registers the bean only when SqlDataFactoryCondition
 * matches.
 */
package org.jeecg.modules.online.desform.datafactory.impl.sql.view;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.LambdaUpdateWrapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jeecg.common.system.query.QueryRuleEnum;
import org.jeecg.common.system.vo.DictModel;
import org.jeecg.common.util.UUIDGenerator;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.online.desform.constant.DesignFormConstants;
import org.jeecg.modules.online.desform.datafactory.condition.SqlDataFactoryCondition;
import org.jeecg.modules.online.desform.datafactory.impl.sql.condition.QueryValue;
import org.jeecg.modules.online.desform.datafactory.impl.sql.entity.DesignFormColumnData;
import org.jeecg.modules.online.desform.datafactory.impl.sql.entity.DesignFormMongoTable;
import org.jeecg.modules.online.desform.datafactory.impl.sql.mapper.DesignFormColumnDataMapper;
import org.jeecg.modules.online.desform.datafactory.impl.sql.service.facade.JsonObjectTableService;
import org.jeecg.modules.online.desform.datafactory.impl.sql.vo.SuperQuerySqlConditions;
import org.jeecg.modules.online.desform.datafactory.inter.dao.IDesformDataDao;
import org.jeecg.modules.online.desform.datafactory.inter.dao.IDesformViewDao;
import org.jeecg.modules.online.desform.entity.DesignForm;
import org.jeecg.modules.online.desform.entity.DesignFormData;
import org.jeecg.modules.online.desform.mapper.DesignFormDataMapper;
import org.jeecg.modules.online.desform.mongo.model.DictCount;
import org.jeecg.modules.online.desform.mongo.model.FieldOption;
import org.jeecg.modules.online.desform.mongo.model.ListViewModel;
import org.jeecg.modules.online.desform.service.IDesignFormDataService;
import org.jeecg.modules.online.desform.util.DesformQueryUtils;
import org.jeecg.modules.online.desform.util.DesignFormUtil;
import org.jeecg.modules.online.desform.vo.query.DesformSuperQuery;
import org.jeecg.modules.online.desform.vo.query.DesformSuperQueryGroup;
import org.jeecg.modules.online.desform.vo.query.SuperQueryItem;
import org.jeecg.modules.online.desform.vo.query.params.DesformExtentdParam;
import org.jeecg.modules.online.desform.vo.widget.DesformWidget;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Lazy;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;

@Component("desformViewDaoSqlImpl")
@Conditional(SqlDataFactoryCondition.class)
public class SqlDesformViewDao implements IDesformViewDao {
    private static final Logger logger = LoggerFactory.getLogger(SqlDesformViewDao.class);

    @Autowired
    JsonObjectTableService viewService;

    /**
     * These collaborators are injected as lazy proxies, so each is resolved on first use rather
     * than when this bean is created.
     */
    @Lazy
    @Autowired
    DesignFormColumnDataMapper columnDataMapper;
    @Lazy
    @Autowired
    DesignFormDataMapper dataMapper;
    @Lazy
    @Autowired
    IDesignFormDataService dataService;
    @Lazy
    @Autowired
    IDesformDataDao dataDao;

    /**
     * Sorts the form's views by order number, highest first, and returns the first view's "seq"
     * plus one. With no views it returns 1; if the top view has seq 4, the result is 5.
     */
    @Override
    public Integer getNextSeq(String desformCode) {
        LambdaQueryWrapper<DesignFormMongoTable> wrapper = new LambdaQueryWrapper<>();
        wrapper.eq(DesignFormMongoTable::getDesformCode, desformCode);
        wrapper.orderByDesc(DesignFormMongoTable::getOrderNum);
        List<JSONObject> list = viewService.listByWrapper(wrapper);
        if (CollectionUtils.isEmpty(list)) {
            return 1;
        } else {
            JSONObject jsonObject = list.get(0);
            return jsonObject.getInteger("seq") + 1;
        }
    }

    /**
     * Expects params.list to be an array of {id, seq} objects and writes each seq into the
     * order-number column of the view with that id. Because the method is transactional with
     * rollbackFor Exception, a failure on any element undoes the updates already made. A missing
     * or empty list does nothing.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void resetOrder(JSONObject params) {
        JSONArray list = params.getJSONArray("list");
        if (CollectionUtils.isEmpty(list)) {
            return;
        }
        for (int i = 0; i < list.size(); i++) {
            JSONObject json = list.getJSONObject(i);
            String id = json.getString("id");
            Integer seq = json.getInteger("seq");
            LambdaUpdateWrapper<DesignFormMongoTable> wrapper = new LambdaUpdateWrapper<>();
            wrapper.eq(DesignFormMongoTable::getId, id);
            wrapper.set(DesignFormMongoTable::getOrderNum, seq);
            viewService.updateByWrapper(wrapper);
        }
    }

    /**
     * Returns the views of every given form code in one list, sorted by ascending order number
     * across all codes.
     */
    @Override
    public List<JSONObject> getAllViewByCodeList(List<String> desformCodes) {
        LambdaQueryWrapper<DesignFormMongoTable> wrapper = new LambdaQueryWrapper<>();
        wrapper.in(DesignFormMongoTable::getDesformCode, desformCodes);
        wrapper.orderByAsc(DesignFormMongoTable::getOrderNum);
        List<JSONObject> list = viewService.listByWrapper(wrapper);
        return list;
    }


    /**
     * Builds the extra parameters used for condition generation. The del_flag entry is passed as a
     * request-style parameter map whose only value is DesignFormConstants.INDEX_ZERO as text.
     */
    private DesformExtentdParam buildExtendParam(String username) {
        DesformExtentdParam extParams = new DesformExtentdParam();
        extParams.setUsername(username);
        Map<String, String[]> conditionParamMap = new HashMap<>();
        conditionParamMap.put("del_flag", new String[]{DesignFormConstants.INDEX_ZERO.toString()});
        extParams.setParameterMap(conditionParamMap);
        return extParams;
    }

    /**
     * Counts how many column-data rows hold each distinct value of leftFilterField for this form.
     * The SQL groups by the value, and empty values are merged into one entry placed last. For
     * example, rows grouped as ("A",3), ("",2) and (null,1) give [A:3, "":3].
     */
    @Override
    public List<DictCount> getGroupData(DesignForm designForm,
                                        String leftFilterField,
                                        String username,
                                        ListViewModel listViewModel,
                                        DesformSuperQuery query,
                                        List<String> validQueryList) {
        LambdaQueryWrapper<DesignFormColumnData> queryWrapper = new LambdaQueryWrapper<>();
        //查询条件
        queryWrapper.eq(DesignFormColumnData::getFieldName, leftFilterField);
        queryWrapper.eq(DesignFormColumnData::getDesformCode, designForm.getDesformCode());
        //group字段
        queryWrapper.groupBy(DesignFormColumnData::getValue);

        //查询前构建的Wrapper
        DesformExtentdParam extParams = buildExtendParam(username);
        // Wraps the single query in a group, because generateConditions accepts a group.
        DesformSuperQueryGroup superQueryGroup = DesformQueryUtils.toSuperQueryGroup(query);
        SuperQuerySqlConditions superQuerySqlConditions = (SuperQuerySqlConditions)
                dataDao.generateConditions(designForm, superQueryGroup, listViewModel, extParams);
        QueryWrapper allWrapper = superQuerySqlConditions.getQueryWrapper();
        Map<Integer, Object> valuesMap = superQuerySqlConditions.getValueMap();
        // The id subquery is added only when conditions exist and carry bound values; otherwise
        // every column row of the form for this field is counted. The custom segment refers to its
        // parameters as ew.paramNameValuePairs. Renaming them to ew2 points them at allWrapper,
        // which goes to the mapper beside queryWrapper, so they don't resolve against
        // queryWrapper's own parameters.
        if (allWrapper != null && !valuesMap.isEmpty()) {
            String segment = allWrapper.getCustomSqlSegment().
                    replaceAll("\\{ew\\.paramNameValuePairs", "{ew2.paramNameValuePairs");
            queryWrapper.inSql(DesignFormColumnData::getDataId,
                    "SELECT id FROM design_form_data " + segment);
        }
        List<Map<String, Object>> list = columnDataMapper.selectCountValue(queryWrapper, allWrapper, valuesMap);
        if (CollectionUtils.isEmpty(list)) {
            return Collections.emptyList();
        }
        List<DictCount> result = new ArrayList<>();
        //空数据放最后
        DictCount nullDict = new DictCount("", 0L);
        for (Map<String, Object> map : list) {
            JSONObject jsonObject = new JSONObject(map);
            String value = jsonObject.getString("value");
            if (oConvertUtils.isEmpty(value)) {
                //空数据放最后
                nullDict.addCount(jsonObject.getLong("count"));
            } else {
                result.add(new DictCount(value, jsonObject.getLong("count")));
            }
        }
        //添加空数据
        if (nullDict.getCount() > 0) {
            result.add(nullDict);
        }
        return result;
    }

    /**
     * Loads every data row of the form named by dictTable and pairs each row's id with the row's
     * JSON field named by dictText. When codes is non-empty, only rows whose id equals one of the
     * codes are kept, and null codes never match. An empty table returns null rather than an empty
     * list.
     */
    @Override
    public List<DictModel> queryTableAsDict(FieldOption fieldOption, String searchText, List<String> codes) {
        String dictTable = fieldOption.getDictTable();
        List<DesignFormData> list = dataService.list(dictTable, null);
        if (CollectionUtils.isEmpty(list)) {
            return null;
        }
        String value = fieldOption.getDictText();
        List<DictModel> result = new ArrayList<>();
        for (DesignFormData data : list) {
            String key = data.getDesformData().getString(value);
            String text = data.getId();
            if (CollectionUtils.isEmpty(codes)) {
                result.add(new DictModel(text, key));
            } else {
                //根据code过滤
                boolean filtered = false;
                // Linear scan, so the filter costs rows times codes comparisons.
                for (String code : codes) {
                    if (code != null && code.equals(text)) {
                        filtered = true;
                        break;
                    }
                }
                if (filtered) {
                    result.add(new DictModel(text, key));
                }
            }

        }
        return result;
    }

    /**
     * Computes one summary value for a field under the current list conditions and returns it as
     * text. Any failure to resolve a value gives "".
     */
    @Override
    public String getFieldSummaryVal(DesignForm designForm,
                                     String fieldName,
                                     String sType,
                                     DesformSuperQueryGroup superQueryGroupOrigin,
                                     ListViewModel listViewModel,
                                     DesformExtentdParam extendParams) {
        //校验
        DesformWidget widget = DesignFormUtil.findWidgetByModel(designForm, fieldName);
        // A field with no widget in the form definition cannot be summarised.
        if (widget == null) {
            return "";
        }

        //查询条件拷贝一份，因为下面要修改查询条件
        DesformSuperQueryGroup superQueryGroup = superQueryGroupOrigin.copy();

        //统计操作
        String username = extendParams.getUsername();

        // "empty" and "notEmpty" become row counts with an added emptiness rule. Every other sType
        // is treated as an SQL aggregate function name.
        QueryRuleEnum qre = QueryRuleEnum.EQ;
        if ("empty".equals(sType)) {
            qre = QueryRuleEnum.EMPTY;
        } else if ("notEmpty".equals(sType)) {
            qre = QueryRuleEnum.NOT_EMPTY;
        }
        Object resultValue = null;
        SuperQueryItem superQueryItem = new SuperQueryItem(widget.getType().toString(), fieldName, "", qre);
        // Counting path: the emptiness rule joins the other conditions and the main data table is
        // counted directly. If no wrapper is generated, resultValue stays null and "" is returned.
        if (qre != QueryRuleEnum.EQ) {
            superQueryGroup.addSuperQuery(new DesformSuperQuery(superQueryItem));
            DesformExtentdParam extParams = buildExtendParam(username);
            SuperQuerySqlConditions superQuerySqlConditions = (SuperQuerySqlConditions)
                    dataDao.generateConditions(designForm, superQueryGroup, listViewModel, extParams);
            QueryWrapper queryWrapper = superQuerySqlConditions.getQueryWrapper();
            Map<Integer, Object> valuesMap = superQuerySqlConditions.getValueMap();

            //统计只针对主表
            if (queryWrapper != null) {
                resultValue = dataMapper.countBySuperQuery(queryWrapper, valuesMap);
            }
        } else {
            // Aggregate path: run the function over this field's column-data rows, limited to the
            // data ids that the conditions select.
            QueryWrapper<DesignFormColumnData> queryWrapper = new QueryWrapper<>();
            queryWrapper.eq("field_name", fieldName);
            queryWrapper.eq("desform_code", designForm.getDesformCode());

            //查询前构建的Wrapper
            DesformExtentdParam extParams = buildExtendParam(username);
            SuperQuerySqlConditions superQuerySqlConditions = (SuperQuerySqlConditions)
                    dataDao.generateConditions(designForm, superQueryGroup, listViewModel, extParams);
            QueryWrapper allWhere = superQuerySqlConditions.getQueryWrapper();
            Map<Integer, Object> valuesMap = superQuerySqlConditions.getValueMap();

            // Same ew to ew2 renaming as in getGroupData, so the embedded conditions bind to
            // allWhere's parameters.
            if (allWhere != null && !valuesMap.isEmpty()) {
                String sql = allWhere.getCustomSqlSegment().
                        replaceAll("\\{ew\\.paramNameValuePairs", "{ew2.paramNameValuePairs");
                queryWrapper.inSql("data_id", "SELECT id FROM design_form_data " + sql);
            }

            final String alias = "val";
            // sType is upper-cased and must look like a plain identifier, because it is placed
            // directly into the SELECT clause. For example, "sum" passes and gives SUM(...), while
            // a value containing spaces or parentheses returns "".
            String funName = sType == null ? "" : sType.toUpperCase();
            if (!funName.matches("[A-Z_][A-Z0-9_]*")) {
                return "";
            }
            // QueryValue picks the column expression from the item's widget type. The selected
            // text becomes, for example, "SUM(<columnType>) val".
            QueryValue valBuilder = new QueryValue(superQueryItem);
            String column = funName + "(" + valBuilder.columnType + ") " + alias;
            queryWrapper.select(column);
            List<Map<String, Object>> list = columnDataMapper.selectMapsBySuperQueryGroup(queryWrapper, allWhere, valuesMap);
            if (CollectionUtils.isEmpty(list)) {
                return "";
            }
            // An aggregate without GROUP BY yields one row; its value is read through the alias.
            Map<String, Object> map = list.get(0);
            resultValue = map.get(alias);
        }
        return resultValue == null ? "" : resultValue.toString();
    }

    @Override
    public String statisticalValueByCriteria(String tableOrView, String fieldName, String sType, List<Criteria> queryCriteriaList) {
        return null;
    }

    @Override
    public String statisticalValueByCriteria(String tableOrView, String fieldName, String sType, Criteria groupCriteria) {
        return null;
    }

    public JSONObject getEntityById(String id) {
        return viewService.getEntityById(id);
    }

    /**
     * Generates a UUID, stores it under "_id" in the given object, so the caller's object is
     * changed, and returns it. If the service reports the save failed, it returns null.
     */
    public String insertEntity(JSONObject o) {
        String id = UUIDGenerator.generate();
        o.put("_id", id);
        if (viewService.saveEntity(o)) {
            return id;
        }
        return null;
    }

    public boolean updateEntity(JSONObject entity) {
        return viewService.updateEntity(entity);
    }

    public boolean updateEntityIncremental(String id, JSONObject entity) {
        return viewService.updateEntityIncremental(id, entity);
    }

    @Override
    public boolean removeById(String id) {
        return viewService.removeEntityById(id);
    }

    /**
     * Returns the same list as the single-argument overload.
     */
    @Override
    public List<JSONObject> selectList(String desformCode, String username) {
        return this.selectList(desformCode);
    }

    @Override
    public List<JSONObject> selectList(String desformCode) {
        return viewService.listByCode(desformCode);
    }

    /**
     * Each generic entry point casts its argument to JSONObject, so any other type throws
     * ClassCastException before reaching the service.
     */
    @Override
    public boolean updateIncremental(String id, Object obj) {
        JSONObject jsonObject = (JSONObject) obj;
        return this.updateEntityIncremental(id, jsonObject);
    }

    @Override
    public boolean update(Object obj) {
        JSONObject jsonObject = (JSONObject) obj;
        return this.updateEntity(jsonObject);
    }

    @Override
    public String save(Object obj) {
        JSONObject jsonObject = (JSONObject) obj;
        return this.insertEntity(jsonObject);
    }

    @Override
    public Object findById(String s) {
        return this.getEntityById(s);
    }
}
