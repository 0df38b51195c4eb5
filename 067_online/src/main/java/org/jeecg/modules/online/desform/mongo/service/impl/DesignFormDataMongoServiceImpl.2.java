package org.jeecg.modules.online.desform.mongo.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.metadata.OrderItem;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import org.jeecg.common.api.vo.Result;
import org.jeecg.common.constant.CommonConstant;
import org.jeecg.common.online.api.IOnlineBaseExtApi;
import org.jeecg.common.util.DateUtils;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.online.desform.constant.DesformConstant;
import org.jeecg.modules.online.desform.constant.WidgetTypes;
import org.jeecg.modules.online.desform.entity.DesignForm;
import org.jeecg.modules.online.desform.entity.DesignFormData;
import org.jeecg.modules.online.desform.mongo.model.BaseColumn;
import org.jeecg.modules.online.desform.mongo.model.FieldOption;
import org.jeecg.modules.online.desform.mongo.model.ListViewModel;
import org.jeecg.modules.online.desform.mongo.model.SummaryModel;
import org.jeecg.modules.online.desform.mongo.service.IDesignFormListViewService;
import org.jeecg.modules.online.desform.service.IDesignFormDataService;
import org.jeecg.modules.online.desform.util.DesformQueryUtils;
import org.jeecg.modules.online.desform.util.DesformUtils;
import org.jeecg.modules.online.desform.vo.DesformPageVo;
import org.jeecg.modules.online.desform.vo.excel.DesformWidgetList;
import org.jeecg.modules.online.desform.vo.query.DesformSuperQueryGroup;
import org.jeecg.modules.online.desform.vo.query.params.DesformExtentdParam;
import org.jeecg.modules.online.desform.vo.widget.DesformWidget;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.context.annotation.Primary;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.http.HttpMethod;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * Spring injects this bean when more than one IDesignFormDataService candidate exists.
 */
@Primary
@Service("designFormDataMongoServiceImpl")
public class DesignFormDataMongoServiceImpl implements IDesignFormDataService {
    private static final Logger log = LoggerFactory.getLogger(DesignFormDataMongoServiceImpl.class);

    /**
     * Injected as a lazy proxy, so the target bean is resolved on first call.
     */
    @Autowired
    @Lazy
    IOnlineBaseExtApi onlineBaseExtApi;
    @Autowired
    IDesignFormListViewService designFormListViewService;

