/*
 * Stores list-view configurations for design forms through viewService, and computes per-value
 * counts and summary values over a form's field data. Display order is kept in an order-number
 * column: getNextSeq proposes the next number, resetOrder writes client-supplied numbers, and
 * sortView renumbers every view of a form after a drag. getGroupData and the aggregation branch of
 * getFieldSummaryVal share one pattern. They turn the view filter and combined query into a
 * data-row condition with dataDao, embed it as a subquery on data_id, and pass both wrappers and
 * the value map to the mapper. The generic save, update and find methods cast Object to JSONObject
 * and delegate to the public entity methods.
 */
package org.jeecg.modules.online.desform.datafactory.impl.sql.query;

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

import lombok.extern.slf4j.Slf4j;

import org.jeecg.common.system.query.QueryRuleEnum;
import org.jeecg.common.system.vo.DictModel;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.online.desform.constant.DesformConstants;
import org.jeecg.modules.online.desform.datafactory.condition.SqlDataFactoryCondition;
import org.jeecg.modules.online.desform.datafactory.impl.sql.c.ConditionValue;
import org.jeecg.modules.online.desform.datafactory.impl.sql.entity.DesignFormColumnData;
import org.jeecg.modules.online.desform.datafactory.impl.sql.entity.DesignFormMongoTable;
import org.jeecg.modules.online.desform.datafactory.impl.sql.mapper.DesignFormColumnDataMapper;
import org.jeecg.modules.online.desform.datafactory.impl.sql.service.view.DesformListViewService;
import org.jeecg.modules.online.desform.datafactory.impl.sql.service.view.DesformSettingService;
import org.jeecg.modules.online.desform.datafactory.impl.sql.service.view.DesformSuperQueryService;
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
import org.jeecg.modules.online.desform.util.DesformWidgetUtils;
import org.jeecg.modules.online.desform.vo.query.DesformSuperQuery;
import org.jeecg.modules.online.desform.vo.query.DesformSuperQueryGroup;
import org.jeecg.modules.online.desform.vo.query.SuperQueryItem;
import org.jeecg.modules.online.desform.vo.query.params.DesformExtentdParam;
import org.jeecg.modules.online.desform.vo.widget.DesformWidget;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Lazy;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;

/**
 * 表单视图数据访问（SQL实现）
 */
@Conditional({SqlDataFactoryCondition.class})
@Component("desformViewDaoSqlImpl")
@Slf4j
public class SqlDesformViewDao implements IDesformViewDao {
    // Unlike the other dependencies this one is injected eagerly; it performs every read and write
    // of view rows in this class.
    @Autowired
    DesformListViewService viewService;
    // Queries the per-field value rows of form data; used for grouping and aggregation.
    @Lazy
    @Autowired
    DesignFormColumnDataMapper columnDataMapper;
    @Lazy
    @Autowired
    DesignFormDataMapper dataMapper;
    @Lazy
    @Autowired
    IDesignFormDataService dataService;
    // Builds the SQL conditions for a form's view filter and combined query; its result is cast to
    // SuperQuerySqlConditions below.
    @Lazy
    @Autowired
    IDesformDataDao dataDao;
    @Lazy
    @Autowired
    DesformSuperQueryService superQueryService;
    @Lazy
    @Autowired
    DesformSettingService settingService;

    /**
     * 查询视图数量
     * @param desformCode 设计器主键
     * @return
     */
    @Override
    public long countView(String desformCode) {
        LambdaQueryWrapper<DesignFormMongoTable> wrapper = new LambdaQueryWrapper<>();
        wrapper.eq(DesignFormMongoTable::getDesformCode, desformCode);
        return viewService.countByWrapper(wrapper);
    }

    /**
     * 获取下次排序顺序
     * @param desformCode 设计器主键
     * @return
     */
    @Override
    public Integer getNextSeq(String desformCode) {
        // Sorting by order number descending puts the highest-ordered view first, so its "seq"
        // plus one is the next number; for example, a highest seq of 4 yields 5.
        LambdaQueryWrapper<DesignFormMongoTable> wrapper = new LambdaQueryWrapper<>();
        wrapper.eq(DesignFormMongoTable::getDesformCode, desformCode);
        wrapper.orderByDesc(DesignFormMongoTable::getOrderNum);
        List<JSONObject> list = viewService.listByWrapper(wrapper);
        // A form with no views starts numbering at 1.
        if(CollectionUtils.isEmpty(list)) {
            return 1;
        }
        Integer seq = list.get(0).getInteger("seq");
        return ++seq;
    }

