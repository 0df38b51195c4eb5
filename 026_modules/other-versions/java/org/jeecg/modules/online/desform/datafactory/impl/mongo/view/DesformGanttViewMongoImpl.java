/*
 * Loads the records for a Gantt chart view from the MongoDB collection named after the form's
 * code. queryGanttDataList turns the super-query and request parameters, together with the saved
 * list view configuration, into a Criteria through the list view service. It projects the system
 * fields, the title, the Gantt begin, end, milestone and colour fields and every display column,
 * then sorts. No paging is applied, so every matching document is returned, each wrapped in a
 * DesignFormData. The bean is registered only when MongoDbCondition matches.
 */
package org.jeecg.modules.online.desform.datafactory.impl.mongo.view;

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
import org.jeecg.modules.online.desform.datafactory.condition.MongoDbCondition;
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
 * 甘特图数据库实现
 *
 */
@Service("desformGanttViewServiceMongoImpl")
@Conditional(MongoDbCondition.class)
public class DesformGanttViewMongoImpl implements IDesformGanttViewService {

    /**
     * Used for the single find at the end; the collection name is the form code.
     */
    @Autowired
    private MongoTemplate mongoTemplate;
    /**
     * Injected lazily, so the proxy resolves the list view service on first use.
     */
    @Autowired
    @Lazy
    IDesignFormListViewService listViewService;

    @Override
    public List<DesignFormData> queryGanttDataList(DesignForm designForm, String superQueryParams,
        DesformExtentdParam extendsParams) {
        // The form code is used both as the collection name and as the tag on each returned
        // DesignFormData.
        String tableName = designForm.getDesformCode();
        String username = extendsParams.getUsername();
        String listViewId = extendsParams.getListViewId();
        Map<String, String[]> queryParams = extendsParams.getParameterMap();

        //step.1 查询条件
        DesformSuperQueryGroup sq = DesformQueryUtils.autoParseSuperQueryGroup(superQueryParams, queryParams);
        // A null parse result is replaced by an empty group so criteria building always gets a
        // group object.
        if(sq==null){
            sq = new DesformSuperQueryGroup();
        }

        //step.2 获取列表配置
        ListViewModel listViewModel = listViewService.queryListViewInfo(designForm, listViewId, username);
        // Criteria building reads this model, so its field list is filled with all form fields
        // first.
        listViewModel.setFieldList(DesformQueryUtils.getAllFieldList(designForm));
        //构建查询条件
        Criteria criteriasGroup = listViewService.getQueryCriteriasGroup(username, designForm, sq, listViewModel, extendsParams);
        Query query;
        // Without criteria the query has no filter and matches the whole collection.
        if (criteriasGroup != null) {
            query = new Query(criteriasGroup);
        } else {
            query = new Query();
        }

        CommonUtils.logInfo("MongoDB 查询条件: {}", query);

        //列表需要查询的字段
        Set<String> needFields = new HashSet<>();
        // Id, creator and creation time are always returned; create_time is also the default sort
        // key.
        needFields.add("_id");
        needFields.add("create_by");
        needFields.add("create_time");

        //标题字段
        if (oConvertUtils.isNotEmpty(listViewModel.getTitleField())) {
            needFields.add(listViewModel.getTitleField());
        }

        GanttFields ganttFields = listViewModel.getGanttFields();
        // Begin and end date fields are added as configured, while the milestone and colour field
        // below are added only when set.
        needFields.add(ganttFields.getBeginDateField());
        needFields.add(ganttFields.getEndDateField());
        if (oConvertUtils.isNotEmpty(ganttFields.getMilestone())) {
            needFields.add(ganttFields.getMilestone());
        }
        GanttFields.ColorFields colorFields = ganttFields.getColorFields();
        // The colour settings object itself may be absent, so it is checked before its field is
        // read.
        if (colorFields != null && oConvertUtils.isNotEmpty(colorFields.getField())) {
            needFields.add(colorFields.getField());
        }

        // Every column in the show column list is projected, with no per-column visibility check.
        List<BaseColumn> cardColumnList = listViewModel.getShowColumnList();
        if (!CollectionUtils.isEmpty(cardColumnList)) {
            for (BaseColumn column : cardColumnList) {
                needFields.add(column.getField());
            }
        }
        // The projection set is written back to the parameters for the caller to use.
        extendsParams.setNeedFields(needFields);

        query.fields().include(needFields.toArray(new String[0]));
        CommonUtils.logInfo("MongoDB 查询字段 query: {}", query);

        List<OrderItem> orders = listViewModel.getOrderList();
        // Falls back to newest first by create_time when the view defines no order.
        if (CollectionUtils.isEmpty(orders)) {
            orders = new ArrayList<>();
            orders.add(OrderItem.desc("create_time"));
        }
        DesformQueryUtils.applyOrder(orders, query);

        // No skip or limit is set here, so all matching documents are loaded in one call.
        List<Document> list = mongoTemplate.find(query, Document.class, tableName);
        return list.stream().map(x -> new DesignFormData(tableName, x)).collect(Collectors.toList());
    }
}
