package org.jeecg.modules.online.desform.mongo.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.metadata.OrderItem;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import org.bson.Document;
import org.jeecg.common.api.vo.Result;
import org.jeecg.common.lowapp.model.FunExpression;
import org.jeecg.common.system.query.MatchTypeEnum;
import org.jeecg.common.system.vo.DictModel;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.online.desform.constant.LinkGetOptSortType;
import org.jeecg.modules.online.desform.constant.WidgetTypes;
import org.jeecg.modules.online.desform.entity.DesignForm;
import org.jeecg.modules.online.desform.entity.DesignFormData;
import org.jeecg.modules.online.desform.service.IDesignFormDataService;
import org.jeecg.modules.online.desform.service.IDesignFormService;
import org.jeecg.modules.online.desform.util.DesformQueryUtils;
import org.jeecg.modules.online.desform.util.DesformUtils;
import org.jeecg.modules.online.desform.vo.ADefValLinkageVo;
import org.jeecg.modules.online.desform.vo.DesformOperationEnum;
import org.jeecg.modules.online.desform.vo.excel.DesformWidgetList;
import org.jeecg.modules.online.desform.vo.query.DesformSuperQuery;
import org.jeecg.modules.online.desform.vo.query.DesformSuperQueryGroup;
import org.jeecg.modules.online.desform.vo.query.params.DesformExtentdParam;
import org.jeecg.modules.online.desform.vo.widget.DesformWidget;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.context.annotation.Primary;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.aggregation.Aggregation;
import org.springframework.data.mongodb.core.aggregation.AggregationOperation;
import org.springframework.data.mongodb.core.aggregation.AggregationResults;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * Mongo-backed design form data service.
 */
@Primary
@Service("designFormDataMongoServiceImpl")
public class DesignFormDataMongoServiceImpl implements IDesignFormDataService {

    private static final Logger log = LoggerFactory.getLogger(DesignFormDataMongoServiceImpl.class);

    /**
     * The service is injected lazily, so the bean is resolved on first use and not while this one
     * is being constructed.
     */
    @Lazy
    @Autowired
    private IDesignFormService designFormService;

    @Autowired
    private MongoTemplate mongoTemplate;

    @Override
    public List<DesignFormData> querySubTableData(String designFormCode, String subTableField, String mainDataId, DesformSuperQuery desformSuperQuery) {
        Criteria criteria = new Criteria("_id").is(mainDataId);
        List<AggregationOperation> list = new ArrayList<>();
        list.add(Aggregation.match(criteria));
        // Only the sub-table field is kept, and unwind turns each element of that array into its
        // own document. The filter below therefore applies per sub-row, not per main record.
        list.add(Aggregation.project(subTableField));
        list.add(Aggregation.unwind(subTableField));
        //==========添加条件支持等于以外的判断========================
        desformSuperQuery.setSubTableKey(subTableField + ".");
        Criteria superQueryCriteria = DesformQueryUtils.getCriteria(desformSuperQuery);
        if (superQueryCriteria != null) {
            AggregationOperation match4 = Aggregation.match(superQueryCriteria);
            list.add(match4);
        }

        Aggregation aggregation = Aggregation.newAggregation(list);
        List<DesignFormData> dataList = new ArrayList<>();
        AggregationResults<JSONObject> results = mongoTemplate.aggregate(aggregation, designFormCode, JSONObject.class);
        Iterator<JSONObject> iterator = results.iterator();
        while (iterator.hasNext()) {
            JSONObject item = iterator.next();
            if (item.containsKey(subTableField)) {
                Object obj = item.get(subTableField);
                // After unwinding, each field value is a single row. Elements that are not maps
                // are skipped.
                if (obj != null && obj instanceof Map) {
                    Map temp = (Map) obj;
                    dataList.add(new DesignFormData(designFormCode, new Document(temp)));
                }
            }
        }
        return dataList;
    }