    private Result<?> queryPageOrList(String desformCode, Page<DesignFormData> page, DesformSuperQueryGroup superQueryGroup, DesformExtentdParam desformExtentdParam) throws UnsupportedEncodingException {
        long startTime = System.currentTimeMillis();
        Result<Object> result = new Result<>();
        // 1. 查询表单
        DesignForm designForm = getDesignFormByCode(desformCode);
        long endTime1 = System.currentTimeMillis();
        log.info(" 1 查询设计表单， 代码执行耗时：" + (endTime1 - startTime) + "毫秒");
        // An unknown form code returns a 404-coded failure before any further query runs.
        if (designForm == null) {
            result.setCode(CommonConstant.SC_INTERNAL_NOT_FOUND_404);
            result.setMessage("表单不存在");
            result.setSuccess(false);
            return result;
        }
        String queryDesformCode = designForm.getDesformCode();
        if (DesformConstant.DESFORM_TYPE_SV.equals(designForm.getDesformType())) {
            // SV 类型的表单查询父表单的数据
            queryDesformCode = designForm.getParentCode();
        }
        // 2. 查询右侧的排序配置
        ListViewModel listViewModel = designFormListViewService.queryListViewInfo(designForm, desformExtentdParam.getListViewId(), desformExtentdParam.getUsername());
        long endTime2 = System.currentTimeMillis();
        log.info(" 2 查询右侧的排序配置， 代码执行耗时：" + (endTime2 - endTime1) + "毫秒");
        List<FieldOption> top5List = DesformQueryUtils.getTop5FieldList(designForm);
        listViewModel.setFieldList(top5List);
        List<OrderItem> orderList = listViewModel.getOrderList();
        // With no configured sort, records default to newest create_time first.
        if (orderList == null || orderList.size() == 0) {
            orderList = new ArrayList<>();
            orderList.add(OrderItem.desc("create_time"));
        }
        // 3. 处理前端传过来的排序信息和配置好的排序信息
        DesformQueryUtils.handleConfigSortInfo(page, orderList);

        result.setMessage("查询成功");

        // 查询mongo数据
        // 高级查询条件
        Query query = new Query();
        // A null criteria means no filter. The same criteria drive the statistics and summary
        // values, so those match the filtered list.
        Criteria groupCriteria = designFormListViewService.getQueryCriteriasGroup(desformExtentdParam.getUsername(), designForm, superQueryGroup, listViewModel, desformExtentdParam);
        if (groupCriteria != null) {
            query = new Query(groupCriteria);
            log.debug("MongoDB 查询条件: {}", query);
        }
        // 查询的数据库字段
        Set<String> needFields = handleTableQueryNeedFields(designForm, listViewModel);
        // Only the fields in needFields are returned by the query.
        query.fields().include(needFields.toArray(new String[0]));
        log.debug("MongoDB 查询字段: {}", query.getFieldsObject().toJson());
        Boolean queryList = false;
        if (queryList) {
            DesformQueryUtils.withSortByOrders(page.orders(), query);
            result.setResult(this.list(queryDesformCode, query));
            long endTime3 = System.currentTimeMillis();
            log.info(" 3 查询mogodb数据， 代码执行耗时：" + (endTime3 - endTime2) + "毫秒");
        } else if (desformExtentdParam.getOperationType() != null) {
            // 统计操作
            Object res = this.operation(desformCode, desformExtentdParam.getOperationType(), desformExtentdParam.getOperationField(), groupCriteria);
            result.setResult(res);
            long endTime3 = System.currentTimeMillis();
            log.info(" 3 查询mogodb数据， 代码执行耗时：" + (endTime3 - endTime2) + "毫秒");
        } else {
            // 分页查询
            DesformPageVo<DesignFormData> res = new DesformPageVo<>(this.page(page, queryDesformCode, query));
            long endTime3 = System.currentTimeMillis();
            log.info(" 3 查询mogodb数据， 代码执行耗时：" + (endTime3 - endTime2) + "毫秒");
            // 翻译字典
            JSONObject translData = this.translateListData(designForm, res.getRecords());
            res.setTranslData(translData);
            long endTime4 = System.currentTimeMillis();
            log.info(" 4 翻译mogodb数据， 代码执行耗时：" + (endTime4 - endTime3) + "毫秒");
            // 高级查询
            res.setHasSuperQuery(superQueryGroup.hasQuery());
            // 查询他表字段
            if (desformExtentdParam.getQueryLinkField()) {
                this.queryLinkFieldData(designForm, res.getRecords());
                long endTime5 = System.currentTimeMillis();
                log.info(" 5 翻译他表字段， 代码执行耗时：" + (endTime5 - endTime4) + "毫秒");
            }
            // 根据列表视图配置的字段与type,计算合计值
            List<SummaryModel> summaryList = listViewModel.getSummaryList();
            // Summary values are computed over every document matching the criteria, not just the
            // current page. Entries without a type keep no value.
            if (summaryList != null && summaryList.size() > 0) {
                for (SummaryModel sm : summaryList) {
                    String type = sm.getType();
                    if (oConvertUtils.isNotEmpty(type)) {
                        String field = sm.getField();
                        String val = designFormListViewService.statisticalValue(queryDesformCode, field, type, groupCriteria);
                        sm.setVal(val);
                    }
                }
            }
            res.setSummaryList(summaryList);
            result.setResult(res);
            long endTime5 = System.currentTimeMillis();
            log.info(" 6 计算合计值， 代码执行耗时：" + (endTime5 - endTime4) + "毫秒");
        }

        return result;
    }

