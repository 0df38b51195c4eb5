/*
 * Loads Gantt-chart records for a form from the MongoDB collection named by its form code. The
 * super-query string and parameters are parsed into a group, the list view is loaded, and
 * listViewService builds Mongo criteria from them. The projection is narrowed to id, creator,
 * creation time, the title, the Gantt begin and end date fields, the optional milestone and colour
 * fields, and every shown column's field. Sorting and optional paging follow, and each Document
 * becomes DesignFormData. The chosen field set is also stored back into extendParams.
 */
package org.jeecg.modules.online.desform.datafactory.impl.mongo.service.view;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.core.metadata.OrderItem;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.bson.Document;
import org.jeecg.common.util.CommonUtils;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.online.desform.datafactory.source.MongoDataFactory;
import org.jeecg.modules.online.desform.datafactory.inter.service.IDesformGanttViewService;
import org.jeecg.modules.online.desform.entity.DesignForm;
import org.jeecg.modules.online.desform.entity.DesignFormData;
import org.jeecg.modules.online.desform.mongo.model.BaseColumn;
import org.jeecg.modules.online.desform.mongo.model.GanttFields;
import org.jeecg.modules.online.desform.mongo.model.ListViewModel;
import org.jeecg.modules.online.desform.mongo.service.IDesignFormListViewService;
import org.jeecg.modules.online.desform.util.DesformQueryUtils;
import org.jeecg.modules.online.desform.vo.query.DesformSuperQueryGroup;
import org.jeecg.modules.online.desform.vo.query.params.DesformExtentdParam;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Lazy;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * 甘特图数据查询
 */
@Conditional(MongoDataFactory.class)
@Service("desformGanttViewServiceMongoImpl")
public class MongoGanttViewService implements IDesformGanttViewService {

    @Autowired
    private MongoTemplate mongoTemplate;

    @Lazy
    @Autowired
    IDesignFormListViewService listViewService;

    @Override
    public List<DesignFormData> queryGanttDataList(DesignForm designForm, String superQueryString, DesformExtentdParam extendParams) {
        // The form code taken from the passed DesignForm names the collection queried below.
        String desformCode = designForm.getDesformCode();
        String username = extendParams.getUsername();
        String listViewId = extendParams.getListViewId();
        Map parameterMap = extendParams.getParameterMap();
        DesformSuperQueryGroup superQueryGroup = DesformQueryUtils.autoParseSuperQueryGroup(superQueryString, parameterMap);
        // An empty group replaces a null parse result, so criteria building never receives null.
        if (superQueryGroup == null) {
            superQueryGroup = new DesformSuperQueryGroup();
        }
        ListViewModel listViewModel = listViewService.queryListViewInfo(designForm, listViewId, username);
        List fieldList = DesformQueryUtils.collectFieldOptions(designForm);
        // The field list has to be set before the view model is handed to getQueryCriteriasGroup.
        listViewModel.setFieldList(fieldList);
        // 获取查询条件构造器
        Criteria queryCriteriasGroup = listViewService.getQueryCriteriasGroup(username, designForm, superQueryGroup, listViewModel, extendParams);
        Query query;
        // A null criteria leaves the Query without a filter, matching every document.
        if (queryCriteriasGroup != null) {
            query = new Query(queryCriteriasGroup);
        } else {
            query = new Query();
        }
        CommonUtils.logInfo("MongoDB 查询条件: {}", query);

        // 设置查询字段
        Set<String> needFields = new HashSet<>();
        // 必须字段
        needFields.add("_id");
        needFields.add("create_by");
        needFields.add("create_time");
        // 标题字段
        if (oConvertUtils.isNotEmpty(listViewModel.getTitleField())) {
            needFields.add(listViewModel.getTitleField());
        }
        // 甘特图配置
        GanttFields ganttFields = listViewModel.getGanttFields();
        // 必填字段
        needFields.add(ganttFields.getBeginDateField());
        needFields.add(ganttFields.getEndDateField());
        // 选填字段
        if (oConvertUtils.isNotEmpty(ganttFields.getMilestone())) {
            needFields.add(ganttFields.getMilestone());
        }
        GanttFields.ColorFields colorFields = ganttFields.getColorFields();
        // The colour field is projected only when a colour configuration exists and names a field.
        if (colorFields != null && oConvertUtils.isNotEmpty(colorFields.getField())) {
            needFields.add(colorFields.getField());
        }
        List<BaseColumn> showColumnList = listViewModel.getShowColumnList();
        // Every shown column's field is projected. The HashSet removes repeats, such as a column
        // that is also the title field.
        if (!CollectionUtils.isEmpty(showColumnList)) {
            for (BaseColumn baseColumn : showColumnList) {
                needFields.add(baseColumn.getField());
            }
        }
        // extendParams now exposes the same field set the projection uses.
        extendParams.setNeedFields(needFields);
        query.fields().include(needFields.toArray(new String[]{}));
        CommonUtils.logInfo("MongoDB 查询字段 query: {}", query);

        // 设置排序条件
        List<OrderItem> orderList = listViewModel.getOrderList();
        // With no configured order, results are sorted by create_time, newest first.
        if (CollectionUtils.isEmpty(orderList)) {
            orderList = new ArrayList<>();
            orderList.add(OrderItem.desc("create_time"));
        }
        DesformQueryUtils.applySortToQuery(orderList, query);

        // 解析分页
        if (extendParams.getPage() != null) {
            IPage page = extendParams.getPage();
            // The skip is computed in long from the page's current index and size. For example,
            // page 2 with size 50 skips 50 and returns at most 50 documents.
            query.skip((page.getCurrent() - 1) * page.getSize()).limit((int) page.getSize());
        }

        // Documents come back containing only the projected fields and are wrapped with the form
        // code.
        List<DesignFormData> ganttList = mongoTemplate.find(query, Document.class, desformCode)
                .stream()
                .map(c -> new DesignFormData(desformCode, c))
                .collect(Collectors.toList());

        return ganttList;
    }
}