    @Override
    public void handlerSubTableDataByBatchInsert(DesignFormData designFormData) {
        String code = designFormData.getDesformCode();
        log.info("调用了 【批量插入子表新数据，关联记录（子表模式）】，code： {}，designFormData： {}", code, designFormData);

        DesignForm designForm = designFormService.getByCode(code);
        JSONArray dataList = DesformUtils.getDataList(designForm);
        DesformWidgetList allWidgetList = DesformUtils.getDesformWidgetListByDataList(dataList, false);
        List<DesformWidget> widgetList = allWidgetList.main;
        JSONObject formData = designFormData.getDesformData();

        for (DesformWidget widget : widgetList) {
            WidgetTypes type = widget.getType();
            String model = widget.getModel();
            if (WidgetTypes.LINK_RECORD == type && widget.isSubTable()) {
                Object val = formData.get(model);
                if (val != null) {
                    try {
                        List<JSONObject> subTableRecordList = getSubTableFieldValList(widget, val);
                        DesignForm subDesignForm = designFormService.getByCode(widget.getOptions().getSourceCode());
                        String twoWayModel = widget.getOptions().getTwoWayModel();
                        subTableRecordList.stream().forEach(jsonObject -> {
                            // The two-way field is removed from every sub-record before it is
                            // saved.
                            jsonObject.remove(twoWayModel);
                        });
                        this.saveBatchByImport(subDesignForm, subTableRecordList, false);
                        // The ids are read back from the same objects after the save. The field's
                        // original value is then replaced by the array of those ids.
                        JSONArray relationIds = subTableRecordList.stream().map(jsonObject -> jsonObject.get("_id")).collect(Collectors.toCollection(JSONArray::new));
                        formData.put(model, relationIds);
                    } catch (Exception e) {
                        // On failure the field keeps its original value, and the error is only
                        // logged.
                        log.error("子表数据转化失败:" + val.toString());
                    }
                }
            }
        }
    }

    @Override
    public List<FunExpression> handlerLinkFieldValue(DesignFormData designFormData, List<WidgetTypes> forceTypes) {
        String code = designFormData.getDesformCode();
        log.info("调用了 handlerLinkFieldValue 【后台重新计算公式、汇总、组合文本、他表字段逻辑】，code： {}, designFormData： {}", code, designFormData);
        DesignForm designForm = designFormService.getByCode(code);
        JSONArray dataList = DesformUtils.getDataList(designForm);
        DesformWidgetList allWidgetList = DesformUtils.getDesformWidgetListByDataList(dataList, false);
        List<DesformWidget> widgetList = allWidgetList.main;
        // These are the models of widgets whose type is in forceTypes. A defaulted field that
        // already has a value is recomputed only when its default expression refers to one of
        // them.
        List<String> forceModels = CollectionUtils.isEmpty(forceTypes) ? new ArrayList<>() : widgetList.stream().filter(widget -> forceTypes.contains(widget.getType())).map(DesformWidget::getModel).collect(Collectors.toList());
        JSONObject formData = designFormData.getDesformData();
        List<FunExpression> result = new ArrayList<>();
        // Widgets are handled in list order. Compose and default-value steps therefore see values
        // already converted or written by earlier widgets in the same pass.
        for (DesformWidget widget : widgetList) {
            WidgetTypes type = widget.getType();
            String model = widget.getModel();
            widget.getOptions();
            if (WidgetTypes.MONEY == type || WidgetTypes.NUMBER == type) {
                Object val = formData.get(model);
                if (val != null) {
                    try {
                        // A value that cannot be parsed is left as it was. For example, "abc"
                        // stays "abc", and for INTEGER types "3.5" also stays unconverted.
                        BigDecimal numberVal = new BigDecimal(val.toString());
                        formData.put(model, numberVal);
                    } catch (Exception e) {
                        log.error("数值转化失败:" + val.toString());
                    }
                }
            } else if (WidgetTypes.INTEGER == type || WidgetTypes.RATE == type || WidgetTypes.SLIDER == type) {
                Object val = formData.get(model);
                if (val != null) {
                    try {
                        Integer numberVal = Integer.parseInt(val.toString());
                        formData.put(model, numberVal);
                    } catch (Exception e) {
                        log.error("数值转化失败:" + val.toString());
                    }
                }
            } else if (WidgetTypes.TEXT_COMPOSE == type) {
                Object val = getTextComposeVal(widget, widgetList, formData);
                if (val == null) { continue; }
                formData.put(model, val);
            } else if (WidgetTypes.LINK_FIELD == type) {
                //他表字段逻辑
                Object val = getLinkFieldVal(widget, widgetList, formData);
                if (val == null) {continue;}
                formData.put(model, val);
            } else if (WidgetTypes.DATE == type && widget.isSummary()) {
                //日期组件，非计算
                continue;
            } else if (WidgetTypes.SUMMARY == type) {
                //计算，汇总
                Object val = getSummaryFieldVal(widget, widgetList, formData);
                if (val == null) {continue;}
                formData.put(model, val);
            } else if (WidgetTypes.FORMULA == type) {
                // Formulas are not evaluated here. They are returned as expressions for the caller
                // to evaluate.
                FunExpression val = getFormulaVal(widget, widgetList, formData);
                if (val == null) {continue;}
                result.add(val);
            } else  {
                String advancedSetting = widget.getAdvancedSetting();
                if (oConvertUtils.isNotEmpty(advancedSetting)){
                    boolean valueNotEmpty = oConvertUtils.isNotEmpty(formData.get(model));
                    //没有需要强制计算的组件且已有值时，不进后续判断
                    if (valueNotEmpty && forceModels.isEmpty()) {continue;}
                    JSONObject json = JSON.parseObject(advancedSetting);
                    if (json.containsKey("defaultValue")) {
                        JSONObject defaultValue = json.getJSONObject("defaultValue");
                        String defType = defaultValue.getString("type");
                        String value = defaultValue.getString("value");
                        String format = defaultValue.getString("format");
                        /**
                         * 如果默认值为空，则不处理。
                         * 如果默认值有值，则
                         *  1.值为空
                         *  2.值不为空，但是包含需要强制计算的组件，则
                         *    进行运算
                         */
                        if (oConvertUtils.isNotEmpty(value)) {
                            if (valueNotEmpty) {
                                // Recompute only when the default text contains "$model$" for a
                                // forced model. For example, "$price$*2" is recomputed when
                                // "price" is forced.
                                if (forceModels.stream().noneMatch(m -> value.contains(("$" + m + "$")))) {
                                    continue;
                                } else {
                                    log.info("当前组件包含需要强制重新计算的组件，组件model：{}，value：{}", model, value);
                                }
                            }
                            //组合文本的默认值方式
                            if ("compose".equals(defType)) {
                                // Compose and function defaults work on display text rather than
                                // stored codes.
                                JSONObject tempData = getFormDataText(designForm, formData);
                                Object val = getDefaultComposeVal(value, widgetList, tempData, type);
                                if (val != null && !"".equals(val.toString())) {
                                    if ("number".equals(format)) {
                                        formData.put(model, new BigDecimal(val.toString()));
                                    } else {
                                        formData.put(model, val);
                                    }
                                }
                                continue;
                            }
                            //函数表达式的默认值方式
                            if ("function".equals(defType)) {
                                JSONObject tempData = getFormDataText(designForm, formData);
                                FunExpression val = getDefaultValExpression(widget.getModel(), value, widgetList, tempData);
                                if (val == null) {continue;}
                                // Like formulas, function defaults are handed back unevaluated,
                                // carrying their output format.
                                val.setFormat(format);
                                result.add(val);
                            }
                        }
                    }
                }
            }
        }
        return result;
    }