    /**
     * 获取列表查询需要的字段
     *
     * @param designForm
     * @param listViewModel
     * @return
     */
    private Set<String> handleTableQueryNeedFields(DesignForm designForm, ListViewModel listViewModel) {

        // 需要查询的字段
        Set<String> needFields = new HashSet<>();
        // 已取消勾选、不展示的字段
        Set<String> noNeedFields = new HashSet<>();

        // 筛选出已经取消勾选的字段
        List<BaseColumn> showColumnList = listViewModel.getShowColumnList();
        if (!CollectionUtils.isEmpty(showColumnList)) {
            for (BaseColumn column : showColumnList) {
                // Only an explicit false hides a column; a null show flag leaves it visible here.
                if (column.getShow() != null && !column.getShow()) {
                    noNeedFields.add(column.getField());
                }
            }
        }

        List<BaseColumn> systemColumnList = listViewModel.getSystemColumnList();
        List<BaseColumn> columnList = listViewModel.getColumnList();

        // 自定义了显示列时按列配置取字段，否则按表单控件取字段
        if (listViewModel.isShowColumnIsDiy() && !CollectionUtils.isEmpty(columnList)) {

            for (BaseColumn column : columnList) {
                if (noNeedFields.contains(column.getField())) {
                    continue;
                }

                // In custom column mode a column must be explicitly shown; a null flag excludes
                // it.
                if (column.getShow() != null && column.getShow()) {
                    needFields.add(column.getField());
                }
            }

            // 列配置中存的是控件key，替换成对应的model
            if (!needFields.isEmpty()) {
                DesformUtils.recursiveAllWidget(designForm, (type, item, parent) -> {
                    String key = item.getString("key");
                    if (needFields.contains(key)) {
                        String model = item.getString("model");
                        // Column config holds widget keys, but the projection needs data models,
                        // so each matching key is swapped for its model. Removing before adding
                        // keeps the field when key and model are equal.
                        needFields.remove(key);
                        needFields.add(model);
                    }
                });
            }

        } else {
            // 按控件顺序取字段
            AtomicInteger count = new AtomicInteger(0);
            //最大字段不能超过50个;
            DesformUtils.recursiveAllWidget(designForm, (type, item, parent) -> {
                // At most 50 widget models are projected; later widgets are ignored. System
                // columns, the title field and the fixed fields are added afterwards, so the final
                // set can exceed 50.
                if (count.get() >= 50) {
                    return;
                } else {
                    String parentType = parent == null ? "" : parent.getString("type");
                    // Widgets nested in a sub-table design are not projected as top-level fields.
                    if (WidgetTypes.SUB_TABLE_DESIGN.getType().equals(parentType)) {
                        // 子表单
                        return;
                    }

                    String key = item.getString("key");
                    String model = item.getString("model");
                    // A widget is hidden if either its key or its model was unticked.
                    if (!noNeedFields.contains(key) && !noNeedFields.contains(model)) {
                        if (WidgetTypes.LINK_FIELD == type){
                            // 仅允许数据同步的关联字段
                            JSONObject options = item.getJSONObject("options");
                            // A link field is projected only when its saveType is "save".
                            if (!"save".equals(options.getString("saveType"))){
                                return;
                            }
                        }
                        // model为空的字段不查询
                        if (oConvertUtils.isEmpty(model)) {
                            return;
                        }
                        needFields.add(model);
                        // Only fields actually added count toward the limit. Skipped or hidden
                        // widgets do not use up a slot.
                        count.incrementAndGet();
                    }
                }
            });

            if (!CollectionUtils.isEmpty(systemColumnList)) {
                for (BaseColumn baseColumn : systemColumnList) {
                    if (baseColumn.getShow() != null && baseColumn.getShow()) {
                        needFields.add(baseColumn.getField());
                    }
                }
            }
        }


        // 标题字段始终查询
        if (oConvertUtils.isNotEmpty(listViewModel.getTitleField())) {
            needFields.add(listViewModel.getTitleField());
        }

        // id和创建相关字段
        needFields.add("_id");
        needFields.add("create_by");
        needFields.add("create_time");

        return needFields;

    }