    /**
     * 重置排序
     * @param jsonObject
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void resetOrder(JSONObject jsonObject) {
        // Expects {"list":[{"id":..,"seq":..},...]}; each entry sets one view's order number, and
        // the transaction rolls all updates back if any fails. A missing or empty list changes
        // nothing.
        JSONArray array = jsonObject.getJSONArray("list");
        if(CollectionUtils.isEmpty(array)) {
            return;
        }
        for(int i=0; i<array.size(); i++) {
            JSONObject json = array.getJSONObject(i);
            String id = json.getString("id");
            Integer seq = json.getInteger("seq");
            LambdaUpdateWrapper<DesignFormMongoTable> wrapper = new LambdaUpdateWrapper<>();
            wrapper.eq(DesignFormMongoTable::getId, id);
            wrapper.set(DesignFormMongoTable::getOrderNum, seq);
            viewService.updateByWrapper(wrapper);
        }
    }

    // Moves view id to just after view `after`, or to the front when `after` is "first", then
    // renumbers all views of the same form from 1 upward in one transaction.
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void sortView(String id, String after) {
        JSONObject targetView = viewService.getEntityById(id);
        // An unknown id leaves the order untouched.
        if(targetView == null) {
            return;
        }

        // 1. 先将列表中所有视图按当前顺序排列（不包含拖动的元素）
        String code = targetView.getString("desform_code");
        LambdaQueryWrapper<DesignFormMongoTable> queryWrapper = new LambdaQueryWrapper<>();
        queryWrapper.eq(DesignFormMongoTable::getDesformCode, code);
        queryWrapper.orderByAsc(DesignFormMongoTable::getOrderNum);
        List<JSONObject> allViews = viewService.listByWrapper(queryWrapper);

        // 2. 从列表中移除被拖动的元素
        allViews.removeIf(v -> id.equals(v.getString("id")));

        // 3. 将被拖动的元素插入到正确位置
        if(!"first".equals(after)) {
            // 找到 after 在列表中的索引
            int insertIndex = -1;
            // Example: A(1), B(2), C(3), D(4), drag D after A. The remaining list is A, B, C; A is
            // at index 0, so insertIndex is 1, giving A, D, B, C, which is renumbered 1 to 4.
            for(int i = 0; i < allViews.size(); i++) {
                if(after.equals(allViews.get(i).getString("id"))) {
                    insertIndex = i + 1;
                    break;
                }
            }
            // When `after` is not found, insertIndex stays -1 and the view goes to the end; a
            // found id always gives an index of at least 1.
            allViews.add(insertIndex > 0 ? insertIndex : allViews.size(), targetView);
        } else {
            allViews.add(0, targetView);
        }

        // 4. 只重新编号所有视图（从1开始递增），形成完整的排序流
        for(int i = 0; i < allViews.size(); i++) {
            String vid = allViews.get(i).getString("id");
            // A view without an id is not updated but still takes a position, so its number is
            // skipped for the rest.
            if(!oConvertUtils.isEmpty(vid)) {
                LambdaUpdateWrapper<DesignFormMongoTable> updateWrapper = new LambdaUpdateWrapper<>();
                updateWrapper.eq(DesignFormMongoTable::getId, vid);
                updateWrapper.set(DesignFormMongoTable::getOrderNum, i + 1);
                viewService.updateByWrapper(updateWrapper);
            }
        }
    }

    /**
     * 按设计器主键查询视图
     * @param codeList 设计器主键
     * @return
     */
    @Override
    public List<JSONObject> getAllViewByCodeList(List<String> codeList) {
        LambdaQueryWrapper<DesignFormMongoTable> wrapper = new LambdaQueryWrapper<>();
        wrapper.in(DesignFormMongoTable::getDesformCode, codeList);
        wrapper.orderByAsc(DesignFormMongoTable::getOrderNum);
        return viewService.listByWrapper(wrapper);
    }