    private JSONObject getFormDataText(DesignForm designForm, JSONObject formData) {
        // The JSON round trip gives an independent copy, so translation never alters the caller's
        // formData.
        DesignFormData tempData = new DesignFormData(designForm.getDesformCode(), JSONObject.parseObject(formData.toJSONString()));
        this.translateOneData(designForm, tempData);
        JSONObject result = tempData.getDesformData();
        for (String key : result.keySet()) {
            String textKey = key + "_dictText";
            if (result.containsKey(textKey)) {
                // Each value that has a dictionary text is replaced by that text. For example,
                // status "1" with status_dictText "Active" becomes status "Active".
                result.put(key, result.get(textKey));
            }
        }
        return result;
    }

    private FunExpression getDefaultValExpression(String fieldModel, String expression, List<DesformWidget> widgetList, JSONObject formData) {
        if (oConvertUtils.isEmpty(expression)) { return null;}
        Map<String, Object> env = new HashMap<>();
        for (DesformWidget column : widgetList) {
            String model = column.getModel();
            String exp = "$" + model + "$";
            if (expression.indexOf(exp) >= 0) {
                // Every "$model$" placeholder becomes the bare model name, and env supplies its
                // value. For example, "$a$+$b$" becomes "a+b" with env {a: 2, b: 3.5}.
                // Placeholders for models not in widgetList stay as written.
                expression = expression.replace(exp, model);
                try {
                    Object temp = formData.get(model);
                    // Null and empty values go into env as an empty string, so the variable is
                    // still defined.
                    if (temp == null || "".equals(temp)) {
                        env.put(model, "");
                    } else {
                        try {
                            WidgetTypes widgetType = column.getType();
                            if (WidgetTypes.INTEGER == widgetType) {
                                env.put(model, Integer.parseInt(temp.toString()));
                            } else if (WidgetTypes.NUMBER == widgetType || WidgetTypes.MONEY == widgetType) {
                                env.put(model, new BigDecimal(temp.toString()));
                            } else {
                                //其他字段都作为字符串规则处理
                                env.put(model, temp);
                            }
                        } catch (Exception e) {
                            // When parsing fails, the model is left out of env entirely.
                            log.error("数值类型不匹配:" + temp.toString(), e);
                        }
                    }
                }catch (Exception e) {
                    env.put(model, "");
                    log.error("BigDecimal转化失败", e);
                }
            }

        }
        FunExpression funExpression = new FunExpression();
        funExpression.setField(fieldModel);
        funExpression.setEnv(env);
        funExpression.setExpression(expression);
        return funExpression;
    }