    /**
     * 保存到关联的 cgform
     * @param designFormData
     */
    private void saveToCgform(DesignFormData designFormData, JSONArray dataList, HttpMethod method) throws Exception {
        String onlineFormCode = designFormData.getOnlineFormCode();
        if (oConvertUtils.isNotEmpty(onlineFormCode)) {
            // 保存有关联 cgform 信息需要处理数据
            // 1. 对象和数组数据转成字符串
            JSONObject onlinePostJson = JSON.parseObject(designFormData.getDesformDataJson());
            for (String key : onlinePostJson.keySet()) {
                Object item = onlinePostJson.get(key);
                // Nested objects and arrays are sent to the online form as JSON text.
                if (item instanceof JSONObject || item instanceof JSONArray) {
                    onlinePostJson.put(key, JSON.toJSONString(item));
                }
            }

            DesformWidgetList widgetList = DesformUtils.getDesformWidgetListByDataList(dataList);

            // 主表
            saveToOnlineComma(onlinePostJson, widgetList.main);

            // 子表
            for (String subKey : widgetList.sub.keySet()) {
                // getJSONArray parses the string written above back into an array. Putting it back
                // restores the sub-table rows as an array while other nested values stay strings.
                JSONArray subDataList = onlinePostJson.getJSONArray(subKey);
                for (int i = 0; i < subDataList.size(); i++) {
                    JSONObject subDataJson = subDataList.getJSONObject(i);
                    saveToOnlineComma(subDataJson, widgetList.sub.get(subKey));
                }
                onlinePostJson.put(subKey, subDataList);
            }

            String cgformId;
            // 2. 转发到 cgform 对应表中
            if (method == HttpMethod.POST) {
                cgformId = onlineBaseExtApi.cgformPostCrazyForm(onlineFormCode, onlinePostJson);
            } else {
                onlinePostJson.put("id", designFormData.getOnlineFormDataId());
                cgformId = onlineBaseExtApi.cgformPutCrazyForm(onlineFormCode, onlinePostJson);
            }
            designFormData.setOnlineFormDataId(cgformId);
        }
    }

    /**
     * 插入online业务表
     * @param dataJson
     * @param widgetList
     */
    private void saveToOnlineComma(JSONObject dataJson, List<DesformWidget> widgetList) {
        // Each widget value is flattened to what the online table stores; for example, a checkbox
        // ["a","b"] becomes "a,b". Any exception from parsing or casting is ignored, leaving that
        // value unchanged.
        for (DesformWidget widget : widgetList) {
            WidgetTypes type = widget.getType();
            String model = widget.getModel();
            try {
                Object parseData = JSON.parse(dataJson.getString(model));
                if ((type == WidgetTypes.CHECKBOX || type == WidgetTypes.SELECT)) {
                    List<String> data = ((JSONArray) parseData).toJavaList(String.class);
                    dataJson.put(model, String.join(",", data));
                } else if (type == WidgetTypes.IMGUPLOAD || type == WidgetTypes.FILE_UPLOAD) {
                    List<String> data = ((JSONArray) parseData).stream().map(v -> ((JSONObject) v).getString("url")).collect(Collectors.toList());
                    dataJson.put(model, String.join(",", data));
                } else if(type == WidgetTypes.DATE){
                    // Only timestamp-mode dates are converted: the millisecond value is formatted
                    // with the widget's format.
                    if (widget.getOptions().getTimestamp()) {
                        String format = widget.getOptions().getFormat();
                        dataJson.put(model, DateUtils.formatDate(new Date(Long.parseLong(parseData.toString())), format));
                    }
                } else if (type == WidgetTypes.SELECT_USER || type == WidgetTypes.SELECT_DEPART || type == WidgetTypes.ORG_ROLE) {
                    // A user, department or role value is joined only when it is a list; a plain
                    // string is kept as is.
                    if (parseData instanceof List) {
                        List<String> data = ((JSONArray) parseData).toJavaList(String.class);
                        dataJson.put(model, String.join(",", data));
                    }
                } else if(parseData!= null && type == WidgetTypes.LOCATION) {
                    JSONObject dataTemp = (JSONObject) parseData;
                    String title = dataTemp.getString("title");
                    String address = dataTemp.getString("address");
                    // A location object is stored as "title - address".
                    dataJson.put(model, title + " - " + address);
                }
            } catch (Exception ignored) {
            }

            // save 的关联字段对应的一对一子表
            if (model.contains("#")) {
                String[] splitStr = model.split("#");
                String subTableName = "sub-table-one2one_" + splitStr[0];
                String subTableModel = splitStr[1];
                JSONArray subDataList = dataJson.getJSONArray(subTableName);
                if (subDataList == null) {
                    subDataList = new JSONArray();
                    // When the sub-table is absent, one empty row is created. All "#" models with
                    // the same prefix then share that single row.
                    subDataList.add(new JSONObject());
                    dataJson.put(subTableName, subDataList);
                }
                JSONObject subData = subDataList.getJSONObject(0);
                subData.put(subTableModel, dataJson.get(model));

                dataJson.remove(model);
            }
        }
    }


    @Override
    public void queryLinkFieldData(DesignForm designForm, List<DesignFormData> records) {
        queryLinkFieldData(designForm, records, false);
    }
}