    /**
     * 构建查询条件
     * @param username
     * @return
     */
    private DesformExtentdParam buildExtendParams(String username) {
        // Only the username and a del_flag filter fixed to MODE_ZERO are carried; no other request
        // parameters are passed on.
        DesformExtentdParam extendParams = new DesformExtentdParam();
        extendParams.setUsername(username);
        Map<String,String[]> parameterMap = new HashMap<>();
        parameterMap.put("del_flag",new String[]{DesformConstants.MODE_ZERO.toString()});
        extendParams.setParameterMap(parameterMap);
        return extendParams;
    }

    /**
     * 获取字段数据分组
     * @param designForm 设计器配置
     * @param leftFilterField 分类字段
     * @param username 用户名
     * @param listViewModel LIST视图信息，包括设置的过滤条件等
     * @param superQuery 组合查询条件
     * @param groupTypes 分组类型
     * @return
     */
    @Override
    public List<DictCount> getGroupData(DesignForm designForm, String leftFilterField, String username,
                                        ListViewModel listViewModel, DesformSuperQuery superQuery, List<String> groupTypes) {
        // Counts column-data rows per distinct value of leftFilterField within this form, limited
        // to data rows that pass the view filter and the combined query.
        LambdaQueryWrapper<DesignFormColumnData> queryWrapper = new LambdaQueryWrapper<>();
        // 其他查询条件
        queryWrapper.eq(DesignFormColumnData::getFieldName, leftFilterField);
        queryWrapper.eq(DesignFormColumnData::getDesformCode, designForm.getDesformCode());
        // The mapper result is read below through its "value" and "count" keys, one row per
        // grouped value.
        queryWrapper.groupBy(DesignFormColumnData::getValue);

        // 用户配置的查询条件
        DesformExtentdParam extendParams = buildExtendParams(username);
        // 将高级查询组合条件转换成查询条件
        DesformSuperQueryGroup superQueryGroup = DesformQueryUtils.wrapSuperQueryGroup(superQuery);
        SuperQuerySqlConditions sqConditions = (SuperQuerySqlConditions)dataDao.generateConditions(designForm, superQueryGroup, listViewModel, extendParams);
        QueryWrapper<DesignFormData> groupQueryWrapper = sqConditions.getQueryWrapper();
        Map valueMap = sqConditions.getValueMap();
        // With an empty value map, no data-row restriction is added and every row of the field is
        // counted.
        if(groupQueryWrapper != null && !valueMap.isEmpty()) {
            String ew2Sql = groupQueryWrapper.getCustomSqlSegment();
            // Both wrappers reach the mapper as separate parameters. The data wrapper's segment
            // addresses its values as ew.paramNameValuePairs, which would resolve against the
            // outer wrapper, so the prefix is rewritten to ew2.
            ew2Sql = ew2Sql.replaceAll("\\{ew\\.paramNameValuePairs", "{ew2.paramNameValuePairs");
            queryWrapper.inSql(DesignFormColumnData::getDataId, "SELECT id FROM design_form_data " + ew2Sql);
        }

        List<Map<String,Object>> resList = columnDataMapper.selectCountValue(queryWrapper, groupQueryWrapper, valueMap);
        if(CollectionUtils.isEmpty(resList)) {
            return Collections.emptyList();
        }
        List<DictCount> list = new ArrayList<>();
        // Blank and null values are merged into one bucket with key ""; for example, rows "":3,
        // null:2 and "A":5 give A:5 followed by "":5.
        DictCount emptyDictData = new DictCount("", 0L);
        for(Map<String,Object> res : resList) {
            JSONObject json = new JSONObject(res);
            String value = json.getString("value");
            if(oConvertUtils.isEmpty(value)) {
                emptyDictData.addCount(json.getLong("count"));
                continue;
            }
            list.add(new DictCount(value, json.getLong("count")));
        }
        // The blank bucket is appended last, and only when it counted something.
        if(emptyDictData.getCount() > 0) {
            list.add(emptyDictData);
        }
        return list;
    }