    @Override
    public void updateLinkRecordDataForAdd(String desformCode, List<JSONObject> linkRecordList, List<JSONObject> dataList) {
        // Nothing is done unless both lists are non-empty.
        if (linkRecordList != null && linkRecordList.size() > 0
                && dataList != null && dataList.size() > 0) {
            for (JSONObject data : dataList) {
                DesignFormData designFormData = new DesignFormData(desformCode, data);
                // Each row must already carry its saved "_id", because the relation is written
                // against it.
                String id = data.getString("_id");
                designFormData.setId(id);
                //新增 需要更新被关联表中当前记录的两者关系
                this.linkRecordTwoWay(desformCode,linkRecordList, designFormData,null, "UPDATE");
            }
        }
    }

    @Override
    public void updateLinkRecordDataForUpdate(String desformCode, List<JSONObject> linkRecordList, DesignFormData designFormData, DesignFormData oldData) {
        if (linkRecordList != null && linkRecordList.size() > 0) {
            //修改 逻辑删除之前与被关联表中两者关系失效
            this.linkRecordTwoWay(desformCode,linkRecordList, oldData,null, "LOGIC_DELETE");
            //修改 需要更新被关联表中当前记录的两者关系
            this.linkRecordTwoWay(desformCode,linkRecordList, designFormData,null, "UPDATE");
        }
    }

    @Override
    public boolean checkUniqueForField(String desformCode, String fieldName, String fieldValue, String dataId) {
        // An empty value always counts as unique.
        if (oConvertUtils.isEmpty(fieldValue)) {
            return true;
        }
        Query query = new Query();
        query.addCriteria(Criteria.where(fieldName).is(fieldValue));
        if (oConvertUtils.isNotEmpty(dataId)) {
            //验证的是更新数据
            query.addCriteria(Criteria.where("_id").ne(dataId));
        }
        long count = mongoTemplate.count(query, desformCode);

        return count == 0 ? true : false;
    }

    @Override
    public Object queryADefValLinkageData(ADefValLinkageVo vo, DesformExtentdParam desformExtentdParam) throws UnsupportedEncodingException {
        DesformSuperQueryGroup desformSuperQueryGroup = DesformQueryUtils.parseSuperQueryGroup(vo.getSuperQueryString(), null);
        Page<DesignFormData> page = new Page<>(1L, 1L);
        // With no operation given, the FIRST behaviour is used.
        if (vo.getOperation() == null) {
            vo.setOperation(DesformOperationEnum.FIRST);
        }
        //多选的时候，限制取最大多少条数据
        if (vo.isMultiple()) {
            // A single selection reads one row. A multiple selection reads up to maxRecordCount
            // rows, or 200 when that is not set.
            page.setSize(vo.getMaxRecordCount() == null ? 200 : vo.getMaxRecordCount());
        }
        boolean isAsc = true;
        boolean isCount = false;
        boolean isCustomSort = false;
        boolean isIgnore = false;
        // The cases fall through on purpose. COUNT sets isCount and then runs the MAX to SUM
        // block. IGNORE, CUSTOM_SORT and FIRST each add their flag and drop into the LAST block,
        // so IGNORE also turns on custom sort and descending order. FIRST sorts create_time
        // descending, and only LAST keeps ascending order.
        switch (vo.getOperation()) {
            case COUNT:
                isCount = true;
            case MAX:
            case MIN:
            case AVG:
            case SUM: {
                String linkModel = "";
                if (!isCount) {
                    // MAX, MIN, AVG and SUM need a field to aggregate, taken from the first
                    // linkage. COUNT needs none.
                    if (vo.getLinkages().isEmpty()) {
                        log.error("聚合时非count操作，linkages不能为空");
                        return "";
                    }
                    ADefValLinkageVo.LinkageItem linkageItem = vo.getLinkages().get(0);
                    linkModel = linkageItem.getLinkModel();
                }
                Result<?> result2 = this.queryOperation(vo.getDesformCode(), vo.getOperation(), linkModel, desformSuperQueryGroup, desformExtentdParam);
                if (result2.isSuccess()) {
                    return result2.getResult();
                }
                // A failed aggregation breaks out and ends with the empty-string result below.
                break;
            }
            case IGNORE:
                isIgnore = true;
            case CUSTOM_SORT:
                isCustomSort = true;
            case FIRST:
                isAsc = false;
            case LAST: {
                //取第一条或者最后一条 或者 customSort自定义排序
                String order = isAsc ? "asc" : "desc";
                String sortString = isCustomSort ? vo.getSortString() : null;
                List<OrderItem> orderItemList = DesformQueryUtils.getQueryConditionOrders("create_time", order, sortString);
                page.setOrders(orderItemList);
                if (isIgnore) {
                    // 忽略模式，多数据时，不设置值
                    page.setSize(2);
                }
                //不论是哪一种，都要进行排序操作
                Result<Page<DesignFormData>> result = this.queryPage(vo.getDesformCode(), page, desformSuperQueryGroup, desformExtentdParam);
                if (result.isSuccess()) {
                    List<DesignFormData> dataList = result.getResult().getRecords();
                    if (!CollectionUtils.isEmpty(dataList)) {
                        // In ignore mode, more than one match yields an empty string instead of
                        // choosing a row.
                        if (isIgnore && dataList.size() > 1) {
                            String val = "";
                            return val;
                        }
                        if (vo.isDesignSubMode()) {
                            // In sub-table mode, every linkage is copied for each row instead of
                            // reading a single field.
                            return convertADefValLinkageDataList(vo, dataList);
                        }
                        // Outside sub-table mode, only the first linkage's field is read.
                        ADefValLinkageVo.LinkageItem linkageItem = vo.getLinkages().get(0);
                        String linkModel = linkageItem.getLinkModel();
                        if (vo.isMultiple()) {
                            List<Object> dataObjs = new ArrayList<>();
                            for (DesignFormData data : dataList) {
                                JSONObject formData = data.getDesformData();
                                dataObjs.add(formData.getString(linkModel));
                            }
                            return dataObjs;
                        } else {
                            JSONObject formData = dataList.get(0).getDesformData();
                            return formData.getString(linkModel);
                        }
                    }
                }
                break;
            }
            default:
                break;
        }
        String val = "";
        return val;
    }