    @Override
    public List<DictModel> queryTableAsDict(FieldOption fieldOption, String orderType, List<String> codeList) {
        // Loads every row of the dictionary table and maps each row id to the value of its
        // dictText field.
        String table = fieldOption.getDictTable();
        List<DesignFormData> dataList = dataService.list(table, null);
        if(CollectionUtils.isEmpty(dataList)) {
            // An empty table yields null rather than an empty list.
            return null;
        }
        // 显示字段
        String textField = fieldOption.getDictText();
        List<DictModel> list = new ArrayList<>();
        for(DesignFormData data : dataList) {
            JSONObject json = data.getDesformData();
            String text = json.getString(textField);
            String code = data.getId();
            // A null or empty codeList means no filtering; otherwise only rows whose id appears in
            // codeList are kept.
            if(CollectionUtils.isEmpty(codeList)) {
                list.add(new DictModel(code, text));
                continue;
            }
            boolean flag = false;
            for(String temp : codeList) {
                if(temp != null && temp.equals(code)) {
                    flag = true;
                    break;
                }
            }
            if(flag) {
                list.add(new DictModel(code, text));
            }
        }
        return list;
    }

    /**
     * 获取字段聚合值
     * @param designForm 设计器配置
     * @param fieldName 字段名
     * @param sType 汇总方式
     * @param superQueryGroupOrigin 组合查询条件
     * @param listViewModel LIST视图配置
     * @param extendParams 额外的查询参数 如：username、parameterMap当前登录用户名等
     * @return
     */
    @Override
    public String getFieldSummaryVal(DesignForm designForm, String fieldName, String sType,
                                    DesformSuperQueryGroup superQueryGroupOrigin, ListViewModel listViewModel,
                                    DesformExtentdParam extendParams) {
        // 统计字段
        DesformWidget widget = DesformWidgetUtils.getWidget(designForm, fieldName);
        // A field that is not a widget of the form yields "".
        if(widget == null) {
            return "";
        }
        // The copy keeps the empty or not-empty condition added below out of the caller's query
        // group.
        DesformSuperQueryGroup superQueryGroup = superQueryGroupOrigin.copy();
        String username = extendParams.getUsername();
        // Any sType other than "empty" or "notEmpty" keeps EQ and takes the aggregation branch,
        // where sType is used as the SQL function name.
        QueryRuleEnum rule = QueryRuleEnum.EQ;
        if("empty".equals(sType)) {
            rule = QueryRuleEnum.EMPTY;
        } else if("notEmpty".equals(sType)) {
            rule = QueryRuleEnum.NOT_EMPTY;
        }

        Object summaryVal = null;
        SuperQueryItem queryItem = new SuperQueryItem(widget.getType().toString(), fieldName, "", rule);
        // 空值/非空统计：按条件计数
        if(rule != QueryRuleEnum.EQ) {
            superQueryGroup.addSuperQuery(new DesformSuperQuery(queryItem));
            // The caller's extendParams is replaced, so only its username survives, together with
            // the del_flag filter.
            extendParams = buildExtendParams(username);
            SuperQuerySqlConditions sqConditions = (SuperQuerySqlConditions) dataDao.generateConditions(designForm, superQueryGroup, listViewModel, extendParams);
            QueryWrapper<DesignFormData> groupQueryWrapper = sqConditions.getQueryWrapper();
            Map valueMap = sqConditions.getValueMap();
            // Without a wrapper, summaryVal stays null and "" is returned.
            if(groupQueryWrapper != null) {
                summaryVal = dataMapper.countBySuperQuery(groupQueryWrapper, valueMap);
            }
        } else {
            QueryWrapper<DesignFormColumnData> queryWrapper = new QueryWrapper<>();
            queryWrapper.eq("field_name", fieldName);
            queryWrapper.eq("desform_code", designForm.getDesformCode());
            extendParams = buildExtendParams(username);
            SuperQuerySqlConditions sqConditions = (SuperQuerySqlConditions)dataDao.generateConditions(designForm,
                    superQueryGroup, listViewModel, extendParams);
            QueryWrapper<DesignFormData> groupQueryWrapper = sqConditions.getQueryWrapper();
            Map valueMap = sqConditions.getValueMap();
            // Same ew to ew2 rewrite as in getGroupData, so the data-row conditions bind to the
            // second wrapper passed to the mapper.
            if(groupQueryWrapper != null && !valueMap.isEmpty()) {
                String ew2Sql = groupQueryWrapper.getCustomSqlSegment();
                ew2Sql = ew2Sql.replaceAll("\\{ew\\.paramNameValuePairs", "{ew2.paramNameValuePairs");
                queryWrapper.inSql("data_id", "SELECT id FROM design_form_data " + ew2Sql);
            }
            // 聚合查询
            String alias = "val";
            // For example, "sum" becomes "SUM", producing the select "SUM(<value column>) val".
            String summaryType = sType.toUpperCase();
            // 汇总方式直接拼入SQL，只允许函数名
            if(!summaryType.matches("[A-Z_]+")) {
                return "";
            }
            // valueColumn of the ConditionValue built from the item names the column that gets
            // aggregated.
            ConditionValue checker = new ConditionValue(queryItem);
            queryWrapper.select(summaryType + "(" + checker.valueColumn + ") " + alias);
            List<Map<String,Object>> resList = columnDataMapper.selectMapsBySuperQueryGroup(queryWrapper, groupQueryWrapper, valueMap);
            if(CollectionUtils.isEmpty(resList)) {
                return "";
            }
            // The aggregate comes back as a single row, read by its alias.
            summaryVal = resList.get(0).get(alias);
        }
        return summaryVal == null ? "" : summaryVal.toString();
    }