    private List<JSONObject> convertADefValLinkageDataList(ADefValLinkageVo vo, List<DesignFormData> dataList) {
        List<JSONObject> list = new ArrayList<>();
        for (DesignFormData data : dataList) {
            JSONObject source = data.getDesformData();
            JSONObject target = new JSONObject();
            for (ADefValLinkageVo.LinkageItem linkageItem : vo.getLinkages()) {
                // Each linkage copies the source row's linkModel value into the target under its
                // own model name.
                target.put(linkageItem.getModel(), source.get(linkageItem.getLinkModel()));
            }
            list.add(target);
        }
        return list;
    }

    @Override
    public List<DictModel> linkFormGetOptions(String desformCode, String fieldModel) {
        return this.operationGetOptions(desformCode, fieldModel, null, null);
    }

    @Override
    public List<DictModel> linkDataGetOptions(String desformCode, String fieldModel
            , String superQueryString, LinkGetOptSortType sortType) throws UnsupportedEncodingException {
        DesformSuperQueryGroup superQueryGroup = DesformQueryUtils.parseSuperQueryGroup(superQueryString, new HashMap<>());
        List<DesformSuperQuery> superQueryGroupList = superQueryGroup.getSuperQueryGroup();
        Criteria criteriaGroup = new Criteria();
        List<Criteria> criteriaGroupList = new ArrayList<>();
        for (DesformSuperQuery superQuery : superQueryGroupList) {
            List<Criteria> criteriaList = DesformQueryUtils.getCriteriaList(superQuery, false);
            // Queries that produce no conditions are skipped, so they add no empty operator.
            if (!CollectionUtils.isEmpty(criteriaList)) {
                // Within one query, the conditions are joined by that query's match type, and
                // anything other than AND is treated as OR.
                if (MatchTypeEnum.AND.equals(superQuery.getMatchType())) {
                    criteriaGroupList.add(new Criteria().andOperator(criteriaList));
                } else {
                    criteriaGroupList.add(new Criteria().orOperator(criteriaList));
                }
            }
        }
        if (!CollectionUtils.isEmpty(criteriaGroupList)) {
            // The groups are then joined by the outer match type. When no group produced
            // conditions, an empty Criteria is passed, which applies no filter.
            if (MatchTypeEnum.AND.equals(superQueryGroup.getMatchType())) {
                criteriaGroup.andOperator(criteriaGroupList);
            } else {
                criteriaGroup.orOperator(criteriaGroupList);
            }
        }
        return this.operationGetOptions(desformCode, fieldModel, criteriaGroup, sortType);
    }

}