    // The Criteria-based statistics are not computed by this SQL implementation; they return null.
    @Override
    public String statisticalValueByCriteria(String table, String field, String sType, List<Criteria> queryCriteriaList) {
        return null;
    }

    @Override
    public String statisticalValueByCriteria(String table, String field, String sType, Criteria groupCriteria) {
        return null;
    }

    /**
     * 删除视图基础配置
     * @param desformCode
     */
    @Override
    public void deleteViewConfigByCode(String desformCode) {
        // The wrapper built for view rows is reused for the settings and combined-query services;
        // each deletes the rows matching this desform code.
        LambdaQueryWrapper<DesignFormMongoTable> queryWrapper = new LambdaQueryWrapper<>();
        queryWrapper.eq(DesignFormMongoTable::getDesformCode, desformCode);
        viewService.removeByWrapper(queryWrapper);
        settingService.removeByWrapper(queryWrapper);
        superQueryService.removeByWrapper(queryWrapper);
    }

    public JSONObject getViewEntity(String id) {
        return viewService.getEntityById(id);
    }

    // The id is taken before saving and returned only if the save succeeds; otherwise null is
    // returned.
    public String saveViewEntity(JSONObject entity) {
        String id = idFormater(entity);
        if(viewService.saveEntity(entity)) {
            return id;
        }
        return null;
    }

    public boolean updateViewEntity(JSONObject entity) {
        return viewService.updateEntity(entity);
    }

    public boolean updateViewEntityIncremental(String id, JSONObject updateEntity) {
        return viewService.updateEntityIncremental(id, updateEntity);
    }

    @Override
    public boolean removeById(String id) {
        return viewService.removeEntityById(id);
    }

    // The username is ignored, so every user receives the same view list.
    @Override
    public List<JSONObject> selectList(String desformCode, String username) {
        return selectList(desformCode);
    }

    @Override
    public List<JSONObject> selectList(String desformCode) {
        return viewService.listByCode(desformCode);
    }

    // The generic methods below cast their Object argument to JSONObject; any other type raises
    // ClassCastException.
    @Override
    public boolean updateIncremental(String id, Object updateEntity) {
        return updateViewEntityIncremental(id, (JSONObject)updateEntity);
    }

    @Override
    public boolean update(Object entity) {
        return updateViewEntity((JSONObject)entity);
    }

    @Override
    public String save(Object entity) {
        return saveViewEntity((JSONObject)entity);
    }

    @Override
    public Object findById(String id) {
        return getViewEntity(id);
    }
}
